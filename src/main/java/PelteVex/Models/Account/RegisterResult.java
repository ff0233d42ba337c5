/*
 * Envelope of the register and forget answers; on success its response holds a single token
 * string.
 */
package PelteVex.Models.Account;

import PelteVex.Models.BaseResult;

public class RegisterResult extends BaseResult {
    private RegisterResponse response;

    public RegisterResponse getResponse() {
        return response;
    }

    public static class RegisterResponse {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
