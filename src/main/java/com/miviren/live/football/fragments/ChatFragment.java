/*
 * Hosts an embedded chat window that fills the fragment's layout. Once the view exists, it reads
 * the signed-in Firebase user's name and email and builds a configuration from them and a referrer
 * entry. It then sets the window up and registers itself to receive the window's events. A file
 * pick started by the window comes back through this fragment's activity result. Hiding the
 * window, or pressing back, leaves through the activity's back handling.
 */
package com.miviren.live.football.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.miviren.live.football.R;
import com.miviren.live.football.inappchat.ChatWindowConfiguration;
import com.miviren.live.football.inappchat.ChatWindowView;
import com.miviren.live.football.inappchat.author.ChatMessage;
import com.miviren.live.football.models.CampaignModel;

import java.util.HashMap;

/**
 * Serves as the chat window's event listener; it is registered with setUpListener in
 * onViewCreated.
 */
public class ChatFragment extends Fragment implements ChatWindowView.ChatWindowEventsListener {
    private ChatWindowView chatWindow;
    private String userName, userEmail;

    public ChatFragment() {
        // Required empty public constructor
    }

    @Override
    public void onStartFilePickerActivity(Intent filePickerIntent, int requestCode) {
        // The result comes back to onActivityResult below, which hands it to the chat window
        // together with the same request code.
        startActivityForResult(filePickerIntent, requestCode);
    }

    @Override
    public void onNewMessage(ChatMessage message, boolean windowVisible) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is passed on to the window whatever its request code; chatWindow is
        // assigned in onViewCreated, so this relies on the view having been created.
        chatWindow.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onChatWindowVisibilityChanged(boolean visible) {
        // Closing the chat window is treated as leaving the screen; nothing happens when the
        // fragment has no activity.
        if (!visible && getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_chat_service, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return; // exit as quickly as possible
        }
        //Listen to the back button press
        getView().setFocusableInTouchMode(true);
        // The view must be focusable and hold focus for its key listener to receive the back key.
        getView().requestFocus();
        getView().setOnKeyListener((v, i, keyEvent) -> {
            //checking if i key maps to back key
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                // Only the release of the back key is consumed; the press and any other key return
                // false and pass on.
                if ((i == KeyEvent.KEYCODE_BACK) && getActivity() != null) {
                    getActivity().onBackPressed();
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // The display name is used when present, else the phone number, so phone-only sign-ins
            // still get a visitor name; both can end up null.
            userName = FirebaseAuth.getInstance().getCurrentUser().getDisplayName();
            if (userEmail == null) {
                // The email is read only while still unset, so a value kept from an earlier view
                // creation stays.
                userEmail = FirebaseAuth.getInstance().getCurrentUser().getEmail();
            }
            if (userName == null) {
                userName = FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber();
            }
        }
        chatWindow = view.findViewById(R.id.embedded_chat_window);

        HashMap<String, String> visitorParams = new HashMap<>();
        visitorParams.put("referrer", getString(R.string.app_name) + " (Mobile App)");
        // now we put everything together in a Configuration object
        ChatWindowConfiguration config = new ChatWindowConfiguration(CampaignModel.getLiveChat(),
                "0",
                userName,
                userEmail,
                visitorParams);
        // The configuration is applied and the window shown before this fragment is registered as
        // listener and the window is initialized.
        chatWindow.setUpWindow(config);
        chatWindow.showChatWindow();
        chatWindow.setUpListener(this);
        chatWindow.initialize();

    }
}
