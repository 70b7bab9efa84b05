// Stand-in for the Localytics analytics SDK (not served by any registry):
// a session that counts tagged events locally; nothing is sent anywhere.
package com.localytics.android;

import android.content.Context;

import java.util.Map;

public class LocalyticsSession {

    /** Whether open() was called and close() not yet. */
    public boolean opened;
    /** Events tagged in this session object. */
    public int eventCount;

    public LocalyticsSession(Context context) {
    }

    public LocalyticsSession(Context context, String appKey) {
    }

    public void open() {
        opened = true;
    }

    public void close() {
        opened = false;
    }

    /**
     * This only counts: the event name is dropped, whereas the Localytics SDK stores each event
     * for upload.
     */
    public void tagEvent(String event) {
        eventCount++;
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        eventCount++;
    }

    /** No server: events stay local. */
    public void upload() {
    }
}
