/*
 * Gson writes it as a JSON object with a single image key.
 */
package PelteVex.Models.Account;

/**
 * Avatar upload body; image is the picture in base64.
 */
public class UserImage {
    private String image;

    public UserImage(String image) {
        this.image = image;
    }
}
