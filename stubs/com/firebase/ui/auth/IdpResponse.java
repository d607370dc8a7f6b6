// Stand-in for FirebaseUI Auth's IdpResponse (not served): the outcome KickoffActivity returns.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private static final String EXTRA_RESPONSE = "extra_idp_response";
    private static final String EXTRA_ERROR_CODE = "extra_idp_error_code";
    private static final String EXTRA_ERROR_MESSAGE = "extra_idp_error_message";

    /**
     * Only the error is kept, while FirebaseUI's IdpResponse also carries the signed-in user's
     * details, such as provider and phone number.
     */
    private final FirebaseUiException error;

    IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /** Null when the user left the screen with back. */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.getBooleanExtra(EXTRA_RESPONSE, false))
            return null;
        if (!resultIntent.hasExtra(EXTRA_ERROR_CODE))
            return new IdpResponse(null);
        return new IdpResponse(new FirebaseUiException(resultIntent.getIntExtra(EXTRA_ERROR_CODE, 0),
                resultIntent.getStringExtra(EXTRA_ERROR_MESSAGE)));
    }

    Intent toIntent() {
        Intent intent = new Intent().putExtra(EXTRA_RESPONSE, true);
        if (error != null)
            intent.putExtra(EXTRA_ERROR_CODE, error.getErrorCode())
                    .putExtra(EXTRA_ERROR_MESSAGE, error.getMessage());
        return intent;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
