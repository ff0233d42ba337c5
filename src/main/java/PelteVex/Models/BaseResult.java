/*
 * Gives every answer type one success test and its error accessors over the shared envelope, which
 * the handlers check before they read the subclass's response.
 */
package PelteVex.Models;

/**
 * Common envelope of every new-API answer: {"result":{"resultCode":0,"message":"OK"},"response":{...}}.
 * Subclasses add their own "response".
 */
public class BaseResult {
    private Result result;

    public Result getResult() {
        return result;
    }

    /**
     * True only when a result is present and its code is 0.
     */
    public boolean isSuccessful() {
        return result != null && result.resultCode == 0;
    }

    public String getError() {
        return result == null ? null : result.message;
    }

    /**
     * The server's own result code, or -1 when the answer carried no result.
     */
    public int getCode() {
        return result == null ? -1 : result.resultCode;
    }

    public static class Result {
        /**
         * A missing resultCode key stays at Gson's default of 0 and so counts as success; with
         * resultCode 3 and message M, isSuccessful is false, getError is M and getCode is 3.
         */
        private int resultCode;
        private String message;

        public int getResultCode() {
            return resultCode;
        }
    }
}
