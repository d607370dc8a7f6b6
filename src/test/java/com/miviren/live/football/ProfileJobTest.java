/*
 * Drives the Profile activity under Robolectric through e-mail sign-up, field checks, sign-in,
 * password reset, Google sign-in and the signed-in user's post list, checking both the screen and
 * what lands in Firebase Auth, Firestore and Storage. Before each test Host starts and a fresh
 * LocalServer opens, and the server is closed after. Helpers seed accounts, verification and posts
 * straight through the Firebase APIs; the tests then open the activity and click its buttons.
 * Progress is awaited with Host.waitFor conditions, and assertShown checks which of the three
 * forms (sign-in, registration, profile) is the visible one. Between cases that each raise a
 * snackbar, the main looper is idled three seconds so the previous snackbar has left before the
 * next is read.
 */
package com.miviren.live.football;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.miviren.live.football.activities.Profile;
import com.miviren.live.football.models.SessionUpdateStatus;
import com.miviren.live.football.testing.Host;
import com.miviren.live.football.testing.Inserts;
import com.miviren.live.football.testing.LocalServer;
import com.miviren.live.football.testing.FileImageDecoder;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Profile — sign up, sign in, reset password, Google sign-in, own posts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoder.class)
public class ProfileJobTest {

    /**
     * Robolectric's application: used to grant permissions, to find the cache folder for the
     * picked photo and for this app's package name.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Created anew in setUp for every test; only the Google sign-in test serves a file from it.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before any Firebase call the test makes, and before the server is created.
        Host.start();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        // JUnit runs @After whether the test passed or failed, so the server never outlives its
        // test.
        server.close();
    }

    @Test
    public void signUpWithPhotoThenVerifiedSignInShowsOwnPosts() throws Exception {
        // Nobody is signed in at this point, so the sign-in form is the only visible one.
        Profile profile = open();
        assertShown(profile, R.id.linearSignIn);
        profile.findViewById(R.id.signUpBtn).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.scrollRegistration).getVisibility());

        // Tapping the sample image first asks for READ_EXTERNAL_STORAGE. The test grants it and
        // calls onRequestPermissionsResult itself with request code 1, which is what makes the
        // cropper start.
        profile.findViewById(R.id.userSampleImage).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(profile).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Answers the crop request that the granted permission started, so the form now holds a
        // photo.
        cropPhoto(profile);

        // The names are typed in lower case, yet the stored document holds "Ann" and "Lee", so
        // sign-up capitalises the first letter.
        fillSignUp(profile, "ann", "lee", "ann@example.com", "secret1", "secret1", true);
        profile.findViewById(R.id.signUnBtn1).performClick();
        // A successful sign-up signs the new account out again and returns to the sign-in form
        // until the address is verified.
        Host.waitFor(() -> snackbarShown(profile, "Success! Email verification was sent, please verify your account to log in."));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertShown(profile, R.id.linearSignIn);

        DocumentSnapshot user = onlyUser();
        assertEquals(true, user.getBoolean("isRegularUser"));
        assertEquals("Ann", user.getString("fname"));
        assertEquals("Lee", user.getString("lname"));
        assertEquals("ann@example.com", user.getString("emailAd"));
        // Both uploads sit in a folder named after the user document id, with the thumbnail in a
        // thumbnail/ subfolder. Each stored URL's path must name a file that exists on local disk.
        String folder = "/firebase-storage/Users Profile Image/" + user.getId() + "/";
        String image = Uri.parse(user.getString("image")).getPath();
        String thumbnail = Uri.parse(user.getString("thumbnail")).getPath();
        assertTrue(image.contains(folder) && new File(image).isFile());
        assertTrue(thumbnail.contains(folder + "thumbnail/") && new File(thumbnail).isFile());

        // Sign-in only opens the profile for a verified address; the unverified case is covered in
        // the sign-in test.
        verifyEmail("ann@example.com", "secret1");
        addPost("p1", user.getId(), "My first post");
        signIn(profile, "ann@example.com", "secret1");
        RecyclerView feed = profile.findViewById(R.id.postRecycler);
        // One seeded post gives an item count of 2, because row 0 of this adapter is not a post.
        Host.waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 2);
        assertShown(profile, R.id.profileParent);
        // With at least one post, the empty-list notice stays hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.noContent).getVisibility());
    }

    @Test
    public void signUpFieldErrorsCreateNothing() throws Exception {
        Profile profile = open();
        profile.findViewById(R.id.signUpBtn).performClick();
        // Each field breaks a different rule: a digit in the first name, an empty last name, an
        // address with no domain, a five-character password and a confirmation that differs. The
        // policy box is left unchecked.
        fillSignUp(profile, "Ann1", "", "ann@", "12345", "123456", false);
        profile.findViewById(R.id.signUnBtn1).performClick();
        // This wait's condition is already true; it lets any work the click queued run before the
        // checks that nothing was created.
        Host.waitFor(() -> true);

        assertEquals("Invalid name.", error(profile, R.id.firstName));
        assertEquals("This field is required.", error(profile, R.id.lastName));
        assertEquals("Invalid email address.", error(profile, R.id.emailAddress));
        assertEquals("Password is too short.", error(profile, R.id.password));
        assertEquals("Password not match.", error(profile, R.id.confirmPassword));
        assertEquals("Please check this first.", ((TextView) profile.findViewById(R.id.policyCheckbox)).getError().toString());
        // The failed form reaches neither Auth nor Firestore.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(users().isEmpty());
    }

    @Test
    public void signInChecksFieldsAndReportsWrongPasswordAndUnverifiedUser() throws Exception {
        // Leaves an unverified account with a user document, and nobody signed in.
        registerRegularUser("bob@example.com", "secret1");
        Profile profile = open();

        // An empty address and a five-character password are both caught on their
        // TextInputLayouts, before Auth is called.
        signIn(profile, "", "12345");
        assertEquals("This field is required.", error(profile, R.id.emailTL));
        assertEquals("Password is too short.", error(profile, R.id.passTL));

        signIn(profile, "bob@example.com", "wrong-password");
        // The Auth error's own message is shown after the "Error : " prefix, and the form stays
        // put.
        Host.waitFor(() -> snackbarShown(profile, "Error : The password is invalid or the user does not have a password."));
        assertShown(profile, R.id.linearSignIn);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // The error's snackbar runs out first: a snackbar queued behind a shown one is held only weakly.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        signIn(profile, "bob@example.com", "secret1");
        // The right password on an unverified account still leaves nobody signed in.
        Host.waitFor(() -> snackbarShown(profile, "Email verification was sent. Please verify your account first."));
        assertShown(profile, R.id.linearSignIn);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // An account whose profile document was never written.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // Creating an account signs it in, and no users document is written for it, so signOut is
        // needed before the form is tried.
        Task<?> create = FirebaseAuth.getInstance().createUserWithEmailAndPassword("cid@example.com", "secret1");
        Host.waitFor(create::isComplete);
        FirebaseAuth.getInstance().signOut();
        signIn(profile, "cid@example.com", "secret1");
        Host.waitFor(() -> snackbarShown(profile, "Something went wrong please contact your service provider."));
        assertShown(profile, R.id.linearSignIn);
        // After the missing-document failure the progress view is hidden again.
        assertEquals(View.GONE, profile.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void forgotPasswordNeedsEmailThenSendsReset() throws Exception {
        registerRegularUser("bob@example.com", "secret1");
        Profile profile = open();

        // With the address field empty, the reset link only flags the field.
        profile.findViewById(R.id.forgotPass).performClick();
        assertEquals("This field is required.", error(profile, R.id.emailTL));

        setText(profile, R.id.cEmail, "bob@example.com");
        profile.findViewById(R.id.forgotPass).performClick();
        // A sent reset leaves the sign-in form showing.
        Host.waitFor(() -> snackbarShown(profile, "Success! Reset password request was sent to your email."));
        assertShown(profile, R.id.linearSignIn);
    }

    @Test
    public void googleSignInCreatesUserDocumentAndOpensFeed() throws Exception {
        // The app banner PNG is served by the local server; the string put returns is typed into
        // the sign-in form as the photo, and is later expected as both image and thumbnail.
        String photo = server.put("/me.png", Files.readAllBytes(Paths.get("src/main/res/drawable/app_banner.png")));
        Profile profile = open();
        profile.findViewById(R.id.signUpGmailBtn).performClick();
        // The Google button starts an activity for result; that same intent builds the sign-in
        // activity, so the answer matches the request.
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        SignInHubActivity chooser = Robolectric.buildActivity(SignInHubActivity.class, request.intent).setup().get();
        // The form's children 0 to 3 take the address, first name, last name and photo URL, and
        // child 4 submits.
        ViewGroup form = (ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("cara@example.com");
        ((EditText) form.getChildAt(1)).setText("Cara");
        ((EditText) form.getChildAt(2)).setText("Diaz");
        ((EditText) form.getChildAt(3)).setText(photo);
        form.getChildAt(4).performClick();
        // Relays the sign-in activity's result code and data back to Profile as the answer to its
        // request.
        shadowOf(profile).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // The new account has no posts, so the profile shows with its empty-list notice.
        Host.waitFor(() -> profile.findViewById(R.id.profileParent).getVisibility() == View.VISIBLE
                && profile.findViewById(R.id.noContent).getVisibility() == View.VISIBLE);
        FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
        DocumentSnapshot user = onlyUser();
        // The user document is keyed by the Auth uid, and both image fields hold the Google photo
        // URL unchanged.
        assertEquals(current.getUid(), user.getId());
        assertEquals("Cara", user.getString("fname"));
        assertEquals("Diaz", user.getString("lname"));
        assertEquals("cara@example.com", user.getString("emailAd"));
        assertEquals(photo, user.getString("image"));
        assertEquals(photo, user.getString("thumbnail"));
    }

    @Test
    public void ownPostsPageByFiveFollowLiveChangesAndSignOut() throws Exception {
        String uid = registerRegularUser("bob@example.com", "secret1");
        verifyEmail("bob@example.com", "secret1");
        // Six own posts and one by another uid: only the six belong to this list.
        for (int i = 1; i <= 6; i++) {
            addPost("p" + i, uid, "Post " + i);
        }
        addPost("other", "someone-else", "Not mine");
        // Signed in before the activity opens, so it goes straight to the profile.
        signInWithAuth("bob@example.com", "secret1");
        Profile profile = open();
        RecyclerView feed = profile.findViewById(R.id.postRecycler);
        // Six items here means row 0 plus a first page of five posts.
        Host.waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 6);
        // Records insert positions from this point on, after the first page.
        List<Integer> inserted = Inserts.record(feed);

        // Scrolls to the bottom, then nudges up and down to reach the end a second time while the
        // next page may still be loading.
        feed.scrollBy(0, 100_000);
        feed.scrollBy(0, -10);
        feed.scrollBy(0, 10);
        Host.waitFor(() -> feed.getAdapter().getItemCount() >= 7);
        // The always-true wait lets late work settle, so the exact checks below would catch a
        // second copy of the page.
        Host.waitFor(() -> true);
        assertEquals(7, feed.getAdapter().getItemCount());
        // The remaining post arrives once, inserted at row 6 after row 0 and posts 1 to 5.
        assertEquals(List.of(6), inserted);

        // The list follows live changes: a new own post raises the count to 8 and deleting p3
        // lowers it to 7.
        addPost("p7", uid, "Post 7");
        Host.waitFor(() -> feed.getAdapter().getItemCount() == 8);
        Task<Void> delete = FirebaseFirestore.getInstance().collection("posts").document("p3").delete();
        Host.waitFor(() -> delete.isComplete() && feed.getAdapter().getItemCount() == 7);

        // A SessionUpdateStatus(false) on the default EventBus makes the profile drop its adapter
        // and return to the sign-in form.
        EventBus.getDefault().post(new SessionUpdateStatus(false));
        Host.waitFor(() -> feed.getAdapter() == null);
        assertShown(profile, R.id.linearSignIn);
    }

    @Test
    public void deniedPhotoPermissionSettingsOpenThisAppsDetails() throws Exception {
        Profile profile = open();
        profile.findViewById(R.id.signUpBtn).performClick();
        profile.findViewById(R.id.userSampleImage).performClick();
        // A denied answer to request 1 brings up the "Permission denied." snackbar.
        profile.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.waitFor(() -> snackbarShown(profile, "Permission denied."));

        // The snackbar's action button, found by its Material id in the decor view.
        TextView action = profile.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        action.performClick();
        Intent settings = shadowOf(profile).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names this app's package through a package: URI.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }

    // --- helpers ---

    /** Opened as MainActivity's user icon and "Sign in" open it. */
    private Profile open() {
        // Builds Profile with an explicit intent and runs setup, so it is created, started,
        // resumed and visible.
        return Robolectric.buildActivity(Profile.class, new Intent(app, Profile.class)).setup().get();
    }

