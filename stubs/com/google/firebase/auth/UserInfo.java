// Stand-in for Firebase Auth's UserInfo (not served): the profile getters the app reads.
package com.google.firebase.auth;

public interface UserInfo {

    String getUid();

    String getEmail();

    String getDisplayName();

    String getPhoneNumber();

    boolean isEmailVerified();
}
