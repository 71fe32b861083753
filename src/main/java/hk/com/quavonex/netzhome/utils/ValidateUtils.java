package hk.com.quavonex.netzhome.utils;

import android.util.Patterns;

/**
 * Input checks for the account forms.
 */
public class ValidateUtils {

    /**
     * True when the text has the form of an e-mail address.
     */
    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
