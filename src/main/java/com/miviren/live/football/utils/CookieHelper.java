/*
 * Holds a single process-wide java.net CookieManager that accepts every cookie and can be made the
 * default handler, and separately empties the WebView cookie store.
 */
package com.miviren.live.football.utils;

import android.os.Build;
import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class CookieHelper {
    /**
     * Created and set to ACCEPT_ALL when the class loads, so the policy is already in place before
     * installCookieManager can run.
     */
    private final static CookieManager cookieManager = new CookieManager();
    static {
        //Initializing cookie manager
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }


    /**
     * Installing the
     * cookie manager to default
     */
    public static void installCookieManager() {
        // The identity check makes repeated calls no-ops once this manager is the default, while
        // any other default handler set elsewhere gets replaced.
        if(CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
    }

    public static void clearWebCookies() {
        // clear all the web view cookies
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { //API >= 22
            Log.d("CookeUtil", "Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            // A null callback means no completion notice is delivered; flush then persists the
            // emptied store. Below API 22 nothing is cleared.
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
            android.webkit.CookieManager.getInstance().flush();
        }
    }
}
