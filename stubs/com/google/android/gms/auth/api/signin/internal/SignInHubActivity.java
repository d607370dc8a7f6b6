// Stand-in for Google sign-in's account chooser (play-services-auth, not served), built in code: the
// account's e-mail (required), given and family name and photo URL are typed in and returned with the
// sign-in options to GoogleSignIn.getSignedInAccountFromIntent. Back returns RESULT_CANCELED with the
// sign-in-cancelled status (12501).
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.Status;

public class SignInHubActivity extends Activity {

    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText emailInput = addField("E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText givenNameInput = addField("First name", InputType.TYPE_CLASS_TEXT);
        EditText familyNameInput = addField("Last name", InputType.TYPE_CLASS_TEXT);
        EditText photoUrlInput = addField("Photo URL", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        Button signInButton = new Button(this);
        signInButton.setText("Sign in");
        layout.addView(signInButton);
        setContentView(layout);

        signInButton.setOnClickListener(v -> {
            String email = emailInput.getText().toString().trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                emailInput.setError("Enter an e-mail address");
                return;
            }
            // The result holds the typed fields and the options as plain extras, which only this
            // stub's GoogleSignIn.getSignedInAccountFromIntent reads; it is not an account picked
            // from those on the device, as Play services' chooser returns.
            setResult(RESULT_OK, new Intent()
                    .putExtra("config", (Parcelable) getIntent().getParcelableExtra("config"))
                    .putExtra("email", email)
                    .putExtra("givenName", givenNameInput.getText().toString().trim())
                    .putExtra("familyName", familyNameInput.getText().toString().trim())
                    .putExtra("photoUrl", photoUrlInput.getText().toString().trim()));
            finish();
        });
    }

    private EditText addField(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }
}
