package com.miviren.live.football.inappchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miviren.live.football.inappchat.author.ChatMessage;

import java.util.Map;

/**
 * The chat window: a WebView that loads the chat page for a ChatWindowConfiguration. The page
 * talks back through the "androidMobileWidget" JavaScript interface; new messages, file pickers
 * and visibility changes go to the listener.
 */
public class ChatWindowView extends FrameLayout {
    private static final String CHAT_URL = "https://secure.livechatinc.com/licence/";
    private static final int REQUEST_CODE_FILE_UPLOAD = 21354;

    public interface ChatWindowEventsListener {
        void onChatWindowVisibilityChanged(boolean visible);

        void onNewMessage(ChatMessage message, boolean windowVisible);

        void onStartFilePickerActivity(Intent intent, int requestCode);
    }

    private final WebView webView;
    private ChatWindowConfiguration config;
    private ChatWindowEventsListener listener;
    /**
     * The page's open file chooser. It is answered once, by handleActivityResult.
     */
    private ValueCallback<Uri[]> fileCallback;

    public ChatWindowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (listener == null) {
                    return false;
                }
                // A chooser left open is closed empty, so the page can open a new one.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                listener.onStartFilePickerActivity(intent, REQUEST_CODE_FILE_UPLOAD);
                return true;
            }
        });
        webView.addJavascriptInterface(new PageBridge(), "androidMobileWidget");
    }

    public void setUpWindow(ChatWindowConfiguration config) {
        this.config = config;
    }

    public void setUpListener(ChatWindowEventsListener listener) {
        this.listener = listener;
    }

    public void showChatWindow() {
        setWindowVisible(true);
    }

    /**
     * Loads the chat page of the configured licence and group, with the visitor's name, e-mail and
     * parameters in the query.
     */
    public void initialize() {
        Uri.Builder url = Uri.parse(CHAT_URL + config.licenceNumber + "/v2/open_chat.cgi").buildUpon()
                .appendQueryParameter("groupid", config.groupId)
                .appendQueryParameter("webview_widget", "1");
        if (config.visitorName != null) {
            url.appendQueryParameter("name", config.visitorName);
        }
        if (config.visitorEmail != null) {
            url.appendQueryParameter("email", config.visitorEmail);
        }
        if (config.customVariables != null && !config.customVariables.isEmpty()) {
            Uri.Builder params = new Uri.Builder();
            for (Map.Entry<String, String> entry : config.customVariables.entrySet()) {
                params.appendQueryParameter(entry.getKey(), entry.getValue());
            }
            url.appendQueryParameter("params", params.build().getEncodedQuery());
        }
        webView.loadUrl(url.build().toString());
    }

    /**
     * Hands the file picked for the page's chooser to it; a cancelled pick hands it nothing.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_UPLOAD || fileCallback == null) {
            return;
        }
        Uri[] picked = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            picked = new Uri[]{data.getData()};
        }
        fileCallback.onReceiveValue(picked);
        fileCallback = null;
    }

    private void setWindowVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
        if (listener != null) {
            listener.onChatWindowVisibilityChanged(visible);
        }
    }

    /**
     * Receives the page's messages as JSON with a "messageType": "newMessage" carries a message,
     * "hideChatWindow" closes the window. Calls arrive off the main thread, so they are posted.
     */
    private class PageBridge {
        @JavascriptInterface
        public void postMessage(String json) {
            JsonObject message = JsonParser.parseString(json).getAsJsonObject();
            String type = message.has("messageType") ? message.get("messageType").getAsString() : "";
            if ("newMessage".equals(type)) {
                ChatMessage chatMessage = new Gson().fromJson(message, ChatMessage.class);
                post(() -> {
                    if (listener != null) {
                        listener.onNewMessage(chatMessage, getVisibility() == VISIBLE);
                    }
                });
            } else if ("hideChatWindow".equals(type)) {
                post(() -> setWindowVisible(false));
            }
        }
    }
}
