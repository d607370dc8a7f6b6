/*
 * Converts an HTML string into a styled Spanned and returns null when the input is null or empty.
 */
package com.miviren.live.football.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

public class HtmlTextHelper {
    public static Spanned fromHtmlText(String htmlStr) {
        Spanned spannedHtml = null;
        if (!TextUtils.isEmpty(htmlStr)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Parsing twice decodes escaped markup first, so "&lt;b&gt;Hi&lt;/b&gt;" becomes
                // the text "<b>Hi</b>", which the outer call then renders as bold "Hi"; tags that
                // are unescaped in the input are stripped by the first pass and lose their
                // styling.
                spannedHtml = Html.fromHtml(Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_LEGACY).toString(), Html.FROM_HTML_MODE_LEGACY);
            } else {
                spannedHtml = Html.fromHtml(Html.fromHtml(htmlStr).toString());
            }
        }

        return spannedHtml;
    }
}
