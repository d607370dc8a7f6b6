package com.miviren.live.football.testing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * What Android itself does before an app's first screen, and Robolectric leaves out: the manifest's
 * content providers (FirebaseInitProvider among them) are created. Also gives every test a fresh process
 * state, as a new app process has: Robolectric keeps static fields between tests.
 */
public final class Host {
    private static final String[] SINGLETONS = {
            "com.google.firebase.auth.FirebaseAuth", "com.google.firebase.firestore.FirebaseFirestore",
            "com.google.firebase.database.FirebaseDatabase", "com.google.firebase.storage.FirebaseStorage",
            "com.google.firebase.remoteconfig.FirebaseRemoteConfig", "com.firebase.ui.auth.AuthUI"};

    private Host() {}

    public static void start() throws Exception {
        for (String name : SINGLETONS) {
            setStatic(Class.forName(name), "instance", null);
        }
        setStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        setStatic(Class.forName("com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        // FileProvider keeps its roots, which lie in each test's own folders.
        setStatic(androidx.core.content.FileProvider.class, "sCache", new java.util.HashMap<>());
        com.google.firebase.FirebaseApp.clearInstancesForTest();
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            Class<?> cls = Class.forName(info.name);
            if (cls.getName().startsWith("com.google.firebase")) {
                Robolectric.setupContentProvider(cls.asSubclass(android.content.ContentProvider.class), info.authority);
            }
        }
    }

    /** Runs the main looper, letting other threads (HTTP, Glide) work, until the condition holds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 20 s");
            }
            Thread.sleep(20);
        }
    }

    static void setStatic(Class<?> cls, String field, Object value) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
