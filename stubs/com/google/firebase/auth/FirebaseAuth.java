// Stand-in for Firebase Auth (not served): an in-process account store shared by every getInstance(),
// with e-mail/password, phone and Google users. Tasks complete and listeners fire on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final List<FirebaseUser> users = new ArrayList<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The signed-in user and every account live only in memory, so a new process starts signed out
     * with no accounts, unlike the real SDK, which keeps the session on disk and accounts on the
     * server.
     */
    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Like the real SDK, the listener is also called once right after it is added. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return onMainThread(() -> {
            if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
            if (password.length() < 6)
                throw new FirebaseAuthException("ERROR_WEAK_PASSWORD",
                        "The given password is invalid. [ Password should be at least 6 characters ]");
            if (findByEmail(email) != null)
                throw new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            FirebaseUser user = new FirebaseUser(newUid());
            user.email = email.trim();
            user.password = password;
            users.add(user);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return onMainThread(() -> {
            FirebaseUser user = requireUser(email);
            if (user.password == null || !user.password.equals(password))
                throw new FirebaseAuthException("ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password.");
            return signIn(user);
        });
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return onMainThread(() -> {
            // No e-mail is sent here; the call only checks that the address has an account, where
            // the real service mails a reset link.
            requireUser(email);
            return null;
        });
    }

    /** Google credentials: the claims of the ID token that the Google sign-in stand-in issued. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return onMainThread(() -> {
            JSONObject claims;
            try {
                // The token's payload is decoded, but its signature, issuer and expiry are never
                // checked, unlike the real service, which verifies the Google ID token before
                // trusting its claims.
                String payload = credential.idToken.split("\\.")[1];
                claims = new JSONObject(new String(Base64.decode(payload,
                        Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new FirebaseAuthException("ERROR_INVALID_CREDENTIAL",
                        "The supplied auth credential is malformed or has expired.");
            }
            String googleId = claims.getString("sub");
            String email = claims.optString("email", null);
            FirebaseUser user = null;
            for (FirebaseUser known : users)
                if (googleId.equals(known.googleId))
                    user = known;
            if (user == null && email != null)
                user = findByEmail(email);
            if (user == null) {
                user = new FirebaseUser(newUid());
                user.email = email;
                users.add(user);
            }
            // An account whose address was never proven loses its password to the Google owner of it.
            if (!user.emailVerified)
                user.password = null;
            user.googleId = googleId;
            user.emailVerified = claims.optBoolean("email_verified");
            if (user.displayName == null)
                user.displayName = claims.optString("name", null);
            return signIn(user);
        });
    }

    /**
     * Not in the real API: used only by the FirebaseUI stand-in (com.firebase.ui.auth.KickoffActivity),
     * whose phone screen plays the part of the SMS check. Signs in the user of this phone number,
     * creating it on first use.
     */
    public static Task<AuthResult> standInSignInWithPhoneNumber(String phoneNumber) {
        FirebaseAuth auth = getInstance();
        return onMainThread(() -> {
            FirebaseUser user = null;
            for (FirebaseUser known : auth.users)
                if (phoneNumber.equals(known.phoneNumber))
                    user = known;
            if (user == null) {
                user = new FirebaseUser(newUid());
                user.phoneNumber = phoneNumber;
                auth.users.add(user);
            }
            return auth.signIn(user);
        });
    }

    public void signOut() {
        currentUser = null;
        new Handler(Looper.getMainLooper()).post(this::notifyListeners);
    }

    static <T> Task<T> onMainThread(Callable<T> operation) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, operation);
    }

    private AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return () -> user;
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners)
            listener.onAuthStateChanged(this);
    }

    private FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : users)
            if (user.email != null && user.email.equalsIgnoreCase(email.trim()))
                return user;
        return null;
    }

    private FirebaseUser requireUser(String email) throws FirebaseAuthException {
        FirebaseUser user = findByEmail(email);
        if (user == null)
            throw new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier. The user may have been deleted.");
        return user;
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++)
            uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        return uid.toString();
    }
}
