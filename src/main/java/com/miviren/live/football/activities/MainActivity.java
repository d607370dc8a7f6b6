/*
 * Hosts the app's main screen: a bottom navigation bar that swaps fragments in one content frame,
 * a toolbar with a context menu for posting and signing in or out, and an image dialog filled from
 * campaign data. Home is the base layer with an empty back stack, and any other tab is added on
 * top as the single back stack entry, so the back-stack count tells the code whether a tab is
 * open. Lifecycle callbacks set a stopped flag that the fragment helpers check, and they write the
 * signed-in user's presence to the Firebase database. Other screens talk to this one through
 * EventBus events that show publishing status, slide the navigation bar and select a tab.
 */
package com.miviren.live.football.activities;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.etebarian.meowbottomnavigation.MeowBottomNavigationCell;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.miviren.live.football.R;
import com.miviren.live.football.fragments.LiveStreamFragment;
import com.miviren.live.football.fragments.PostFeedFragment;
import com.miviren.live.football.fragments.HomeFragment;
import com.miviren.live.football.fragments.ChatFragment;
import com.miviren.live.football.fragments.LiveScoreFragment;
import com.miviren.live.football.models.CampaignModel;
import com.miviren.live.football.models.SessionUpdateStatus;
import com.miviren.live.football.models.TabMovePosition;
import com.miviren.live.football.models.UpdateMainActivityView;
import com.miviren.live.football.utils.CleanupUtils;
import com.miviren.live.football.utils.PresenceManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener{

    /**
     * Container with id content that every fragment transaction targets and that the circular
     * reveal animates.
     */
    private FrameLayout contentFrame;
    private AppCompatTextView progressStatusView;
    /**
     * Root reference of the Firebase Realtime Database; presence writes build their paths from it
     * through string resources.
     */
    private DatabaseReference database;

    /**
     * True from onStop until the next onResume, so fragment changes are skipped while the screen
     * is not in front; addFragment uses commit(), which throws once the state has been saved.
     */
    private boolean stopped;
    /**
     * Marks a signed-in user present. Added in onStart and removed in onStop, so a started screen
     * holds exactly one.
     */
    private FirebaseAuth.AuthStateListener authStateListener;
    private AppCompatTextView titleBar;
    private AppCompatImageView titleImage;
    private MeowBottomNavigation bottomNav;

    /**
     * Overlay that holds the campaign image; it is shown only after the image loads and is hidden
     * by the close button or by a failed load.
     */
    private FrameLayout parentDialog;
    private AppCompatImageView dialogImage;
    private AppCompatImageButton dialogCloseButton;


    /**
     * The circle grows from radius 0 to the larger of the frame's width and height over 500 ms,
     * centred on the view's on-screen position; below API 21 nothing is animated.
     */
    private void revealFrom(View v) {

        int[] location = new int[2];
        v.getLocationOnScreen(location);

        int x = location[0];
        int y = location[1];

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator animator =
                    ViewAnimationUtils.createCircularReveal(contentFrame, x, y, 0, Math.max(contentFrame.getWidth(), contentFrame.getHeight()));
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(500);
            animator.start();
        }
    }

    /**
     * Shows home by replacing everything in the content frame, then restores the logo title, shows
     * the navigation bar and hides the up arrow.
     */
    private void replaceFragment(final Fragment fragment, final String title) {

        // With an empty back stack home is already showing, so the startup click on cell 0 only
        // runs the reveal animation.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) { // don't replace home TO home
            if (!stopped) {
                if (!isDestroyed() && !isFinishing() && !isChangingConfigurations()) {
                    // Pops every tab fragment before the replace, so the back stack ends empty and
                    // onBackPressed then lets the activity close.
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); // clear the whole back stack
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content, fragment, title);
                    transaction.commitAllowingStateLoss();
                    // Brings the bar back in case a hide event (status 3) moved it down.
                    bottomNav.animate().translationY(0);
                    titleBar.setText(title);
                    titleImage.setVisibility(View.VISIBLE);
                    titleBar.setVisibility(View.GONE);
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setDisplayShowHomeEnabled(false);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Opens a tab on top of home with a text title and an up arrow; a tab already present under
     * this title tag is not added again.
     */
    private void addFragment(final Fragment fragment, final String title) {

        if (getSupportFragmentManager().findFragmentByTag(title) == null) { // to avoid forming of same fragment over and over
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                // The stopped check applies only while a tab is open; from home the add goes ahead
                // whenever the activity is not finishing, destroyed or changing configuration.
                if (stopped) return;
            }
            if (!isDestroyed() && !isFinishing() && !isChangingConfigurations()) {
                // The pop is queued before this add, so after both run the stack holds only the
                // new tab, and one back press returns to home.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); // clear the whole back stack
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.content, fragment, title);
                // This single entry is what replaceFragment and onBackPressed count to tell a tab
                // from home.
                transaction.addToBackStack(null);
                transaction.commit();
                titleBar.setText(title);
                titleImage.setVisibility(View.GONE);
                titleBar.setVisibility(View.VISIBLE);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }


    /**
     * Runs only when both campaign flags are on; any JSON error, a missing url or redirect key, or
     * a missing dialog view leaves the dialog untouched.
     */
    private void showAdDialog() {

        if (CampaignModel.isFetchAds() && CampaignModel.isTARGET()) {

            String url;
            String redirectUrl;
            try {

                // The campaign data is a JSON array of objects with url and redirect strings; an
                // empty array returns early.
                JSONArray dataArray = new JSONArray(CampaignModel.getDIALOG());
                if (dataArray.length() <= 0) {
                    return;
                }

                // Picks one entry at random; with three entries nextInt(3) yields 0, 1 or 2.
                int rand = new Random().nextInt(dataArray.length());
                JSONObject mJsonObject = dataArray.getJSONObject(rand);
                url = mJsonObject.getString("url");
                redirectUrl = mJsonObject.getString("redirect");

                // These checks sit inside the try so the method returns before any image request
                // if the layout lacks the dialog views.
                if (parentDialog==null || dialogImage==null) return;
                if (dialogCloseButton==null) return;

            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                return;
            }


            try {
                RequestBuilder<Drawable> fullRequest = Glide.with(MainActivity.this)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.DATA);

                // The overlay becomes visible only in the ready callback, so a slow or failed
                // download never shows an empty dialog.
                fullRequest.addListener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        parentDialog.setVisibility(FrameLayout.VISIBLE);
                        // Returning false lets Glide still place the drawable into dialogImage.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        parentDialog.setVisibility(FrameLayout.GONE);
                        return false;
                    }
                }).into(dialogImage);

                // Tapping the image opens the redirect address with an ACTION_VIEW intent; if no
                // app handles it, or the parse or launch fails, a toast shows the error text.
                dialogImage.setOnClickListener(v -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(redirectUrl)));
                    } catch (Exception e1) {
                        Toast.makeText(MainActivity.this, "Error : " + e1.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

                dialogCloseButton.setOnClickListener(v -> parentDialog.setVisibility(FrameLayout.GONE));
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * When a tab is open, back selects the home cell instead of popping, so the click listener
     * runs replaceFragment and the highlight and title follow the change.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            try {
                MeowBottomNavigationCell selectedItem = bottomNav.getCellById(0);
                if (selectedItem != null) {
                    // The click is posted so it runs on a later pass of the message loop rather
                    // than inside this back event.
                    selectedItem.post(selectedItem::performClick);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Builds the toolbar and navigation cells, puts HomeFragment in the frame with no back stack
     * entry, wires the cell clicks, selects home and then tries to show the campaign dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        database = FirebaseDatabase.getInstance().getReference();
        contentFrame = findViewById(R.id.content);
        progressStatusView = findViewById(R.id.progressStatus);
        Toolbar myChildToolbar = findViewById(R.id.toolbar);
        titleImage = findViewById(R.id.titleImage);
        titleBar = findViewById(R.id.titleBar);

        parentDialog = findViewById(R.id.parentDialog);
        dialogImage = findViewById(R.id.dialogImage);
        dialogCloseButton = findViewById(R.id.closeBtn);

        setSupportActionBar(myChildToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(null);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        bottomNav = findViewById(R.id.bottomNav);

        bottomNav.add(new MeowBottomNavigation.Model(0, R.drawable.ic_home));
        // FLAG_SECURE stops screenshots of this window and blanks it in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // The channel tab exists only when the campaign target flag is set, so cell 1 may be
        // absent; getCellById can then return null, which the null checks below allow for.
        if (CampaignModel.isTARGET()) {
            bottomNav.add(new MeowBottomNavigation.Model(1, R.drawable.ic_channel));
        }
        bottomNav.add(new MeowBottomNavigation.Model(2, R.drawable.ic_score_board));
        bottomNav.add(new MeowBottomNavigation.Model(3, R.drawable.ic_social));

        bottomNav.setOnCreateContextMenuListener(MainActivity.this);
        HomeFragment firstFragment = new HomeFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The first home fragment is tagged with the app name, while later homes use the home
        // string, so the two tags differ.
        transaction.replace(R.id.content, firstFragment, getString(R.string.app_name));
        transaction.commitAllowingStateLoss();

        // Each cell id maps to one fragment: 0 goes home through replaceFragment, the others add a
        // tab; the lambda returns null because the library's listener expects a return value.
        bottomNav.setOnClickMenuListener(model -> {
            switch (model.getId()) {
                case 0:
                    replaceFragment(new HomeFragment(), getString(R.string.home));
                    break;
                case 1:
                    addFragment(new LiveStreamFragment(), getString(R.string.channel));
                    break;
                case 2:
                    addFragment(new LiveScoreFragment(), getString(R.string.live_score));
                    break;
                case 3:
                    addFragment(new PostFeedFragment(), getString(R.string.communication));
                    break;
                case 4:
                    addFragment(new ChatFragment(), getString(R.string.live_chat));
                    break;
            }

            // Recolours the chosen cell and runs the reveal from it; errors here are logged so a
            // failed animation does not stop navigation.
            try {
                if (!isDestroyed() && !isFinishing() && !isChangingConfigurations()) {
                    MeowBottomNavigationCell selectedItem = bottomNav.getCellById(model.getId());
                    if (selectedItem == null) return null;
                    // Background circle animation
                    selectedItem.setCircleColor(getResources().getColor(R.color.colorAccent));
                    revealFrom(selectedItem);
                }
            }catch (Exception e){
                Crashlytics.logException(e);
            }

            return null;
        });
        // for initial update

        try {
            // Selects home at start so the bar highlights cell 0 and runs its click handling.
            MeowBottomNavigationCell selectedItem = bottomNav.getCellById(0);
            if (selectedItem!=null) {
                selectedItem.post(selectedItem::performClick);
            }
        }catch (Exception e){
            e.printStackTrace();
            Crashlytics.logException(e);
        }


        // Called last, after the dialog views were found, so the null checks in showAdDialog pass
        // when the layout has them.
        showAdDialog();
    }


    /**
     * Attached to the navigation bar; item 0 creates a post and item 1 signs in or out, and both
     * route to onMenuItemClick.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A user counts as signed in only with a non-empty email, so a user without one sees the
        // sign in label.
        String subHeader = getString(FirebaseAuth.getInstance().getCurrentUser() != null
                && FirebaseAuth.getInstance().getCurrentUser().getEmail()!=null
                && !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty() ? R.string.sign_out : R.string.sign_in);
        menu.add(0, 0, 0, getString(R.string.createPost)).setOnMenuItemClickListener(this);
        menu.add(0, 1, 1, subHeader).setOnMenuItemClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Unregisters from EventBus here rather than in onStop, so events still reach a stopped
     * screen; the user's presence flag is set to false before cleanup.
     */
    @Override
    protected void onDestroy() {

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // mark the user offline
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            // Writes false to users/uid/presence, using the same resource names the auth listener
            // writes under.
            database
                    .child(getResources().getString(R.string.users))
                    .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                    .child(getResources().getString(R.string.presence))
                    .setValue(false);
        }
        CleanupUtils.cleanUp();
        super.onDestroy();
    }


    /**
     * Status 0 shows a grey publishing banner that stays until a later status; 1 and 2 show a
     * success or failure banner that hides after 1000 ms; 3 and 4 slide the bar 500 px down or
     * back to 0; other values do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateMainActivityView status) {

        switch (status.status) {
            case 0: // loading
                progressStatusView.setText("Publishing...");
                progressStatusView.setTextColor(Color.BLACK);
                progressStatusView.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
                progressStatusView.setVisibility(View.VISIBLE);
                break;

            case 1: //success
                progressStatusView.setText("Publishing Success!");
                progressStatusView.setTextColor(Color.WHITE);
                progressStatusView.setBackgroundColor(getResources().getColor(R.color.positive_green));
                progressStatusView.setVisibility(View.VISIBLE);
                // The Handler is built on the main thread (ThreadMode.MAIN), so the delayed hide
                // runs there.
                new Handler().postDelayed(() -> progressStatusView.setVisibility(View.GONE), 1000);
                break;
            case 2:// failure
                progressStatusView.setText("Publishing Failed!");
                progressStatusView.setTextColor(Color.WHITE);
                progressStatusView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                progressStatusView.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> progressStatusView.setVisibility(View.GONE), 1000);
                break;
            case 3: // hide
                // Moves the bar down 500 px; replaceFragment also resets it to 0.
                bottomNav.animate().translationY(500);
                break;
            case 4:// unhide
                bottomNav.animate().translationY(0);
                break;
        }


    }


    /**
     * Handles both context menu items with the same non-empty email test as onCreateContextMenu,
     * so the label the user saw matches what runs.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                // Opens the post editor with the action post and the user's uid; otherwise a toast
                // asks the user to sign in.
                if (FirebaseAuth.getInstance().getCurrentUser()!=null && FirebaseAuth.getInstance().getCurrentUser().getEmail() != null &&
                        !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {
                    startActivity(new Intent(MainActivity.this, CreatePostActivity.class).setAction("post").putExtra("user_id", FirebaseAuth.getInstance().getCurrentUser().getUid()));
                } else {
                    Toast.makeText(MainActivity.this, "Sorry, you need to sign in first.", Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                if (FirebaseAuth.getInstance().getCurrentUser() != null &&
                        FirebaseAuth.getInstance().getCurrentUser().getEmail() != null &&
                        !FirebaseAuth.getInstance().getCurrentUser().getEmail().isEmpty()) {

                    // Presence is cleared before signOut because the uid for the path is read from
                    // the current user, which is null afterwards.
                    database
                            .child(getResources().getString(R.string.users))
                            .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                            .child(getResources().getString(R.string.presence))
                            .setValue(false);
                    FirebaseAuth.getInstance().signOut();
                    EventBus.getDefault().post(new SessionUpdateStatus(false));
                    Toast.makeText(MainActivity.this, "Signed out!", Toast.LENGTH_SHORT).show();

                } else {
                    startActivity(new Intent(MainActivity.this, Profile.class));
                }
                break;
        }
        // Returning false does not mark the click as consumed.
        return false;
    }

    /**
     * Checking user approved the storage permission or not
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is the only one handled; success needs exactly one result and it must be
        // granted.
        if (requestCode == 0) {
            // Checking length of array
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(MainActivity.this, "Successful! You can now save images.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(MainActivity.this, "Failed!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the stopped flag only on resume, so between onStart and onResume after a stop the
     * fragment helpers still hold back.
     */
    @Override
    protected void onResume() {

        super.onResume();
        stopped = false;
    }

    /**
     * Registers for events and creates a new auth listener on each start; the guard avoids a
     * second registration because onStop does not unregister.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // When a user is signed in, writes presence true and the current time in milliseconds;
        // setValue replaces everything under users/uid with just these two children.
        authStateListener = firebaseAuth -> {
            // if user is signed in, mark the user as present
            if (firebaseAuth.getCurrentUser() != null) {

                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put(getResources().getString(R.string.presence), true);
                dataMap.put(getResources().getString(R.string.time), new Date().getTime());

                // Built from the listener's own FirebaseAuth argument, so the uid matches the auth
                // state that fired the callback.
                database
                        .child(getResources().getString(R.string.users))
                        .child(firebaseAuth.getCurrentUser().getUid())
                        .setValue(dataMap);
                PresenceManager.setOfflineOnDisconnect(getResources().getString(R.string.users), getResources().getString(R.string.presence));

            }
        };
        FirebaseAuth.getInstance().addAuthStateListener(authStateListener);
    }


    /**
     * Returns true for every item, including ones not matched here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // Sends a back key down and up, which reaches onBackPressed, so the up arrow on a tab
            // goes home the same way the back button does.
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        if (item.getItemId() == R.id.custom_action_home) {
            // Opens the sign-in and post menu anchored on the bar's first child, relying on the
            // context menu listener set on bottomNav.
            bottomNav.showContextMenuForChild(bottomNav.getChildAt(0));
        }

        if (item.getItemId() == R.id.user_icon) {
            startActivity(new Intent(MainActivity.this, Profile.class));
        }
        return true;
    }


    /**
     * Lets other screens select a tab by cell id; the click is posted so the bar's own listener
     * does the navigation, and an id with no cell is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TabMovePosition movePosition) {

        if (!isDestroyed() && !isFinishing() && !isChangingConfigurations()) {
            try {
                MeowBottomNavigationCell selectedItem = bottomNav.getCellById(movePosition.tabPosition);
                if (selectedItem == null) return;
                selectedItem.post(selectedItem::performClick);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Sets the stopped flag and removes the listener created in the matching onStart.
     */
    @Override
    protected void onStop() {

        super.onStop();
        stopped = true;
        FirebaseAuth.getInstance().removeAuthStateListener(authStateListener);
    }

}
