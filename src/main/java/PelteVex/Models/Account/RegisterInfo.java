/*
 * Carries the four profile fields that AccountService sends as a JSON body; Gson reads the private
 * fields directly, so no getters are needed.
 */
package PelteVex.Models.Account;

/**
 * Body of register and update.
 */
public class RegisterInfo {
    private String firstname;
    private String lastname;
    private String email;
    private String phone;

    public RegisterInfo(String firstname, String lastname, String email, String phone) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.email = email;
        this.phone = phone;
    }
}
