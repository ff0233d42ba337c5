/*
 * Envelope of a login answer; on success its response carries an access token and a refresh token,
 * and each is null when absent.
 */
package PelteVex.Models.Login;

import PelteVex.Models.BaseResult;

public class LoginResult extends BaseResult {
    private LoginResponse response;

    public LoginResponse getResponse() {
        return response;
    }

    public static class LoginResponse {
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
