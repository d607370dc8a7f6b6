/*
 * Shows an email sign-in form, a registration form with an optional cropped photo and Google
 * sign-in, and once a user is signed in swaps them for a feed of that user's own posts from
 * Firestore. For an email sign-up, saveUserProfile writes the profile, sends a verification email
 * and signs the new user out; Google sign-in writes a profile only when none exists. initPostFeed
 * loads the first five posts and starts a live listener, scrolling to the bottom pages on through
 * loadMorePosts, and all three fill the posts list the adapter draws. A SessionUpdateStatus event
 * without a user tears the feed down.
 */
package com.miviren.live.football.activities;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.miviren.live.football.R;
import com.miviren.live.football.adapters.PostFeedAdapter;
import com.miviren.live.football.models.Post;
import com.miviren.live.football.models.SessionUpdateStatus;
import com.miviren.live.football.models.UID;
import com.miviren.live.football.utils.TitleCaseHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * EventBus registration lives from onStart to onDestroy, and the feed's live listener lives from
 * initPostFeed until onEvent sees no user or the activity is destroyed.
 */
public class Profile extends AppCompatActivity {

    /**
     * emailLayout and passwordLayout wrap the two sign-in inputs and carry their error text; the
     * other five wrap the registration inputs of the same kind, all bound in onCreate.
     */
    private TextInputLayout emailLayout, passwordLayout, firstNameLayout, lastNameLayout, emailAddressLayout,
            passwordInputLayout, confirmPasswordLayout;
    /**
     * Registration photo: a click starts the permission check and the cropper, and
     * onActivityResult shows the cropped file here.
     */
    private CircleImageView userImage;
    /**
     * Built in onCreate with an ID token requested, which signInWithGoogleAccount turns into a
     * Firebase credential.
     */
    private GoogleSignInClient googleSignInClient;
    /**
     * Only FadeOutLeft in animateView hides a form, so any code bringing a form in sets it VISIBLE
     * itself.
     */
    private ScrollView signInScroll, registrationScroll;
    /**
     * Shown while an auth, lookup or profile step runs, with the active form set INVISIBLE so it
     * cannot be pressed again meanwhile.
     */
    private ProgressBar progressBar;
    private TextInputEditText signInEmail, signInPassword, firstNameInput, lastNameInput,
            emailInput, passwordInput, confirmPasswordInput;
    /**
     * Must be checked for the submit handler to go on; saveUserProfile unchecks it after a
     * successful email sign-up.
     */
    private AppCompatCheckBox policyCheckbox;
    /**
     * Local Uri of the cropped photo, set from onActivityResult; while null, sign-up writes the
     * profile with no image fields.
     */
    private Uri selectedImageUri;
    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
    private final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private RecyclerView postRecycler;
    /**
     * Backing list handed to postAdapter; the first page, later pages and the live listener all
     * add to or change it in place, and onEvent clears it.
     */
    private final List<Post> posts = new ArrayList<>();
    private LinearLayoutManager layoutManager;
    private PostFeedAdapter postAdapter;
    private RelativeLayout profileParent;
    private AppCompatTextView noContentText;
    /**
     * Query of the latest page request. Page callbacks compare it with the query they started, so
     * results of a superseded or dropped request are ignored.
     */
    private Query paginationQuery;
    /**
     * Registration of the live listener from initPostFeed; removed in onEvent and in onDestroy.
     */
    private ListenerRegistration postListener;
    /**
     * Paging cursor: the last document of the latest non-empty page, passed to startAfter. It is
     * null before the first page and after sign-out, which makes loadMorePosts return at once.
     */
    private DocumentSnapshot lastVisibleDocument;
    /**
     * While true, ADDED changes from the live listener are ignored. initPostFeed sets it true and
     * clears it when the first page's last document is added or the first page comes back empty,
     * so only posts appearing after that are put at the top.
     */
    private boolean hasMorePosts = true;
    /**
     * The live listener's first snapshot lists the posts already there, which the pages show, so
     * it is skipped whether it comes before or after the first page.
     */
    private boolean isFirstSnapshot = true;
    /**
     * True while a further page is on its way, so scroll events reaching the bottom meanwhile
     * start no second query from the same cursor.
     */
    private boolean isLoadingMorePosts;
    /**
     * Formats the upload time down to milliseconds and names both the full photo and its
     * thumbnail, so the two files share one name in different folders.
     */
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("EEE-MMM-dd-yyyy-HH-mm-ss-SSS");
    /**
     * Dialog shown by the sign-up handler; null until the first sign-up attempt.
     */
    private AlertDialog progressDialog;

