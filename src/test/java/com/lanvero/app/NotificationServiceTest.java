/*
 * Runs NotificationService against a local HTTPS event stream and checks what it posts. It stores
 * a user email, starts the service and waits until the first connection attempt fails. It then
 * launches StreamServer as a child JVM fed from stream-events.txt and waits for the second offer's
 * notification. Afterwards it checks the channels, the foreground monitor notification, each
 * offer's title, text and icon, the saved pending offer JSON, and the extras and encoded url of
 * the intent a tap would send to MainActivity.
 */
package com.lanvero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    /**
     * The path is relative to the working directory, so the test must run from the project root;
     * the line at index 3 is the one expected as the pending offer JSON.
     */
    private static final String EVENTS = "src/test/resources/stream-events.txt";

    /**
     * Polls every 100 ms and fails once 30 s pass with the condition still false; the condition is
     * checked first, so one that is already true returns at once.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    @Test
    public void streamedOffersBecomeNotifications() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service reads this email, and it must appear as the email query parameter in the
        // request line checked below.
        app.getSharedPreferences("lanvero_prefs", 0).edit().putString("user_email", "ana@mail.com").apply();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
                new Intent(app, NotificationService.class)).create().startCommand(0, 1);
        assertEquals(2, notifications.getNotificationChannels().size());
        assertEquals("LanveRo Monitor", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        // No server yet: the connection fails, and the service tries again 3 s later.
        await(() -> ShadowLog.getLogsForTag("LanveRoService").stream()
                .anyMatch(log -> log.msg.startsWith("Conexão perdida")));

        // Starts StreamServer with this JVM's own java launcher in single-file source mode; stderr
        // is merged into stdout so the readiness line and the request log arrive on one reader.
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StreamServer.java", EVENTS, "target/stub.p12").redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
            // The loop starts from an empty string, which is not "listening", so it reads at least
            // one line; a null line means the process ended before it was ready, and the test
            // fails.
            for (String line = ""; !line.startsWith("listening"); line = log.readLine()) assertNotNull(line);
            // Notification ids are Math.abs of the offer id's String hashCode, so offer 502 is
            // found by that value here and below.
            await(() -> notifications.getNotification(Math.abs("502".hashCode())) != null);
            // The request line is read only after the notification appears, and it shows the
            // stored email was sent as the query.
            assertEquals("GET /api/notifications/stream query: email=ana@mail.com", log.readLine());
        } finally {
            // Destroying the process in finally keeps a failed assertion from leaving the server
            // bound to port 443 for later runs.
            stub.destroy();
        }
        assertEquals(3, notifications.size()); // the monitor and the two offers; the ping and bad line post nothing
        service.destroy();

        Notification server = notifications.getNotification(Math.abs("501".hashCode()));
        assertEquals("Loja Centro • Caixa", server.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Turno extra hoje às 18h", server.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(server.getLargeIcon());

        Notification composed = notifications.getNotification(Math.abs("502".hashCode()));
        assertEquals("Mercado Sol • Repositor", composed.extras.getString(Notification.EXTRA_TITLE));
        // Title is store and role joined by " • ", and text is value and schedule joined by " | ";
        // the text drops the emoji that the schedule extra keeps.
        assertEquals("R$ 120 | 08h-14h", composed.extras.getString(Notification.EXTRA_TEXT));

        List<String> events = Files.readAllLines(Path.of(EVENTS), StandardCharsets.UTF_8);
        // The raw event line of the last offer processed is what ends up stored as
        // pending_offer_json.
        assertEquals(events.get(3), app.getSharedPreferences("lanvero_prefs", 0).getString("pending_offer_json", null));

        Intent tap = shadowOf(composed.contentIntent).getSavedIntent();
        Bundle extras = tap.getExtras();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("502", extras.getString("offerId"));
        assertEquals("Mercado Sol", extras.getString("store"));
        assertEquals("Repositor", extras.getString("role"));
        assertEquals("R$ 120", extras.getString("value"));
        assertEquals("08h-14h 🚀", extras.getString("schedule"));
        assertEquals(events.get(3), extras.getString("offerJson"));
        // Each field is percent-encoded as UTF-8 with spaces as %20: "R$ 120" becomes R%24%20120,
        // and the emoji becomes four escaped bytes.
        String url = "/?offer=502&s=Mercado%20Sol&r=Repositor&v=R%24%20120&t=08h-14h%20%F0%9F%9A%80";
        assertEquals(url, extras.getString("url"));
    }
}
