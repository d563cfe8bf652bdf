// Stand-in for the Firebase Analytics service, which no registry here serves: getInstance(Context) only.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    public static FirebaseAnalytics getInstance(Context context) {
        // Each call builds a new object here, while the real getInstance returns one shared
        // instance for the app.
        return new FirebaseAnalytics();
    }
}