    /**
     * Fetches the next five of the user's posts, newest first, after lastVisibleDocument and
     * appends them. The scroll listener calls it on every scroll event at the bottom, so the
     * guards turn repeated calls into no-ops. Example: after a first page of 5, a call returns
     * posts 6 to 10 and moves the cursor to the 10th; a page of 3 moves it to the 8th, and the
     * call after that gets an empty result and changes nothing.
     */
    private void loadMorePosts() {

        // No cursor means the first page has brought no documents or the feed was dropped at
        // sign-out; no user means there is no uid to filter on.
        if (lastVisibleDocument == null || firebaseAuth.getCurrentUser() == null) {

            return;
        }
        if (isLoadingMorePosts) {

            return;
        }
        // Cleared in the callback on success and failure alike, before the stale-query check, so
        // even a dropped page frees later loads.
        isLoadingMorePosts = true;

        // Filter and order must match initPostFeed's first page, since startAfter places the
        // cursor within this exact ordering.
        paginationQuery = firestore.collection(getResources()
                .getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid())
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .startAfter(lastVisibleDocument)
                .limit(5);
        // Kept to recognise this request after paginationQuery may have been replaced.
        Query pageQuery = paginationQuery;

        // Task listeners added without an executor run on the main thread, so posts, the flags and
        // the adapter are only touched from that thread.
        paginationQuery.get()
                .addOnCompleteListener(task -> {

                    isLoadingMorePosts = false;
                    // A page that returns after a sign-out, which drops the feed, is not added.
                    if (paginationQuery != pageQuery) {

                        return;
                    }
                    if (task.isSuccessful()) {

                        // An empty page leaves the cursor where it is, so the next scroll to the
                        // bottom asks again from the same place.
                        if (task.getResult() == null || task.getResult().isEmpty()) {

                            return;
                        }
                        // The cursor moves to the last raw document, whether or not the documents
                        // below convert.
                        lastVisibleDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
                        for (DocumentSnapshot document : task.getResult()) {

                            // A document that converts to null is skipped but still lies before
                            // the new cursor, so later pages do not return it.
                            UID uid = document.toObject(Post.class);
                            if (uid == null) {

                                continue;
                            }
                            uid.withId(document.getId());
                            posts.add((Post) uid);
                            // Adapter positions run one ahead of posts indices everywhere in this
                            // class, so the new item, last in posts, is notified as posts.size().
                            postAdapter.notifyItemInserted(posts.size());
                            // hasPendingWrites is true when the snapshot holds local writes the
                            // server has not yet confirmed.
                            Log.i("Posts", "Data fetched from " + (document.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + document.getData());
                        }

                        return;
                    }
                    // Failure path: no toast once the activity is going away.
                    if (isDestroyed() || isFinishing()) {

                        return;
                    }

                    Toast.makeText(this, "Error: " + Objects.requireNonNull(task.getException()).getMessage(), Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Snackbar on contentView whose Settings action opens this app's system details screen, where
     * the storage permission can be granted by hand.
     */
    private void showPermissionDeniedSnackbar(Context context, View contentView) {

        Snackbar snackbar = Snackbar.make(contentView,
                "Permission denied.",
                Snackbar.LENGTH_LONG);
        snackbar.setAction("Settings", v -> {

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from whatever Context was
            // passed in.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
        snackbar.show();
    }

    /**
     * Merges the profile fields into users/<uid>, then finishes whichever flow called it. The two
     * Uris are stored as strings only when both are non-null, so a Google account without a photo,
     * which passes null twice, gets no image fields. With isFromGoogle false it sends a
     * verification email and returns to sign-in signed out; with true it opens the feed.
     */
    private void saveUserProfile(Uri smallImageUri, Uri originalImageUri,
                                 String firstName, String lastName,
                                 String email, FirebaseUser userID, boolean isFromGoogle) {

        final Map<String, Object> newData = new HashMap<>();
        // Set for every profile written here, Google ones included; email sign-in reads it to
        // decide whether a verified address is required.
        newData.put(getString(R.string.isRegularUser), true);
        // Epoch milliseconds at the moment the map is built.
        newData.put(getString(R.string.time), new Date().getTime());
        // Title-casing runs before trim, so leading or trailing spaces reach toTitleCase and are
        // removed from its result.
        newData.put(getString(R.string.fname), TitleCaseHelper.toTitleCase(firstName).trim());
        newData.put(getString(R.string.lname), TitleCaseHelper.toTitleCase(lastName).trim());
        newData.put(getString(R.string.emailAd), email.trim());
        // Both or neither: if one Uri is null, no image field is written at all.
        if (smallImageUri != null && originalImageUri != null) {

            newData.put(getString(R.string.thumbnail), smallImageUri.toString());
            newData.put(getString(R.string.image), originalImageUri.toString());
        }

        // merge keeps fields this map leaves out, such as mobile_number from
        // signInWithGoogleAccount, and creates the document when it is missing.
        firestore.collection(getString(R.string.users))
                .document(userID.getUid())
                .set(newData, SetOptions.merge())
                .addOnSuccessListener(task1 -> {

                    if (!isFromGoogle) {

                        // On success the whole registration form is reset and the session signed
                        // out, so the new user can only come back through email sign-in, which
                        // then checks verification.
                        userID.sendEmailVerification().addOnSuccessListener(task -> {

                            firstNameInput.setText(null);
                            lastNameInput.setText(null);
                            emailInput.setText(null);
                            passwordInput.setText(null);
                            confirmPasswordInput.setText(null);
                            userImage.setImageURI(null);
                            policyCheckbox.setChecked(false);
                            firebaseAuth.signOut();
                            progressBar.setVisibility(View.GONE);
                            animateView(registrationScroll, Techniques.FadeOutLeft);
                            animateView(signInScroll, Techniques.FadeIn);
                            signInScroll.setVisibility(View.VISIBLE);
                            Snackbar.make(progressBar,
                                    "Success! Email verification was sent, please verify your account to log in.",
                                    Snackbar.LENGTH_LONG).show();
                        }).addOnFailureListener(e -> {
                            // Here the account and profile already exist and the user is still
                            // signed in; only the registration form comes back.
                            Snackbar.make(progressBar,
                                    "Something went wrong please contact your service provider.",
                                    Snackbar.LENGTH_LONG).show();
                            showRegistrationForm();
                        });
                    } else {

                        // Only the Google client is signed out; the Firebase session stays, and
                        // initPostFeed reads its current user.
                        googleSignInClient.signOut();
                        signInEmail.setText(null);
                        signInPassword.setText(null);
                        // initPostFeed touches views and the adapter; any exception falls back to
                        // the sign-in form and is reported to Crashlytics.
                        try {

                            initPostFeed();

                        } catch (Exception e) {

                            Toast.makeText(this, "Something went wrong please try again later.", Toast.LENGTH_SHORT).show();
                            Crashlytics.logException(e);
                            progressBar.setVisibility(View.GONE);
                            registrationScroll.setVisibility(View.GONE);
                            profileParent.setVisibility(View.GONE);
                            signInScroll.setVisibility(View.VISIBLE);
                            animateView(signInScroll, Techniques.FadeInUp);
                        }
                    }
                    // The dialog from the sign-up handler is non-cancelable. It is released only
                    // here, after a successful write, in showRegistrationForm, or in onDestroy.
                    if (progressDialog != null && progressDialog.isShowing()) {

                        progressDialog.setCancelable(true);
                        progressDialog.dismiss();
                    }
                })
                .addOnFailureListener(e -> {

                    // Write failed: the Google path shows the sign-in form again, while the email
                    // path goes through showRegistrationForm, which also closes the sign-up
                    // dialog.
                    Snackbar.make(progressBar,
                            "Error : " + e.getMessage(),
                            Snackbar.LENGTH_LONG).show();
                    if (isFromGoogle) {

                        progressBar.setVisibility(View.GONE);
                        signInScroll.setVisibility(View.VISIBLE);
                        return;
                    }
                    showRegistrationForm();
                });
    }

    /**
     * Request code 1 is the one onActivityResult matches for the Google result; the storage
     * permission request also uses 1, but arrives through onRequestPermissionsResult.
     */
    private void launchGoogleSignIn() {

        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results can arrive while the activity is finishing; nothing is shown then.
        if (isDestroyed() || isFinishing()) {

            return;
        }

        if (requestCode == 1) {

            try {

                // getResult(ApiException.class) rethrows a failed Google sign-in as ApiException,
                // which the catch below reports.
                GoogleSignInAccount account = GoogleSignIn
                        .getSignedInAccountFromIntent(data)
                        .getResult(ApiException.class);

                if (account == null) {

                    Crashlytics.logException(new Throwable("GoogleSignInAccount went null"));
                    Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();

                    return;
                }
                signInWithGoogleAccount(account);

            } catch (ApiException e) {

                // Google Sign In failed, update UI appropriately
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.w("Posts", "Google sign in failed", e);
            }

            return;
        }

        // Results with code 203 are crop results: RESULT_OK keeps the cropped file's Uri for
        // sign-up and previews it, result code 204 carries an error shown in a snackbar, and any
        // other code changes nothing.
        if (requestCode == 203) {

            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {

                selectedImageUri = result.getUri();
                userImage.setImageURI(selectedImageUri);
                return;
            }
            if (resultCode == 204) {

                Snackbar.make(userImage, "Error: " + result.getError().getMessage(),
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Exchanges the Google ID token for a Firebase session, then reads users/<uid>: an existing
     * profile opens the feed, and a missing one is created from the Google account through
     * saveUserProfile. A phone number of the Firebase user signed in before this call is merged
     * into the profile afterwards.
     */
    private void signInWithGoogleAccount(GoogleSignInAccount account) {

        progressBar.setVisibility(View.VISIBLE);
        signInScroll.setVisibility(View.INVISIBLE);

        Log.d("Posts", "firebaseAuthWithGoogle:" + account.getId());

        // Only the ID token is given; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        final Map<String, Object> userData = new HashMap<>();
        // Read before signInWithCredential replaces the current user, so the phone number comes
        // from the session that existed before this sign-in.
        if (firebaseAuth.getCurrentUser() != null) {

            String phoneValue = firebaseAuth.getCurrentUser().getPhoneNumber();
            if (phoneValue != null && !phoneValue.isEmpty()) {

                userData.put("mobile_number", phoneValue);
            }
        }

        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(task -> {

                    if (task.isSuccessful()) {

                        // Sign in success, update UI with the signed-in user's information
                        Log.d("Posts", "signInWithCredential:success");
                        firestore.collection(getString(R.string.users))
                                .document(firebaseAuth.getCurrentUser().getUid())
                                .get()
                                .addOnSuccessListener(documentSnapshot -> {

                                    // Any of these three leads to the feed with no profile
                                    // written; only a new user, with a result and an email, gets a
                                    // profile built from the Google data.
                                    if (documentSnapshot.exists() || task.getResult() == null || account.getEmail() == null) {

                                        googleSignInClient.signOut();
                                        signInEmail.setText(null);
                                        signInPassword.setText(null);
                                        try {

                                            initPostFeed();

                                        } catch (Exception e) {

                                            if (isDestroyed() || isFinishing()) {

                                                return;
                                            }
                                            Toast.makeText(this, "Something went wrong please try again later.", Toast.LENGTH_SHORT).show();
                                            Crashlytics.logException(e);
                                            progressBar.setVisibility(View.GONE);
                                            registrationScroll.setVisibility(View.GONE);
                                            profileParent.setVisibility(View.GONE);
                                            signInScroll.setVisibility(View.VISIBLE);
                                            animateView(signInScroll, Techniques.FadeInUp);
                                        }
                                    } else {

                                        // The same photo URL fills both the thumbnail and the
                                        // image field; when it is null, saveUserProfile stores
                                        // neither.
                                        saveUserProfile(account.getPhotoUrl(),
                                                account.getPhotoUrl(),
                                                account.getGivenName(),
                                                account.getFamilyName(),
                                                account.getEmail(),
                                                task.getResult().getUser(), true);
                                    }
                                    // Runs after either branch; when userData is empty the merge
                                    // adds no fields.
                                    firestore.collection(getString(R.string.users))
                                            .document(firebaseAuth.getCurrentUser().getUid())
                                            .set(userData, SetOptions.merge());
                                })
                                .addOnFailureListener(e -> {

                                    // The lookup failed after Firebase sign-in succeeded, so the
                                    // user stays signed in while the sign-in form comes back.
                                    Toast.makeText(this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    progressBar.setVisibility(View.GONE);
                                    signInScroll.setVisibility(View.VISIBLE);
                                });
                        return;
                    }

                    // If sign in fails, display a message to the user.
                    if (task.getException() != null) {

                        Toast.makeText(this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                        Log.w("Posts", "signInWithCredential:failure", task.getException());
                    }
                    progressBar.setVisibility(View.GONE);
                    signInScroll.setVisibility(View.VISIBLE);
                });
    }

    /**
     * The toolbar up arrow acts as Back, which may only scroll the feed to the top. true is
     * returned for every item, so none reaches the default menu handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
        }
        return true;
    }

    /**
     * Code 1 comes from the photo click's storage permission request; only the first result is
     * read, as a single permission is asked for.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == 1) {

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // The toast is skipped while finishing, and openImageCropper checks that state
                // again itself.
                if (!isFinishing()) {

                    Toast.makeText(this, "Permission granted.", Toast.LENGTH_LONG).show();
                }
                openImageCropper();
                return;
            }

            if (!isFinishing()) {

                showPermissionDeniedSnackbar(this, userImage);
            }
        }
    }

    /**
     * Starts the cropper with a fixed 1:1 frame and guidelines shown; its result comes back
     * through onActivityResult.
     */
    private void openImageCropper() {

        if (isDestroyed() || isFinishing()) {

            return;
        }

        CropImage.ActivityBuilder builder = CropImage.activity();
        builder.setActivityTitle("Crop it!");
        builder.setActivityMenuIconColor(getResources().getColor(android.R.color.white));
        builder.setGuidelines(CropImageView.Guidelines.ON);
        builder.setAspectRatio(1, 1);
        builder.start(this);
    }

    /**
     * Plays a 700 ms YoYo animation on the view. Only FadeOutLeft changes visibility, setting GONE
     * when it ends; other techniques leave visibility to the caller.
     */
    private void animateView(final View view, final Techniques technique) {

        YoYo.with(technique)
                .duration(700)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                        // no action
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        // Until this point the sliding-out view still takes its layout space; GONE
                        // frees it for the form fading in.
                        if (technique == Techniques.FadeOutLeft) {

                            view.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                        // no action
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                        // no action
                    }
                })
                .playOn(view);
    }

    /**
     * Common failure path of sign-up: hides the spinner and brings back the registration form with
     * the typed inputs kept.
     */
    private void showRegistrationForm() {

        progressBar.setVisibility(View.GONE);
        registrationScroll.setVisibility(View.VISIBLE);
        // The sign-up handler's dialog is non-cancelable, so it is closed here to free the form.
        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }
    }

    /**
     * Any view in the window works, as only its window token is used; a missing InputMethodManager
     * is ignored.
     */
    private void hideKeyboard(View view) {

        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {

            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Builds the feed for the current Firebase user: the paging scroll listener, a new adapter
     * over posts, the first-page query and the live listener, then swaps the forms for
     * profileParent. Every caller wraps it in try/catch.
     */
    private void initPostFeed() {

        if (isDestroyed() || isFinishing()) {

            return;
        }

        // Reset so ADDED events wait for the first page again and the new listener's first
        // snapshot is skipped.
        hasMorePosts = true;
        isFirstSnapshot = true;

        // A feed opened again, after a sign-out, keeps a single paging listener.
        postRecycler.clearOnScrollListeners();
        postRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                // canScrollVertically(1) is false at the bottom, including when the list is
                // shorter than the screen; each scroll event there calls loadMorePosts, which
                // guards itself.
                if (recyclerView.canScrollVertically(1)
                        || isDestroyed() || isFinishing()) {

                    return;
                }
                loadMorePosts();
            }
        });

        // Without a user the scroll listener above stays attached, but no adapter or query is set
        // and the screens are left as they were.
        if (firebaseAuth.getCurrentUser() == null) {

            Crashlytics.logException(new Throwable("Current user went null at initialItems()"));
            return;
        }

        // A new adapter each time, over the same posts list and the signed-in user's uid.
        postAdapter = new PostFeedAdapter(this, posts, true, true, firebaseAuth.getCurrentUser().getUid());
        layoutManager = new LinearLayoutManager(this);
        postRecycler.setLayoutManager(layoutManager);
        postRecycler.setAdapter(postAdapter);
        // setHasFixedSize tells RecyclerView that item changes do not resize the list itself; five
        // off-screen items stay bound in the cache, and the pool keeps up to five views of view
        // type 1.
        postRecycler.setHasFixedSize(true);
        postRecycler.setItemViewCacheSize(5);
        postRecycler.getRecycledViewPool().setMaxRecycledViews(1, 5);

        // First page: the newest five posts of this user. An equality filter on uid combined with
        // orderBy on time needs a composite Firestore index.
        paginationQuery = firestore.collection(getResources()
                .getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid())
                .orderBy(getResources().getString(R.string.time), Query.Direction.DESCENDING)
                .limit(5);
        Query firstPageQuery = paginationQuery;
        paginationQuery.get()
                .addOnCompleteListener(task -> {

                    // A page that returns after a sign-out, which drops the feed, is not added.
                    if (paginationQuery != firstPageQuery) {

                        return;
                    }
                    // A failed first page adds nothing and shows no message; the recycler stays
                    // empty.
                    if (task.isSuccessful()) {

                        if (task.getResult() == null || task.getResult().isEmpty()) {

                            // No posts yet: clearing the flag lets the live listener insert the
                            // user's next new post, which also hides this text.
                            hasMorePosts = false;
                            noContentText.setVisibility(View.VISIBLE);
                            animateView(noContentText, Techniques.FadeIn);
                            return;
                        }

                        // initPostFeed set the flag true before this query, so this clears posts
                        // left from an earlier feed and points the cursor at the page's last
                        // document.
                        if (hasMorePosts) {

                            posts.clear();
                            lastVisibleDocument = task.getResult().getDocuments().get(task.getResult().size() - 1);
                        }

                        int index = 0;
                        for (DocumentSnapshot document : task.getResult()) {

                            UID uid = document.toObject(Post.class);
                            if (uid == null) {

                                continue;
                            }
                            uid.withId(document.getId());
                            posts.add((Post) uid);
                            postAdapter.notifyItemInserted(posts.size());
                            Log.i("Posts", "Data fetched from " + (document.getMetadata().hasPendingWrites() ? "Local" : "Server") + "\n" + document.getData());
                            // Clearing the flag at the last document opens the live listener's
                            // ADDED path; with a page of 5 it happens when index reaches 4.
                            if (index == task.getResult().size() - 1) {

                                hasMorePosts = false;
                            }
                            index++;
                        }
                        noContentText.setVisibility(View.GONE);
                    }
                });

        // This listener covers the same user's posts with no order or limit. Its first snapshot
        // reports the existing documents as ADDED and is skipped, as the pages show them.
        postListener = firestore.collection(getResources()
                .getString(R.string.posts))
                .whereEqualTo(getString(R.string.uid), firebaseAuth.getCurrentUser().getUid())
                .addSnapshotListener((value, e) -> {

                    // An error is only logged; the snapshot is then null, so the checks below skip
                    // the rest.
                    if (e != null) {

                        Log.w("Posts", "ERROR : ", e);
                    }

                    if (value != null && isFirstSnapshot) {

                        isFirstSnapshot = false;
                        return;
                    }
                    if (value != null) {

                        for (DocumentChange dc : value.getDocumentChanges()) {

                            switch (dc.getType()) {

                                case ADDED:

                                    // Skipped while the first page is still pending, as that page
                                    // would contain the post, and for snapshots holding this
                                    // device's unconfirmed writes.
                                    if (hasMorePosts || value.getMetadata().hasPendingWrites()) {

                                        continue;
                                    }

                                    Post post = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                                    // New posts go to the top, at adapter position 1, and a range
                                    // starting at position 1 with count posts.size()+1 is rebound
                                    // so items that moved down redraw.
                                    posts.add(0, post);
                                    postAdapter.notifyItemInserted(1);
                                    postAdapter.notifyItemRangeChanged(1, (posts.size() + 1));
                                    if (noContentText.getVisibility() == View.VISIBLE) {

                                        noContentText.setVisibility(View.GONE);
                                    }
                                    break;

                                // Only posts already loaded are replaced, found by a linear search
                                // on DocumentID; a change to a post not loaded yet is ignored, and
                                // a later page brings it in current.
                                case MODIFIED:

                                    for (int i = 0; i < posts.size(); i++) {

                                        if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {

                                            Post model = dc.getDocument().toObject(Post.class).withId(dc.getDocument().getId());
                                            posts.set(i, model);
                                            postAdapter.notifyItemChanged(i + 1);
                                            Log.i("Posts", "Updated Post: " + posts.get(i).getDescription());
                                            break;
                                        }
                                    }
                                    break;

                                // Removes the matching loaded post and rebinds from its position
                                // down; the no-content text returns when the last loaded post
                                // goes.
                                case REMOVED:

                                    for (int i = 0; i < posts.size(); i++) {

                                        if (dc.getDocument().getId().equals(posts.get(i).DocumentID)) {

                                            Log.i("Posts", "Removed Post: " + posts.get(i).getDescription());
                                            posts.remove(i);
                                            postAdapter.notifyItemRemoved(i + 1);
                                            postAdapter.notifyItemRangeChanged(i + 1, posts.size());
                                            if (posts.isEmpty()) {

                                                noContentText.setVisibility(View.VISIBLE);
                                            }
                                            break;
                                        }
                                    }

                                    break;
                            }
                        }
                    }
                });
        // Runs right away, before the first page or snapshot arrive; the recycler fades in and
        // fills as results come back.
        progressBar.setVisibility(View.GONE);
        signInScroll.setVisibility(View.GONE);
        registrationScroll.setVisibility(View.GONE);
        profileParent.setVisibility(View.VISIBLE);
        animateView(postRecycler, Techniques.FadeIn);
    }

    /**
     * Back first scrolls a scrolled feed to the top; only at the top, or with no posts, does it
     * leave the activity.
     */
    @Override
    public void onBackPressed() {

        if (!posts.isEmpty() && postRecycler.canScrollVertically(-1)) {

            postRecycler.smoothScrollToPosition(0);
            return;
        }
        super.onBackPressed();
    }

    /**
     * The isRegistered check is needed because onStart runs on every return to the foreground,
     * while unregistering happens only in onDestroy, and EventBus rejects a second registration.
     */
    @Override
    public void onStart() {

        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().register(this);
        }
    }

    /**
     * Builds the Google client, binds the views, opens the feed when a Firebase user with an email
     * is signed in and the sign-in form otherwise, then wires every button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // requestIdToken gives signInWithGoogleAccount the token GoogleAuthProvider needs; the
        // same web client id is used for the server auth code.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources()
                        .getString(R.string.default_web_client_id))
                .requestServerAuthCode(getResources()
                        .getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn
                .getClient(this, googleSignInOptions);

        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        progressBar = findViewById(R.id.progress);
        emailLayout = findViewById(R.id.emailTL);
        passwordLayout = findViewById(R.id.passTL);
        firstNameLayout = findViewById(R.id.firstName);
        lastNameLayout = findViewById(R.id.lastName);
        emailAddressLayout = findViewById(R.id.emailAddress);
        passwordInputLayout = findViewById(R.id.password);
        confirmPasswordLayout = findViewById(R.id.confirmPassword);
        signInScroll = findViewById(R.id.linearSignIn);
        registrationScroll = findViewById(R.id.scrollRegistration);
        profileParent = findViewById(R.id.profileParent);
        signInEmail = findViewById(R.id.cEmail);
        signInPassword = findViewById(R.id.cPass);
        firstNameInput = findViewById(R.id.fname);
        lastNameInput = findViewById(R.id.lname);
        emailInput = findViewById(R.id.email);
        passwordInput = findViewById(R.id.passTxt);
        confirmPasswordInput = findViewById(R.id.confirmPass);
        AppCompatButton signUpGmailButton = findViewById(R.id.signUpGmailBtn);
        Button signUpButton = findViewById(R.id.signUpBtn);
        Button signInButton = findViewById(R.id.signInBtn);
        Button submitButton = findViewById(R.id.signUnBtn1);
        userImage = findViewById(R.id.userSampleImage);
        postRecycler = findViewById(R.id.postRecycler);
        noContentText = findViewById(R.id.noContent);
        TextView logInText = findViewById(R.id.logIn);
        TextView policyText = findViewById(R.id.policy);
        TextView forgotPasswordText = findViewById(R.id.forgotPass);
        policyCheckbox = findViewById(R.id.policyCheckbox);

        logInText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        policyText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Starting the viewer throws when no app can open the link, so the error becomes a toast.
        policyText.setOnClickListener(v -> {

            try {

                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.policyLink))));

            } catch (Exception e) {

                Toast.makeText(this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // A current user without an email also gets the sign-in form rather than the feed.
        if (firebaseAuth.getCurrentUser() != null
                && firebaseAuth.getCurrentUser().getEmail() != null
                && !firebaseAuth.getCurrentUser().getEmail().isEmpty()) {

            try {

                initPostFeed();

            } catch (Exception e) {

                Toast.makeText(this, "Something went wrong please try again later.", Toast.LENGTH_SHORT).show();
                Crashlytics.logException(e);
                progressBar.setVisibility(View.GONE);
                registrationScroll.setVisibility(View.GONE);
                profileParent.setVisibility(View.GONE);
                signInScroll.setVisibility(View.VISIBLE);
                animateView(signInScroll, Techniques.FadeInUp);
            }
        } else {

            progressBar.setVisibility(View.GONE);
            registrationScroll.setVisibility(View.GONE);
            profileParent.setVisibility(View.GONE);
            signInScroll.setVisibility(View.VISIBLE);
            animateView(signInScroll, Techniques.FadeInUp);
        }

        // Validates both fields, marking each failing one so several errors show together, with
        // focus ending on the last failing field. Example: an empty email and the password "abc"
        // give "This field is required." on email and "Password is too short." on password, and no
        // request is sent.
        signInButton.setOnClickListener(v -> {

            hideKeyboard(v);
            signInEmail.clearFocus();
            signInPassword.clearFocus();
            emailLayout.setError(null);
            passwordLayout.setError(null);
            boolean canSignIn = true;

            if (signInEmail.getText() != null && signInEmail.getText().toString().isEmpty()) {

                canSignIn = false;
                signInEmail.requestFocus();
                emailLayout.setError("This field is required.");
                animateView(emailLayout, Techniques.Wobble);
            } else if (signInEmail.getText() != null && isInvalidEmail(signInEmail.getText().toString())) {

                canSignIn = false;
                signInEmail.requestFocus();
                emailLayout.setError("Invalid email address.");
                animateView(emailLayout, Techniques.Wobble);
            }
            if (signInPassword.getText() != null && signInPassword.getText().toString().isEmpty()) {

                canSignIn = false;
                signInPassword.requestFocus();
                passwordLayout.setError("This field is required.");
                animateView(passwordLayout, Techniques.Wobble);
            } else if (signInPassword.getText() != null && isPasswordTooShort(signInPassword.getText().toString())) {

                canSignIn = false;
                signInPassword.requestFocus();
                passwordLayout.setError("Password is too short.");
                animateView(passwordLayout, Techniques.Wobble);
            }
            if (canSignIn) {

                progressBar.setVisibility(View.VISIBLE);
                signInScroll.setVisibility(View.INVISIBLE);
                // Signs in first, then reads users/<uid> to decide whether the account may enter.
                firebaseAuth.signInWithEmailAndPassword(
                        signInEmail.getText().toString(),
                        signInPassword.getText().toString())
                        .addOnSuccessListener(authResult -> {

                            if (authResult.getUser() == null) {

                                Snackbar.make(signUpGmailButton,
                                        "Something went wrong please try again.",
                                        Snackbar.LENGTH_LONG).show();
                                progressBar.setVisibility(View.GONE);
                                signInScroll.setVisibility(View.VISIBLE);
                                return;
                            }
                            firestore.collection(getString(R.string.users))
                                    .document(authResult.getUser().getUid())
                                    .get()
                                    .addOnSuccessListener(documentSnapshot -> {

                                        if (documentSnapshot == null) {

                                            Snackbar.make(signUpGmailButton,
                                                    "Error please try again.",
                                                    Snackbar.LENGTH_LONG).show();
                                            progressBar.setVisibility(View.GONE);
                                            signInScroll.setVisibility(View.VISIBLE);
                                            return;
                                        }

                                        if (documentSnapshot.exists()) {

                                            try {

                                                Boolean isRegular = documentSnapshot.getBoolean(getString(R.string.isRegularUser));
                                                // Only accounts marked isRegularUser and still
                                                // unverified are stopped: a new verification email
                                                // goes out and the session is signed out. A profile
                                                // without the field, or with false, goes straight to
                                                // the feed.
                                                if (isRegular != null && isRegular && !authResult.getUser().isEmailVerified()) {

                                                    authResult.getUser().sendEmailVerification()
                                                            .addOnSuccessListener(task -> {

                                                                firebaseAuth.signOut();
                                                                Snackbar.make(signUpGmailButton,
                                                                        "Email verification was sent. Please verify your account first.",
                                                                        Snackbar.LENGTH_LONG).show();
                                                                progressBar.setVisibility(View.GONE);
                                                                signInScroll.setVisibility(View.VISIBLE);
                                                            })
                                                            .addOnFailureListener(e -> {

                                                                firebaseAuth.signOut();
                                                                Snackbar.make(signUpGmailButton,
                                                                        "Something went wrong please contact your service provider.",
                                                                        Snackbar.LENGTH_LONG).show();
                                                                progressBar.setVisibility(View.GONE);
                                                                signInScroll.setVisibility(View.VISIBLE);
                                                            });
                                                    return;
                                                }

                                                // The sign-in inputs are cleared only for accounts
                                                // that get through.
                                                signInEmail.setText(null);
                                                signInPassword.setText(null);

                                            } catch (Exception e) {

                                                Snackbar.make(signUpGmailButton,
                                                        "Something went wrong please contact your service provider.",
                                                        Snackbar.LENGTH_LONG).show();
                                                progressBar.setVisibility(View.GONE);
                                                signInScroll.setVisibility(View.VISIBLE);
                                                return;
                                            }

                                            try {

                                                initPostFeed();

                                            } catch (Exception ignored) {

                                            }
                                        } else {

                                            // No profile document, as after a failed profile write.
                                            Snackbar.make(signUpGmailButton,
                                                    "Something went wrong please contact your service provider.",
                                                    Snackbar.LENGTH_LONG).show();
                                            progressBar.setVisibility(View.GONE);
                                            signInScroll.setVisibility(View.VISIBLE);
                                        }
                                    })
                                    .addOnFailureListener(e -> {

                                        Snackbar.make(signUpGmailButton,
                                                "Error : " + e.getMessage(),
                                                Snackbar.LENGTH_LONG).show();
                                        progressBar.setVisibility(View.GONE);
                                        signInScroll.setVisibility(View.VISIBLE);
                                    });
                        })
                        .addOnFailureListener(e -> {

                            Snackbar.make(signUpGmailButton,
                                    "Error : " + e.getMessage(),
                                    Snackbar.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                            signInScroll.setVisibility(View.VISIBLE);
                        });
            }
        });

        // Switches to registration; animateView sets the sign-in form GONE once its slide-out
        // ends.
        signUpButton.setOnClickListener(v -> {

            hideKeyboard(v);
            animateView(signInScroll, Techniques.FadeOutLeft);
            animateView(registrationScroll, Techniques.FadeIn);
            registrationScroll.setVisibility(View.VISIBLE);
        });

        // The reverse switch, back from registration to sign-in.
        logInText.setOnClickListener(v -> {

            hideKeyboard(v);
            animateView(registrationScroll, Techniques.FadeOutLeft);
            animateView(signInScroll, Techniques.FadeIn);
            signInScroll.setVisibility(View.VISIBLE);
        });

        // From API 23 on, the storage permission is asked at runtime, and when it is granted the
        // cropper opens from onRequestPermissionsResult; older versions open it directly.
        userImage.setOnClickListener(v -> {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                    return;
                }
                openImageCropper();
                return;
            }
            openImageCropper();
        });

        // Needs only a valid sign-in email; Firebase sends the reset mail and the outcome is shown
        // in a snackbar.
        forgotPasswordText.setOnClickListener(v -> {

            boolean canSendPasswordRequest = true;
            signInEmail.clearFocus();
            emailLayout.setError(null);

            if (signInEmail.getText() != null && signInEmail.getText().toString().isEmpty()) {

                canSendPasswordRequest = false;
                signInEmail.requestFocus();
                emailLayout.setError("This field is required.");
                animateView(emailLayout, Techniques.Wobble);
            } else if (signInEmail.getText() != null && isInvalidEmail(signInEmail.getText().toString())) {

                canSendPasswordRequest = false;
                signInEmail.requestFocus();
                emailLayout.setError("Invalid email address.");
                animateView(emailLayout, Techniques.Wobble);
            }
            if (canSendPasswordRequest) {

                progressBar.setVisibility(View.VISIBLE);
                signInScroll.setVisibility(View.INVISIBLE);
                firebaseAuth.sendPasswordResetEmail(signInEmail.getText().toString())
                        .addOnSuccessListener(aVoid -> {

                            progressBar.setVisibility(View.GONE);
                            signInScroll.setVisibility(View.VISIBLE);
                            Snackbar.make(signUpGmailButton,
                                    "Success! Reset password request was sent to your email.",
                                    Snackbar.LENGTH_LONG).show();
                        })
                        .addOnFailureListener(e -> {

                            progressBar.setVisibility(View.GONE);
                            signInScroll.setVisibility(View.VISIBLE);
                            Snackbar.make(signUpGmailButton,
                                    "Error : " + e.getMessage(),
                                    Snackbar.LENGTH_LONG).show();
                        });
            }
        });

        signUpGmailButton.setOnClickListener(v -> {

            hideKeyboard(v);
            launchGoogleSignIn();
        });

        // Validates every registration field at once, as sign-in does, plus name format, a
        // matching confirmation and the policy box. Example: "Ann", "Lee", a valid email and
        // "secret1" twice with the box checked pass; changing the confirmation to "secret2" fails
        // with "Password not match."
        submitButton.setOnClickListener(v -> {

            hideKeyboard(v);
            boolean canSignUp = true;
            firstNameInput.clearFocus();
            lastNameInput.clearFocus();
            emailInput.clearFocus();
            passwordInput.clearFocus();
            confirmPasswordInput.clearFocus();
            policyCheckbox.clearFocus();
            firstNameLayout.setError(null);
            passwordInputLayout.setError(null);
            lastNameLayout.setError(null);
            emailAddressLayout.setError(null);
            confirmPasswordLayout.setError(null);
            policyCheckbox.setError(null);

            if (firstNameInput.getText() != null && firstNameInput.getText().toString().isEmpty()) {

                canSignUp = false;
                firstNameInput.requestFocus();
                firstNameLayout.setError("This field is required.");
                animateView(firstNameLayout, Techniques.Wobble);
            } else if (firstNameInput.getText() != null && isInvalidName(firstNameInput.getText().toString())) {

                canSignUp = false;
                firstNameInput.requestFocus();
                firstNameLayout.setError("Invalid name.");
                animateView(firstNameLayout, Techniques.Wobble);
            }
            if (lastNameInput.getText() != null && lastNameInput.getText().toString().isEmpty()) {

                canSignUp = false;
                lastNameInput.requestFocus();
                lastNameLayout.setError("This field is required.");
                animateView(lastNameLayout, Techniques.Wobble);
            } else if (lastNameInput.getText() != null && isInvalidName(lastNameInput.getText().toString())) {

                canSignUp = false;
                lastNameInput.requestFocus();
                lastNameLayout.setError("Invalid name.");
                animateView(lastNameLayout, Techniques.Wobble);
            }
            if (emailInput.getText() != null && emailInput.getText().toString().isEmpty()) {

                canSignUp = false;
                emailInput.requestFocus();
                emailAddressLayout.setError("This field is required.");
                animateView(emailAddressLayout, Techniques.Wobble);
            } else if (emailInput.getText() != null && isInvalidEmail(emailInput.getText().toString())) {

                canSignUp = false;
                emailInput.requestFocus();
                emailAddressLayout.setError("Invalid email address.");
                animateView(emailAddressLayout, Techniques.Wobble);
            }
            if (passwordInput.getText() != null && passwordInput.getText().toString().isEmpty()) {

                canSignUp = false;
                passwordInput.requestFocus();
                passwordInputLayout.setError("This field is required.");
                animateView(passwordInputLayout, Techniques.Wobble);
            } else if (passwordInput.getText() != null && isPasswordTooShort(passwordInput.getText().toString())) {

                canSignUp = false;
                passwordInput.requestFocus();
                passwordInputLayout.setError("Password is too short.");
                animateView(passwordInputLayout, Techniques.Wobble);
            }
            // The match check runs only when the confirmation is not empty; an empty password with
            // a filled confirmation fails both as required and as a mismatch.
            if (confirmPasswordInput.getText() != null && confirmPasswordInput.getText().toString().isEmpty()) {

                canSignUp = false;
                confirmPasswordInput.requestFocus();
                confirmPasswordLayout.setError("This field is required.");
                animateView(confirmPasswordLayout, Techniques.Wobble);
            } else if (passwordInput.getText() != null && confirmPasswordInput.getText() != null
                    && !passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {

                canSignUp = false;
                confirmPasswordInput.requestFocus();
                confirmPasswordLayout.setError("Password not match.");
                animateView(confirmPasswordLayout, Techniques.Wobble);
            }

            if (!policyCheckbox.isChecked()) {

                canSignUp = false;
                policyCheckbox.requestFocus();
                policyCheckbox.setError("Please check this first.");
                animateView(policyCheckbox, Techniques.Wobble);
            }

            if (canSignUp) {

                // The dialog needs a live window, so a finishing activity returns before any
                // account is created.
                if (isDestroyed() || isFinishing()) {

                    return;
                }
                // Kept in progressDialog so the completion paths can make it cancelable and
                // dismiss it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Processing your request...");
                builder.setCancelable(false);
                progressDialog = builder.show();
                progressBar.setVisibility(View.VISIBLE);
                registrationScroll.setVisibility(View.INVISIBLE);
                // createUserWithEmailAndPassword also signs the new user in, which the upload path
                // below relies on through getCurrentUser().
                firebaseAuth.createUserWithEmailAndPassword(emailInput.getText().toString(), passwordInput.getText().toString())
                        .addOnSuccessListener(authResult -> {

                            // No photo chosen: the profile is written at once without image
                            // fields.
                            if (selectedImageUri == null) {

                                saveUserProfile(null,
                                        null,
                                        firstNameInput.getText().toString(),
                                        lastNameInput.getText().toString(),
                                        emailInput.getText().toString(),
                                        authResult.getUser(), false);
                                return;
                            }

                            // inSampleSize 2 decodes at half width and height, a quarter of the
                            // pixels: a 1000x1000 crop becomes 500x500 before JPEG quality 50.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 2;
                            // The full photo goes to Users Profile Image/<uid>/<time>, the
                            // thumbnail to Users Profile Image/<uid>/<thumbnail resource
                            // string>/<time>.
                            StorageReference profileImageRef = FirebaseStorage.getInstance()
                                    .getReference()
                                    .child("Users Profile Image")
                                    .child(firebaseAuth.getCurrentUser().getUid());
                            String uniqueDateTime = timestampFormat.format(new Date());
                            UploadTask uploadTask = profileImageRef
                                    .child(uniqueDateTime)
                                    .putFile(selectedImageUri);
                            // The full upload must succeed and give a download URL before the
                            // thumbnail is made, and the thumbnail must give its URL before
                            // saveUserProfile, so both URLs are stored together; a failure at any
                            // step brings the form back.
                            uploadTask.addOnCompleteListener(task -> {

                                if (task.isSuccessful()) {

                                    if (task.getResult() == null
                                            || task.getResult().getMetadata() == null
                                            || task.getResult().getMetadata().getReference() == null) {

                                        Snackbar.make(signUpGmailButton,
                                                "Error : Something went wrong please try again.",
                                                Snackbar.LENGTH_LONG).show();
                                        showRegistrationForm();
                                        return;
                                    }

                                    task.getResult().getMetadata().getReference().getDownloadUrl()
                                            .addOnSuccessListener(uri -> {

                                                if (isDestroyed() || isFinishing()) {

                                                    return;
                                                }

                                                // The thumbnail is decoded from the cropped file by
                                                // its path, so a Uri without one stops here.
                                                if (selectedImageUri.getPath() == null) {

                                                    Snackbar.make(signUpGmailButton,
                                                            "Error : Something went wrong please try again.",
                                                            Snackbar.LENGTH_LONG).show();
                                                    showRegistrationForm();
                                                    return;
                                                }

                                                Bitmap smallBitmap = BitmapFactory.decodeFile(
                                                        new File(selectedImageUri.getPath()).getAbsolutePath(), options);
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                smallBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                                                byte[] finalByte = baos.toByteArray();
                                                profileImageRef
                                                        .child(getResources().getString(R.string.thumbnail))
                                                        .child(uniqueDateTime)
                                                        .putBytes(finalByte)
                                                        .addOnSuccessListener(task1 -> {

                                                            if (task1.getMetadata() == null
                                                                    || task1.getMetadata().getReference() == null) {

                                                                Snackbar.make(signUpGmailButton,
                                                                        "Error : Something went wrong please try again.",
                                                                        Snackbar.LENGTH_LONG).show();
                                                                showRegistrationForm();
                                                                return;
                                                            }

                                                            // The thumbnail URL comes first and the full image
                                                            // URL second, matching saveUserProfile's parameter
                                                            // order.
                                                            task1.getMetadata().getReference().getDownloadUrl()
                                                                    .addOnSuccessListener(uri1 -> saveUserProfile(uri1,
                                                                            uri,
                                                                            firstNameInput.getText().toString(),
                                                                            lastNameInput.getText().toString(),
                                                                            emailInput.getText().toString(),
                                                                            authResult.getUser(), false))
                                                                    .addOnFailureListener(e -> {
                                                                        Snackbar.make(signUpGmailButton,
                                                                                "Error : " + e.getMessage(),
                                                                                Snackbar.LENGTH_LONG).show();
                                                                        showRegistrationForm();
                                                                    });

                                                        })
                                                        .addOnFailureListener(e -> {

                                                            Snackbar.make(signUpGmailButton,
                                                                    "Error : " + e.getMessage(),
                                                                    Snackbar.LENGTH_LONG).show();
                                                            showRegistrationForm();
                                                        });
                                            })
                                            .addOnFailureListener(e -> {

                                                Snackbar.make(signUpGmailButton,
                                                        "Error : " + e.getMessage(),
                                                        Snackbar.LENGTH_LONG).show();
                                                showRegistrationForm();
                                            });
                                    return;
                                }
                                if (task.getException() != null) {

                                    Snackbar.make(signUpGmailButton,
                                            "Error : " + task.getException().getMessage(),
                                            Snackbar.LENGTH_LONG).show();
                                    showRegistrationForm();
                                }
                            });
                            uploadTask.addOnFailureListener(e -> {

                                Snackbar.make(signUpGmailButton,
                                        "Error : " + e.getMessage(),
                                        Snackbar.LENGTH_LONG).show();
                                showRegistrationForm();
                            });
                        })
                        .addOnFailureListener(e -> {

                            // Account creation failed, for example when the email is already in
                            // use; the form comes back with the message.
                            Snackbar.make(signUpGmailButton,
                                    "Error : " + e.getMessage(),
                                    Snackbar.LENGTH_LONG).show();
                            showRegistrationForm();
                        });
            }
        });
    }

    /**
     * Unregisters from EventBus, stops the live listener, detaches the adapter and closes a
     * leftover sign-up dialog, so none of them outlives the activity's window.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {

            EventBus.getDefault().unregister(this);
        }
        if (postListener != null) {

            postListener.remove();
        }
        if (postRecycler != null) {

            postRecycler.setAdapter(null);
        }
        if (layoutManager != null) {

            // Child views are recycled into the pool as the layout manager is detached.
            layoutManager.setRecycleChildrenOnDetach(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }
    }

    /**
     * Delivered on the main thread; a status without a user drops the whole feed and shows
     * sign-in, and a status with a user changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SessionUpdateStatus status) {

        if (!status.userExist) {

            registrationScroll.setVisibility(View.GONE);
            profileParent.setVisibility(View.GONE);
            signInScroll.setVisibility(View.VISIBLE);
            animateView(signInScroll, Techniques.FadeInUp);
            // Detaching the adapter first means the clear and notify below have no attached list
            // to redraw.
            postRecycler.setAdapter(null);
            posts.clear();
            if (postAdapter != null) {

                postAdapter.notifyDataSetChanged();
            }
            if (postListener != null) {

                postListener.remove();
            }
            postListener = null;
            // A null cursor makes loadMorePosts return at once until initPostFeed runs and a new
            // first page sets it again.
            lastVisibleDocument = null;
            postAdapter = null;
            paginationQuery = null;
        }
    }

    /**
     * Matches against Android's Patterns.EMAIL_ADDRESS and returns true on a mismatch; the text is
     * passed untrimmed, so surrounding spaces make it fail.
     */
    private boolean isInvalidEmail(String email) {

        // validating email
        return !Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True for fewer than six characters: "abc12" (5) is too short, "abc123" (6) passes.
     */
    private boolean isPasswordTooShort(String password) {

        // validating password length
        return password.length() < 6;
    }

    /**
     * Allows letters of any script, spaces, apostrophes and hyphens: "Ana-Li O'Day" passes, while
     * "R2" or "Ann." fail. The pattern is compiled again on every call.
     */
    private boolean isInvalidName(String name) {

        // validating name
        final Pattern nameFormat = Pattern.compile("^[\\p{L} '-]+$");
        return !nameFormat.matcher(name).matches();
    }
}
