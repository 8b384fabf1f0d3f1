package com.ixtebex.spanishforkid;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import o1.m_2;
import o1.n_2;

import p1.o_2;

import r2.g_2;

import y5.DefaultConstructorMarker;
import y5.Intrinsics;

public final class App extends Application {
    public static final Companion Companion = new Companion(null);

    /**
     * Set in onCreate, so getAppInstance returns null before that, including during
     * attachBaseContext.
     */
    private static App instance;

    private n_2 requestQueue;
    private static final String TAG = App.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context base) {
        Intrinsics.f(base, "base");
        super.attachBaseContext(base);
        u0.a_2.l(this);
    }

    public static final App getAppInstance() {
        return instance;
    }

    /**
     * Created on first use from the application context, then reused.
     */
    private final n_2 getRequestQueue() {
        if (requestQueue == null) {
            Context applicationContext = getApplicationContext();
            requestQueue = o_2.a(applicationContext);
        }
        return requestQueue;
    }

    public final <T> void addToRequestQueue(m_2<T> req, String tag) {
        Intrinsics.f(req, "req");
        Intrinsics.f(tag, "tag");
        // An empty tag is replaced by the class's simple name, "App".
        req.O(TextUtils.isEmpty(tag) ? TAG : tag);
        n_2 requestQueue = getRequestQueue();
        if (requestQueue != null) {
            requestQueue.a(req);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other startup calls so that they can already reach getAppInstance.
        instance = this;
        e3.m_2.a(this);
        g_2.d(getApplicationContext());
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
