// Stand-in for Firebase Auth's FirebaseUser (not served): one object per account of the in-process store.
// An e-mail/password account stays unverified: the stand-in sends no mail and has no link to click.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;

public class FirebaseUser implements UserInfo {

    private final String uid;
    String email;
    String password;
    String displayName;
    String phoneNumber;
    String googleId;
    boolean emailVerified;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** The account's "firebase" entry, which the real list also holds for every user. */
    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }

    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.onMainThread(() -> null);
    }
}
