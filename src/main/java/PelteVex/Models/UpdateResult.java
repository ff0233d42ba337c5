/*
 * Envelope for calls whose only outcome is success or failure, so the result part carries all the
 * information.
 */
package PelteVex.Models;

public class UpdateResult extends BaseResult {
    private UpdateResponse response;

    public UpdateResponse getResponse() {
        return response;
    }

    /**
     * The update calls answer with an empty response.
     */
    public static class UpdateResponse {
    }
}
