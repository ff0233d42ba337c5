/*
 * Envelope of the account update and info answers, whose response carries the profile fields back.
 * Gson fills the private fields by name from the JSON, so a key missing from the answer makes its
 * getter return null.
 */
package PelteVex.Models.Account;

import PelteVex.Models.BaseResult;

public class UpdateInfoResult extends BaseResult {
    private UpdateInfoResponse response;

    public UpdateInfoResponse getResponse() {
        return response;
    }

    public static class UpdateInfoResponse {
        private String firstname;
        private String lastname;
        private String email;
        private String phone;

        public String getFirstname() {
            return firstname;
        }

        public String getLastname() {
            return lastname;
        }

        public String getEmail() {
            return email;
        }

        public String getPhone() {
            return phone;
        }
    }
}