    /** The cropper stand-in asks for an image; the picker answers with a PNG file. */
    private void cropPhoto(Profile profile) throws Exception {
        // The banner PNG is copied into the cache folder to act as the picked file.
        File picked = new File(app.getCacheDir(), "picked.png");
        Files.copy(Paths.get("src/main/res/drawable/app_banner.png"), picked.toPath());
        // The order matters: the cropper is built from Profile's pending request, its own pick
        // request is answered RESULT_OK with the file URI, and only then is the cropper's result
        // relayed back to Profile.
        ShadowActivity.IntentForResult cropRequest = shadowOf(profile).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(profile).receiveResult(cropRequest.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /**
     * Fills the five sign-up fields; the policy box is clicked only when acceptPolicy is true.
     */
    private static void fillSignUp(Profile profile, String first, String last, String email, String password, String confirm,
                                   boolean acceptPolicy) {
        setText(profile, R.id.fname, first);
        setText(profile, R.id.lname, last);
        setText(profile, R.id.email, email);
        setText(profile, R.id.passTxt, password);
        setText(profile, R.id.confirmPass, confirm);
        if (acceptPolicy) {
            profile.findViewById(R.id.policyCheckbox).performClick();
        }
    }

    /**
     * Fills the sign-in fields and clicks; callers wait for the outcome themselves.
     */
    private static void signIn(Profile profile, String email, String password) throws InterruptedException {
        setText(profile, R.id.cEmail, email);
        setText(profile, R.id.cPass, password);
        profile.findViewById(R.id.signInBtn).performClick();
        Host.waitFor(() -> true);
    }

    private static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the layout has no error set.
     */
    private static String error(Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }

    /** Only this one of the three forms is visible. */
    private static void assertShown(Activity activity, int shownId) {
        // Each of the three containers must be VISIBLE exactly when it is shownId: for shownId
        // linearSignIn, the other two must be GONE or INVISIBLE.
        for (int id : new int[]{R.id.linearSignIn, R.id.scrollRegistration, R.id.profileParent}) {
            assertEquals(id == shownId, activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Null until a snackbar is attached to the window; contentEquals demands the whole text.
     */
    private static boolean snackbarShown(Activity activity, String text) {
        TextView message = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return message != null && text.contentEquals(message.getText());
    }

    /**
     * Prefix match for messages whose tail comes from the failing call.
     */
    private static boolean snackbarStartsWith(Activity activity, String start) {
        TextView message = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return message != null && message.getText().toString().startsWith(start);
    }

    /**
     * Creating the account signs it in, which is why the uid can be read here. The document holds
     * only isRegularUser and emailAd, and the account is signed out before returning.
     */
    private String registerRegularUser(String email, String password) throws Exception {
        Task<?> create = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        Host.waitFor(create::isComplete);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("isRegularUser", true);
        user.put("emailAd", email);
        Task<Void> set = FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        Host.waitFor(set::isComplete);
        FirebaseAuth.getInstance().signOut();
        return uid;
    }

    /**
     * Waits only for the task to complete, not for it to succeed.
     */
    private static void signInWithAuth(String email, String password) throws Exception {
        Task<?> signIn = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        Host.waitFor(signIn::isComplete);
    }

    /** The user follows the verification link (the stand-in sends no mail). */
    private static void verifyEmail(String email, String password) throws Exception {
        signInWithAuth(email, password);
        // Reflection needs a field declared as emailVerified on FirebaseUser itself, otherwise
        // getDeclaredField throws NoSuchFieldException. The flag is set on the current user object
        // before signing out.
        Field verified = FirebaseUser.class.getDeclaredField("emailVerified");
        verified.setAccessible(true);
        verified.setBoolean(FirebaseAuth.getInstance().getCurrentUser(), true);
        FirebaseAuth.getInstance().signOut();
    }

    private void addPost(String id, String uid, String description) throws Exception {
        Map<String, Object> post = new HashMap<>();
        post.put("uid", uid);
        // The time is the current clock, so posts added one after another get rising times.
        post.put("time", System.currentTimeMillis());
        post.put("description", description);
        Task<Void> set = FirebaseFirestore.getInstance().collection("posts").document(id).set(post);
        Host.waitFor(set::isComplete);
    }

    /**
     * Reads the whole users collection and blocks until the read completes.
     */
    private QuerySnapshot users() throws Exception {
        Task<QuerySnapshot> get = FirebaseFirestore.getInstance().collection("users").get();
        Host.waitFor(get::isComplete);
        return get.getResult();
    }

    /**
     * Fails unless exactly one user document exists.
     */
    private DocumentSnapshot onlyUser() throws Exception {
        QuerySnapshot users = users();
        assertEquals(1, users.size());
        return users.getDocuments().get(0);
    }

    @Test
    public void failedSignUpsGiveTheFormBackWithoutTheProgressDialog() throws Exception {
        // The address is taken first, so the sign-up below must fail in Auth.
        registerRegularUser("bob@example.com", "secret1");
        Profile profile = open();
        profile.findViewById(R.id.signUpBtn).performClick();
        fillSignUp(profile, "Bob", "Ray", "bob@example.com", "secret1", "secret1", true);
        profile.findViewById(R.id.signUnBtn1).performClick();
        Host.waitFor(() -> snackbarShown(profile, "Error : The email address is already in use by another account."));
        assertShown(profile, R.id.scrollRegistration);
        // The progress dialog must be closed after the failure, and the registration form stays.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With a photo; Storage then refuses the thumbnail, as an object already sits where its folder goes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // The second attempt keeps the typed names and passwords, adds a photo and changes only
        // the address.
        profile.findViewById(R.id.userSampleImage).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        profile.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        cropPhoto(profile);
        setText(profile, R.id.email, "ray@example.com");
        profile.findViewById(R.id.signUnBtn1).performClick();
        // Steps the main looper one task at a time and stops once the new account exists, so the
        // blocking object below is written while the sign-up is still running.
        while (FirebaseAuth.getInstance().getCurrentUser() == null) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        FirebaseStorage.getInstance().getReference().child("Users Profile Image")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child("thumbnail").putBytes(new byte[]{1});
        // Storage's error is shown after the "Error : " prefix, and its tail is not checked.
        Host.waitFor(() -> snackbarStartsWith(profile, "Error : Could not create"));
        assertShown(profile, R.id.scrollRegistration);
        assertEquals(View.GONE, profile.findViewById(R.id.progress).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
