// Stand-in for FirebaseUI Auth's sign-in screen (not served), built in code: a phone number field and a
// button. The typed number (international form, +country code) stands in for a number proven by SMS and
// is signed in through the Firebase Auth stand-in; the result is RESULT_OK with an IdpResponse. Back
// returns RESULT_CANCELED with no data.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

public class KickoffActivity extends Activity {

    static final String EXTRA_THEME = "extra_theme";
    static final String EXTRA_LOGO = "extra_logo";
    static final String EXTRA_TOS_URL = "extra_tos_url";
    static final String EXTRA_PRIVACY_URL = "extra_privacy_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0)
            setTheme(theme);
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int logo = getIntent().getIntExtra(EXTRA_LOGO, 0);
        if (logo != 0) {
            ImageView logoView = new ImageView(this);
            logoView.setImageResource(logo);
            layout.addView(logoView);
        }
        EditText phoneInput = new EditText(this);
        phoneInput.setHint("Phone number");
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        layout.addView(phoneInput);
        Button verifyButton = new Button(this);
        verifyButton.setText("Verify phone number");
        layout.addView(verifyButton);
        TextView terms = new TextView(this);
        terms.setText("By continuing you accept the Terms of Service (" + getIntent().getStringExtra(EXTRA_TOS_URL)
                + ") and the Privacy Policy (" + getIntent().getStringExtra(EXTRA_PRIVACY_URL) + ").");
        layout.addView(terms);
        setContentView(layout);

        verifyButton.setOnClickListener(v -> {
            String number = phoneInput.getText().toString().replaceAll("[\\s()-]", "");
            if (!number.matches("\\+[1-9][0-9]{6,14}")) {
                phoneInput.setError("Enter a valid phone number with its country code");
                return;
            }
            verifyButton.setEnabled(false);
            FirebaseAuth.standInSignInWithPhoneNumber(number).addOnCompleteListener(this, task -> {
                if (task.isSuccessful())
                    setResult(RESULT_OK, new IdpResponse(null).toIntent());
                else
                    setResult(RESULT_CANCELED, new IdpResponse(new FirebaseUiException(0,
                            task.getException().getMessage())).toIntent());
                finish();
            });
        });
    }
}
