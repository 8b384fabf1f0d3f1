/*
 * Application class that installs MultiDex before anything else runs and stores itself in a static
 * field when it is created. It also starts the Mobile Ads SDK and PRDownloader, and hands out one
 * Volley RequestQueue that is built the first time it is asked for. getAppInstance and
 * Companion.getInstance both return that stored instance, so they give null until onCreate has
 * run. addToRequestQueue tags each request and then adds it to the shared queue.
 */
package com.ixtebex.spanishforkid;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.downloader.PRDownloader;
import com.google.android.gms.ads.MobileAds;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class App extends Application {
    public static final Companion Companion = new Companion(null);

    private static App instance;

    private RequestQueue requestQueue;
    private static final String TAG = App.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context base) {
        Intrinsics.checkNotNullParameter(base, "base");
        super.attachBaseContext(base);
        // The platform calls attachBaseContext before onCreate, so the secondary dex files are
        // loaded before any other app class needs them.
        MultiDex.install(this);
    }

    public static final App getAppInstance() {
        return instance;
    }

    /**
     * The first call builds the queue from the application context, and later calls reuse it; the
     * check is not synchronized.
     */
    private final RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public final <T> void addToRequestQueue(Request<T> req, String tag) {
        Intrinsics.checkNotNullParameter(req, "req");
        Intrinsics.checkNotNullParameter(tag, "tag");
        // An empty tag falls back to the simple class name "App", so every queued request carries
        // a non-empty tag that Volley's cancelAll(tag) can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        RequestQueue requestQueue = getRequestQueue();
        if (requestQueue != null) {
            requestQueue.add(req);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the SDK initializers run; until this line, both accessors return null.
        instance = this;
        MobileAds.initialize(this);
        PRDownloader.initialize(getApplicationContext());
    }

    public static final class Companion {
        private Companion() {
        }

        public final synchronized App getInstance() {
            return App.getAppInstance();
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
