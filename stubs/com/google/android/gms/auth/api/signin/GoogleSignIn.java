// Stand-in for Google sign-in's GoogleSignIn (play-services-auth, not served: the host has no Play
// services app). The account comes from the stand-in chooser, internal.SignInHubActivity; its ID token is
// an unsigned JWT with the account's claims, which the Firebase Auth stand-in reads.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** Completed at once, like the real one; fails with the chooser's status when no account was picked. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null)
            return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        String email = data.getStringExtra("email");
        GoogleSignInOptions options = data.getParcelableExtra("config");
        if (TextUtils.isEmpty(email) || options == null) {
            Status status = data.getParcelableExtra("googleSignInStatus");
            return Tasks.forException(new ApiException(status != null ? status : Status.RESULT_INTERNAL_ERROR));
        }
        try {
            return Tasks.forResult(createAccount(options, email, typed(data, "givenName"),
                    typed(data, "familyName"), typed(data, "photoUrl")));
        } catch (JSONException e) {
            return Tasks.forException(new ApiException(new Status(Status.RESULT_INTERNAL_ERROR.getStatusCode(),
                    e.getMessage())));
        }
    }

    private static GoogleSignInAccount createAccount(GoogleSignInOptions options, String email, String givenName,
                                                     String familyName, String photoUrl) throws JSONException {
        // Google assigns real account ids; here the id is the name-based UUID's high 64 bits with
        // the sign bit cleared, hashed from the lowercased e-mail, so the same address gets the
        // same id in every run.
        String id = String.valueOf(UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() & Long.MAX_VALUE);
        boolean withEmail = options.getScopes().contains(new Scope("email"));
        boolean withProfile = options.getScopes().contains(new Scope("profile"));
        String displayName = givenName == null ? familyName
                : familyName == null ? givenName : givenName + " " + familyName;
        long now = System.currentTimeMillis() / 1000;
        String idToken = null;
        if (options.isIdTokenRequested()) {
            JSONObject claims = new JSONObject()
                    .put("iss", "https://accounts.google.com")
                    .put("aud", options.getServerClientId())
                    .put("sub", id)
                    .put("iat", now)
                    .put("exp", now + 3600);
            if (withEmail)
                claims.put("email", email).put("email_verified", true);
            if (withProfile)
                claims.put("name", displayName).put("given_name", givenName).put("family_name", familyName)
                        .put("picture", photoUrl);
            // The token is an unsigned JWT (alg none, empty signature part), unlike the tokens
            // Google issues, which Google signs; only the claims chosen above, driven by the
            // requested scopes, are inside.
            idToken = encode(new JSONObject().put("alg", "none").put("typ", "JWT")) + "." + encode(claims) + ".";
        }
        return new GoogleSignInAccount(3, id, idToken, withEmail ? email : null,
                withProfile ? displayName : null,
                withProfile && photoUrl != null ? Uri.parse(photoUrl) : null,
                null, now + 3600, email, new ArrayList<>(options.getScopes()),
                withProfile ? givenName : null, withProfile ? familyName : null);
    }

    private static String typed(Intent data, String field) {
        String value = data.getStringExtra(field);
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
