/*
 * Stand-in for the Flurry analytics SDK: records sessions and each logged event with its
 * parameters in memory (getEvents), and logs them; nothing leaves the device.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {

    /** One recorded event: its name and a copy of its parameters. */
    public static class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private static String apiKey;
    private static int openSessions;
    private static FlurryAgentListener listener;

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Event e = new Event(eventId, parameters);
        events.add(e);
        Log.i("FlurryAgent", "event " + e);
    }

    public static void onStartSession(Context context, String key) {
        if (key != null) apiKey = key;
        openSessions++;
        if (listener != null) listener.onSessionStarted();
    }

    public static void onEndSession(Context context) {
        if (openSessions > 0) openSessions--;
    }

    /** The events recorded so far, oldest first. */
    public static List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<Event>(events);
        }
    }

    public static void clearEvents() {
        events.clear();
    }

    public static class Builder {
        private FlurryAgentListener builderListener;

        public Builder withListener(FlurryAgentListener l) {
            builderListener = l;
            return this;
        }

        /**
         * In this stub this option, like the two after it, ignores its argument and only returns
         * the builder, whereas Flurry's builder applies the setting.
         */
        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public void build(Context context, String key) {
            apiKey = key;
            listener = builderListener;
            if (listener != null) listener.onSessionStarted();
        }
    }
}
