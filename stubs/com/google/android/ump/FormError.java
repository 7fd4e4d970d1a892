// Stand-in for Google's User Messaging Platform: an error of the consent update or form.
package com.google.android.ump;

public class FormError {
    private final String message;

    public FormError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
