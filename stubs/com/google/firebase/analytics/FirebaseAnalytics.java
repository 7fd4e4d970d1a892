// Stand-in for Firebase Analytics: events are recorded in memory, in order (test hook: FirebaseAnalytics.events).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    /** Names of the logged events. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) { return INSTANCE; }

    public void logEvent(String name, Bundle params) { events.add(name); }
}
