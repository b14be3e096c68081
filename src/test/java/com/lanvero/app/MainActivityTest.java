/*
 * Checks MainActivity under Robolectric through its WebView's shadow. It covers the URL and
 * settings applied on launch, the service, permission and battery requests made during setup, and
 * how offer and url extras in launch or new intents choose between loading a URL and handing the
 * offer to the loaded page. It also covers the JavaScript bridge that stores the user in
 * lanvero_prefs, and the navigation, TLS-error and back-key handling. Each test builds a fresh
 * activity, and the helpers reach the WebView and preferences directly.
 */
package com.lanvero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same Application the activities run in, so preference writes and started-service records
     * made by the activity are visible here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Depends on the layout placing the WebView as the first child of the content frame's first
     * child, the same path the host runner uses.
     */
    private static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Reads the preference file the activity writes, in mode 0 (MODE_PRIVATE); an absent key gives
     * null.
     */
    private String prefs(String key) {
        return app.getSharedPreferences("lanvero_prefs", 0).getString(key, null);
    }

    @Test
    public void launchShowsPortalAndStartsMonitoring() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
        WebView webView = webView(activity);

        assertEquals(MainActivity.DEFAULT_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" LanveRoNativeAPK/1.0"));
        assertTrue(shadowOf(webView).getJavascriptInterface("LanveRoNative") instanceof MainActivity.LanveRoNativeBridge);

        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        // After the services and permissions, the next started activity must be the
        // battery-optimisation request, with the app's own package URI as its data.
        Intent battery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.lanvero.app", battery.getDataString());
    }

    @Test
    public void offerIntentsRouteTheWebView() {
        String json = "{\"offerId\":\"42\",\"store\":\"Loja\"}";
        Intent tap = new Intent().putExtra("offerId", "42").putExtra("offerJson", json);
        // A launch intent with an offerId loads DEFAULT_URL plus "/?offer=42" and stores the raw
        // offer JSON under pending_offer_json.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        ShadowWebView web = shadowOf(webView(controller.get()));
        assertEquals(MainActivity.DEFAULT_URL + "/?offer=42", web.getLastLoadedUrl());
        assertEquals(json, prefs("pending_offer_json"));

        // A relative url extra is joined to DEFAULT_URL with one slash, so "offers/7" loads
        // DEFAULT_URL + "/offers/7".
        controller.newIntent(new Intent().putExtra("url", "offers/7"));
        assertEquals(MainActivity.DEFAULT_URL + "/offers/7", web.getLastLoadedUrl());
        // An absolute URL on a portal subdomain is loaded as given, while a host that only begins
        // with the portal name but belongs to another domain falls back to DEFAULT_URL.
        controller.newIntent(new Intent().putExtra("url", "https://app.portal.example/x"));
        assertEquals("https://app.portal.example/x", web.getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra("url", "https://portal.example.evil.com/x"));
        assertEquals(MainActivity.DEFAULT_URL, web.getLastLoadedUrl());

        // A loaded page gets the offer handed over instead of a reload.
        controller.newIntent(new Intent().putExtra("offerId", "it's").putExtra("url", "/?offer=it%27s")
                .putExtra("offerJson", "{\"offerId\":\"it's\"}"));
        assertEquals(MainActivity.DEFAULT_URL, web.getLastLoadedUrl());
        String js = web.getLastEvaluatedJavascript();
        // The apostrophe in the offer id is backslash-escaped inside the single-quoted JS string,
        // and the JSON is inlined unchanged as an object literal.
        assertTrue(js, js.contains("var d = {\"offerId\":\"it's\"}; window.App.openOfferDirectly('it\\'s', d);"));
        // The same script also assigns window.location.href, with the url extra keeping its
        // percent-encoding (%27 for the apostrophe).
        assertTrue(js, js.contains("window.location.href = '" + MainActivity.DEFAULT_URL + "/?offer=it%27s'"));
        // The offer JSON is stored even when it is handed to a loaded page.
        assertEquals("{\"offerId\":\"it's\"}", prefs("pending_offer_json"));
    }

    @Test
    public void bridgeStoresTheLoggedUser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.LanveRoNativeBridge bridge =
                (MainActivity.LanveRoNativeBridge) shadowOf(webView(activity)).getJavascriptInterface("LanveRoNative");
        // Clears the service start made during setup, so the next check sees only starts caused by
        // setLoggedUser.
        shadowOf(app).clearStartedServices();
        // Unset values come back as empty strings, not null.
        assertEquals("", bridge.getLoggedUser());
        assertEquals("", bridge.getPendingOfferData());

        // Input is trimmed and lower-cased before it is stored, and storing a new user starts
        // NotificationService.
        bridge.setLoggedUser("  Ana@Mail.COM ");
        assertEquals("ana@mail.com", bridge.getLoggedUser());
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Repeating the stored address, or passing a blank or null value, changes nothing: the
        // user stays as it was and no service start is queued.
        bridge.setLoggedUser("ana@mail.com");
        bridge.setLoggedUser("   ");
        bridge.setLoggedUser(null);
        assertEquals("ana@mail.com", bridge.getLoggedUser());
        assertNull(shadowOf(app).getNextStartedService());

        // getPendingOfferData reads pending_offer_json straight from the preferences, so a value
        // written there from outside the activity is returned.
        app.getSharedPreferences("lanvero_prefs", 0).edit().putString("pending_offer_json", "{\"id\":1}").apply();
        assertEquals("{\"id\":1}", bridge.getPendingOfferData());
    }

    @Test
    public void navigationStaysOnPortalHosts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        shadowOf(activity).clearNextStartedActivities(); // the permission and battery requests

        // Host matching ignores case, so the capitalised subdomain stays in the WebView (false, no
        // activity started).
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://NODE.portal.example/a")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A host that only ends in the portal's letters, without a dot boundary, is sent out as an
        // ACTION_VIEW intent, and the WebView is told to skip the URL (true).
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://xportal.example/a")));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://xportal.example/a", out.getDataString());

        // The one-element array lets the anonymous handler record the call. The SslError is passed
        // as null, so the client must cancel without reading its details.
        boolean[] cancelled = {false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history, back calls goBack once and leaves the task in front. Without history,
        // goBack stays at 1 and the task is moved to the back instead of the activity finishing.
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(webView).setCanGoBack(false);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    /**
     * Builds a main-frame GET with a user gesture and no headers, carrying only the parsed URL.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
