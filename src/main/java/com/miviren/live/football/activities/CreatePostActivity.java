/*
 * A form for writing or editing a post or comment, with an optional cropped 4:3 image, that hands
 * the result to UploadTask as a service. The Intent action picks the action bar title and the
 * Firestore path: the posts collection, one post, a post's comments collection or one comment. The
 * "p_up" and "c_up" actions also open the image picker at once. Submit requires non-blank text; it
 * then starts the service, posts UpdateMainActivityView(0) on the default EventBus and leaves.
 */
package com.miviren.live.football.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.miviren.live.football.R;
import com.miviren.live.football.models.UpdateMainActivityView;
import com.miviren.live.football.utils.UploadTask;
import com.miviren.live.football.utils.GlideHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;

public class CreatePostActivity extends AppCompatActivity {

    private AppCompatButton submitButton;
    private AppCompatImageButton addImageButton;
    private AppCompatImageView postImageView;
    private CircleImageView removeImageButton;
    private TextInputEditText descriptionEditText;
    private TextInputLayout descriptionLayout;
    /**
     * Set from the "uri" extra or from the cropper result, and null when no image is attached.
     */
    private Uri attachmentUri;
    private String userId;
    /**
     * Stays null when the action is missing or matches none of the actions checked below.
     */
    private String postPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);

        // Load the information passed on from previous Activity
        userId = getIntent().getStringExtra("user_id");

        // Get references to the views
        submitButton = findViewById(R.id.submitPost);
        addImageButton = findViewById(R.id.addImage);
        postImageView = findViewById(R.id.postImage);
        removeImageButton = findViewById(R.id.removeImage);
        descriptionEditText = findViewById(R.id.descriptionPost);
        descriptionLayout = findViewById(R.id.postDescription);

        // Enable the up button
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        // Choose an image from the Device to post
        addImageButton.setOnClickListener(v -> {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                } else startImageCrop();
            } else startImageCrop();
        });

        // Set the title and target path for the requested action
        if(getIntent().getAction() != null && getSupportActionBar() != null) {
            // performClick only works because the image button's listener is registered above.
            // That handler may ask for permission first, and the title and path below are set
            // either way.
            if (getIntent().getAction().equals("p_up")) addImageButton.performClick();
            if (getIntent().getAction().equals("c_up")) addImageButton.performClick();
            // "post" and "p_up" set the collection path. The else-if chain below then sets the
            // path for the update and comment actions, and leaves it unchanged for these two.
            if (getIntent().getAction().equals("post") || getIntent().getAction().equals("p_up")) {
                getSupportActionBar().setTitle("Write your new post");
                postPath = getString(R.string.posts);
            }
            if(getIntent().getAction().equals("update_p")) {
                getSupportActionBar().setTitle("Update your post");
                // The path of one post document, the posts string plus the itemId extra, rather
                // than a collection.
                postPath = getString(R.string.posts) + "/" + getIntent().getStringExtra(getString(R.string.itemId));
            } else if(getIntent().getAction().equals("comment") || getIntent().getAction().equals("c_up")) {
                getSupportActionBar().setTitle("Write your new comment");
                // The path of the comments collection under the post given by the itemId extra.
                postPath = getString(R.string.posts) + "/" + getIntent().getStringExtra(getString(R.string.itemId)) + "/" + getString(R.string.comments);
            } else if(getIntent().getAction().equals("update_c")) {
                getSupportActionBar().setTitle("Update your comment");
                // The path of one comment document, with the itemId and commentId extras in the
                // post and comment positions.
                postPath = getString(R.string.posts) + "/" + getIntent().getStringExtra(getString(R.string.itemId)) + "/" + getString(R.string.comments) + "/" + getIntent().getStringExtra(getString(R.string.commentId));
            }
            // Prefills the text, for example the current description of an item being updated. It
            // is applied only when an action and an action bar exist.
            if(getIntent().getStringExtra("desc") != null) descriptionEditText.setText(getIntent().getStringExtra("desc"));
        }

        // Check if the user has sent the Intent with a picture attached
        if(getIntent().getStringExtra("uri") != null) {
            // The same string is shown through Glide and parsed as the attachment, so submitting
            // uploads that image unless it is removed.
            GlideHelper.getGlideRequestManager(this).load(getIntent().getStringExtra("uri")).diskCacheStrategy(DiskCacheStrategy.DATA).into(postImageView);
            attachmentUri = Uri.parse(getIntent().getStringExtra("uri"));
            removeImageButton.setVisibility(View.VISIBLE);
        }

        submitButton.setOnClickListener(v -> {
            descriptionEditText.clearFocus();
            descriptionLayout.setError(null);
            boolean go = true;
            // Blank or whitespace-only text stops the submit with an error, focus and a shake.
            // Unlike the comments screen, an image alone is not enough.
            if (descriptionEditText.getText() != null && descriptionEditText.getText().toString().trim().isEmpty()) {
                descriptionEditText.requestFocus();
                descriptionLayout.setError("This field is required.");
                go = false;
                animateShake(descriptionLayout);
            }
            if (go) {
                // Disabled so a second tap cannot start another upload before the screen closes.
                submitButton.setEnabled(false);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, UploadTask.class)
                            .putExtra("is_update", "update_p".equals(getIntent().getAction()) || "update_c".equals(getIntent().getAction()))
                            .putExtra("user_id", userId)
                            .putExtra("path", postPath)
                            .putExtra("attachment", attachmentUri)
                            .putExtra("time_posted", new Date())
                            .putExtra("description", descriptionEditText.getText().toString()));
                } else {
                    startService(new Intent(this, UploadTask.class)
                            .putExtra("is_update", "update_p".equals(getIntent().getAction()) || "update_c".equals(getIntent().getAction()))
                            .putExtra("user_id", userId)
                            .putExtra("path", postPath)
                            .putExtra("attachment", attachmentUri)
                            .putExtra("time_posted", new Date())
                            .putExtra("description", descriptionEditText.getText().toString()));
                }
                // Posted and followed by leaving right away, without waiting for the upload to
                // finish.
                EventBus.getDefault().post(new UpdateMainActivityView(0));
                onBackPressed();
            }
        });

        removeImageButton.setOnClickListener(v -> {
            // Clearing through Glide cancels any pending load from the "uri" extra, so it cannot
            // set the image back after removal. INVISIBLE keeps the button's layout space.
            GlideHelper.getGlideRequestManager(this).clear(postImageView);
            removeImageButton.setVisibility(View.INVISIBLE);
            postImageView.setImageURI(null);
            attachmentUri = null;
        });
    }

    /**
     * Same crop setup as the comments screen: guidelines on and a fixed 4:3 ratio, with the result
     * returned to onActivityResult.
     */
    private void startImageCrop() {
        CropImage.ActivityBuilder activityBuilder = CropImage.activity();
        activityBuilder.setActivityTitle("Crop it!");
        activityBuilder.setActivityMenuIconColor(getResources().getColor(android.R.color.white));
        activityBuilder.setGuidelines(CropImageView.Guidelines.ON);
        activityBuilder.setAspectRatio(4, 3);
        activityBuilder.start(this);
    }

    /**
     * Wobbles the view for 700 ms to draw attention to the field error.
     */
    private void animateShake(View view) {
        YoYo.with(Techniques.Wobble)
                .duration(700)
                .playOn(view);
    }

    /**
     * Long snackbar whose Settings action opens this app's details screen through the given
     * context, in a new task.
     */
    private void showPermissionDeniedSnackbar(final Context context, View v) {
        Snackbar snackbar = Snackbar.make(v, "Permission denied.", Snackbar.LENGTH_LONG);
        snackbar.setAction("Settings", v1 -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", "com.miviren.live.football", null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
        snackbar.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 is the storage request from the add-image button. An empty grantResults counts as
        // denied.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(CreatePostActivity.this, "Permission granted.", Toast.LENGTH_LONG).show();
                startImageCrop();
            } else showPermissionDeniedSnackbar(CreatePostActivity.this, addImageButton);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OK stores the cropped Uri as the attachment, shows it and reveals the remove button. An
        // error shows its message; a cancel leaves the current attachment in place.
        if (requestCode == com.theartofdev.edmodo.cropper.CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                attachmentUri = result.getUri();
                postImageView.setImageURI(attachmentUri);
                removeImageButton.setVisibility(View.VISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Snackbar.make(addImageButton, "Error: " + result.getError().getMessage(), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts like back, and true is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

}
