/*
 * Envelope of a token refresh answer, shaped like LoginResult: its response holds an access token
 * and a refresh token.
 */
package PelteVex.Models.Login;

import PelteVex.Models.BaseResult;

public class RefreshResult extends BaseResult {
    private RefreshResponse response;

    public RefreshResponse getResponse() {
        return response;
    }

    public static class RefreshResponse {
        private String token;
        private String tokenRefresh;

        public String getToken() {
            return token;
        }

        public String getTokenRefresh() {
            return tokenRefresh;
        }
    }
}
