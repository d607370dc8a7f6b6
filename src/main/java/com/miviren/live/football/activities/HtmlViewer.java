/*
 * Shows an HTML string passed in the intent extra "EXTRA_TABLE_HTML" in a web view, with an up
 * arrow that goes back.
 */
package com.miviren.live.football.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.miviren.live.football.R;

public class HtmlViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_viewer);
        // The activity finishes at once when the intent has no extras or the theme gives no
        // support action bar.
        if (getIntent().getExtras() == null || getSupportActionBar() == null) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        }

        String data = getIntent().getExtras().getString("EXTRA_TABLE_HTML");
        WebView webView = findViewById(R.id.webView);
        // With a null base URL, relative links in the HTML have nothing to resolve against.
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        // Every menu item is reported as handled; only home acts, by going back.
        return true;
    }
}
