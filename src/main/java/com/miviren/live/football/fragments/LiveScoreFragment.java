/*
 * Shows the live score page from the campaign's url in a WebView inside a pull-to-refresh layout.
 * After each page finishes, the campaign's script is run in it. Navigation to any other url is
 * blocked, and pulling down reloads the page. The refresh spinner clears when a page starts
 * loading or fails, and an error text appears on failure; pull-to-refresh works only while the
 * WebView is at its top.
 */
package com.miviren.live.football.fragments;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miviren.live.football.R;
import com.miviren.live.football.models.CampaignModel;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class LiveScoreFragment extends Fragment {

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Kept so onDestroyView can remove the same listener again.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_score, container, false);
        final WebView webView = view.findViewById(R.id.webView);
        swipeRefresh = view.findViewById(R.id.swiper);
        final AppCompatTextView logText = view.findViewById(R.id.logTxt);
        // A pull always reloads the campaign's live score url, not whatever page is shown.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(true);
            webView.loadUrl(CampaignModel.getLiveScore());
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // Starts the page at 200 percent zoom.
        webView.setInitialScale(200);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished page load; the script's return value is ignored.
                view.evaluateJavascript(CampaignModel.getJSCRIPT(), value -> {

                });
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The spinner and error text are cleared when loading starts, not when it
                // finishes.
                swipeRefresh.setRefreshing(false);
                logText.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the page itself failing shows the error, not one of its images or scripts.
                if (request.isForMainFrame()) {
                    swipeRefresh.setRefreshing(false);
                    logText.setVisibility(View.VISIBLE);
                }
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true for every url cancels the WebView's own navigation; only the live
                // score url is loaded again, so links elsewhere do nothing.
                if (request.getUrl().toString().equals(CampaignModel.getLiveScore())) {
                    view.loadUrl(request.getUrl().toString());
                }
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older-API form of the check above, with the same rule.
                if (url.equals(CampaignModel.getLiveScore())) {
                    view.loadUrl(url);
                }
                return true;
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Older-API form of the error callback; it shows the error text with no frame
                // check.
                super.onReceivedError(view, errorCode, description, failingUrl);
                swipeRefresh.setRefreshing(false);
                logText.setVisibility(View.VISIBLE);
            }
        });
        swipeRefresh.setRefreshing(true);
        webView.loadUrl(CampaignModel.getLiveScore());
        final ViewTreeObserver viewTreeObserver = swipeRefresh.getViewTreeObserver();
        // Swipe refresh is allowed only while the page is scrolled to its top, so scrolling back
        // up inside the page is not taken as a pull.
        scrollListener = () -> swipeRefresh.setEnabled(webView.getScrollY() == 0);
        viewTreeObserver.addOnScrollChangedListener(scrollListener);
        return view;
    }


    @Override
    public void onDestroyView() {
        if (scrollListener != null) {
            // The listener moved into the window's observer when swipeRefresh was attached; that
            // one is still reachable.
            requireActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return; // exit as quickly as possible
        }
        //Listen to the back button press
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        // Only the release of the back key is consumed; the press and any other key return false
        // and pass on.
        getView().setOnKeyListener((v, i, keyEvent) -> {
            //checking if i key maps to back key
            if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                if ((i == KeyEvent.KEYCODE_BACK) && getActivity() != null) {
                    getActivity().onBackPressed();
                    return true;
                }
            }
            return false;
        });
    }
}
