/*
 * Runs the app end to end under Robolectric for a fixed window. It boots MainActivity through a
 * launcher intent, then builds NotificationService from the start intent the activity recorded. It
 * polls the shadow notification manager every 200 ms for WATCH_MILLIS, printing each notification
 * once. It then fires the newest notification that has a content intent and delivers the resulting
 * activity intent back to the same activity controller. Finally it prints what the WebView holds
 * afterwards and destroys the service.
 */
package com.lanvero.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host runner behind start.sh, not a test: Robolectric is the app's host here, and its runner is
 * the way into it. It does only what Android itself would: it launches MainActivity from the
 * launcher, starts the service that MainActivity asked for, prints each notification as it is
 * posted, taps the newest offer notification, prints what the WebView loaded or was handed, and
 * destroys the service.
 */
@RunWith(RobolectricTestRunner.class)
public class LanveRoHost {
    /**
     * Length of the polling window in milliseconds, measured against wall-clock time, so anything
     * posted after it runs out is never printed or tapped.
     */
    private static final long WATCH_MILLIS = 20000;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        // Assumes the WebView is the first child of the content frame's first child; any other
        // view nesting in MainActivity makes this cast fail.
        ShadowWebView web = shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        System.out.println("MainActivity loaded " + web.getLastLoadedUrl());

        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Identity-keyed set, so a notification counts as seen by object reference;
        // getAllNotifications returns the whole list on every poll, and this keeps each one
        // printed only once.
        Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        Notification newestOffer = null;
        for (long end = System.currentTimeMillis() + WATCH_MILLIS; System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Notification n : notifications.getAllNotifications()) {
                if (!shown.add(n)) continue;
                // Notifications without a content intent print "-" in place of an offer id.
                String offerId = n.contentIntent == null ? "-"
                        : shadowOf(n.contentIntent).getSavedIntent().getStringExtra("offerId");
                System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " | "
                        + n.extras.getString(Notification.EXTRA_TEXT) + " | offer " + offerId);
                // Because the test is >=, a later-seen notification with the same when timestamp
                // replaces the earlier one, so ties go to the last one seen.
                if (n.contentIntent != null && (newestOffer == null || n.when >= newestOffer.when)) newestOffer = n;
            }
        }

        if (newestOffer != null) {
            // Drops activity starts left over from setup so that getNextStartedActivity below
            // returns the intent started by the tap.
            shadowOf(app).clearNextStartedActivities();
            newestOffer.contentIntent.send();
            // MainActivity is singleTop and on top, so the tap reaches it through onNewIntent.
            activity.newIntent(shadowOf(app).getNextStartedActivity());
            System.out.println("Tapped: " + newestOffer.extras.getString(Notification.EXTRA_TITLE));
            System.out.println("WebView loaded " + web.getLastLoadedUrl());
            System.out.println("WebView was handed " + web.getLastEvaluatedJavascript());
        }
        service.destroy();
        System.out.println("NotificationService destroyed");
    }
}
