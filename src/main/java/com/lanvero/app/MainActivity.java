/*
 * Hosts the web portal in a full-screen WebView and, at launch, starts the background notification
 * service and asks for notification permission and a battery-optimization exemption. onCreate sets
 * up the WebView, keeps portal hosts inside the app and sends other links to external apps,
 * registers a JavaScript bridge, and then hands the launch intent to handleIntent. handleIntent,
 * which onNewIntent also calls, picks a target from the url, offerId and offerJson extras. It then
 * either loads that target or, when a page is already shown and an offer id is present, dispatches
 * the offer through JavaScript. The pending offer JSON and the user email are shared with
 * NotificationService through the private "lanvero_prefs" preferences.
 */
package com.lanvero.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "LanveRoApp";
    // Base URL padrão do servidor
    public static final String DEFAULT_URL = "https://node.portal.example";
    /**
     * Created in onCreate. handleIntent returns early and onKeyDown skips history navigation while
     * this is null.
     */
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inicia monitoramento e solicita bateria prioritária
        startNotificationService();
        // The service is started before the permission prompt. On API 33+ the prompt is
        // asynchronous, so the service's first notification can be posted before the user answers.
        requestNotificationPermission();
        // The check runs on every onCreate, so the system exemption screen opens on each launch
        // until the app is exempt.
        requestBatteryOptimizationExemption();

        // Cria layout principal programaticamente
        FrameLayout container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The dark background shows while the first page is still loading.
        webView.setBackgroundColor(0xFF0F172A); // Dark Navy Ocean Background

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSaveFormData(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setSafeBrowsingEnabled(false);
        // The appended token lets pages and the server tell this app's WebView apart from a normal
        // browser.
        settings.setUserAgentString(settings.getUserAgentString() + " LanveRoNativeAPK/1.0");

        // Cookies e persistência
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies must be enabled per WebView; the global setAcceptCookie call above
        // does not cover them.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        webView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // The host is null for URIs such as mailto: or tel:. isPortalHost then returns
                // false, so these go to an external app.
                String host = uri.getHost();

                // Mantém navegação interna dentro do domínio do servidor
                if (isPortalHost(host)) {
                    // Returning false lets the WebView load the portal page itself.
                    return false;
                }

                // Redireciona links externos para apps nativos
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // If no installed app handles the URI, startActivity throws. The error is
                    // logged, and returning true still keeps the WebView from loading the link.
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao abrir link externo: " + e.getMessage());
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Recusa conexões com certificado inválido
                handler.cancel();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Routes page console output to logcat. Returning true marks the message as
                // handled.
                Log.d(TAG, "[Console] " + cm.message());
                return true;
            }
        });

        // Registra a ponte nativa para o JavaScript (window.LanveRoNative)
        webView.addJavascriptInterface(new LanveRoNativeBridge(), "LanveRoNative");

        container.addView(webView);
        // The WebView must be in the view hierarchy before handleIntent loads a URL into it.
        setContentView(container);

        // Carrega a URL inicial ou despacha a oferta se vindo de clique em notificação nativa
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this newest intent
        // instead of the launch intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * The extras are applied in order of precedence: a non-empty url wins over offerId, and with
     * neither the default URL is used. A non-empty offerJson is always saved first, whichever
     * target is chosen.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || webView == null) return;

        String offerId = intent.getStringExtra("offerId");
        String offerJson = intent.getStringExtra("offerJson");
        String customUrl = intent.getStringExtra("url");
        String targetUrl = DEFAULT_URL;

        // Salva o JSON completo da oferta, se disponível
        if (offerJson != null && !offerJson.isEmpty()) {
            // The value is saved only when non-empty, so an intent without offer JSON leaves an
            // earlier pending offer in place for getPendingOfferData.
            getSharedPreferences("lanvero_prefs", MODE_PRIVATE).edit()
                    .putString("pending_offer_json", offerJson)
                    .apply();
        }

        // Verifica se vem uma URL customizada via intent extra
        if (customUrl != null && !customUrl.isEmpty()) {
            // An absolute URL is accepted only for a portal host. Any other absolute URL leaves
            // targetUrl at DEFAULT_URL.
            if (customUrl.startsWith("http")) {
                if (isPortalHost(Uri.parse(customUrl).getHost())) {
                    targetUrl = customUrl;
                }
            } else {
                // A relative path gets a leading slash if it lacks one: "offers/9" becomes
                // DEFAULT_URL + "/offers/9". The notification's "/?offer=..." value is appended
                // unchanged.
                targetUrl = DEFAULT_URL + (customUrl.startsWith("/") ? customUrl : "/" + customUrl);
            }
        } else if (offerId != null && !offerId.isEmpty()) {
            // Fallback para roteamento por query param
            targetUrl = DEFAULT_URL + "/?offer=" + Uri.encode(offerId);
        }

        // getUrl is null before the first load, so the call from onCreate always falls through to
        // loadUrl. Later intents that carry an offerId use the JavaScript path instead.
        String currentUrl = webView.getUrl();
        // Se a WebView já tiver uma página carregada e houver um ID de oferta válido, despacha diretamente via JS
        if (currentUrl != null && !currentUrl.isEmpty() && offerId != null && !offerId.trim().isEmpty()) {
            // Backslashes are doubled before quotes are escaped, so the id fits inside a
            // single-quoted JS string. Escaping quotes first would double the backslashes that
            // this step adds. Example: a'b becomes a\'b.
            String safeOfferId = offerId.trim().replace("\\", "\\\\").replace("'", "\\'");
            String safeTargetUrl = targetUrl.replace("\\", "\\\\").replace("'", "\\'");
            String safeOfferJson = "null";
            if (offerJson != null && !offerJson.trim().isEmpty()) {
                // Só insere no script um objeto JSON válido e reserializado
                try {
                    // Reparsing and reserializing produces a JSON object literal, which is a valid
                    // JS expression. Unparseable text falls back to the literal null.
                    safeOfferJson = new JSONObject(offerJson).toString();
                } catch (JSONException e) {
                    safeOfferJson = "null";
                }
            }
            
            Log.i(TAG, "⚡ Despacho instantâneo da oferta em memória via JS: " + safeOfferId);
            // The script tries openOfferDirectly with the offer data, retries it with only the id
            // if that throws, then tries openOfferById, and finally navigates to targetUrl.
            String js = "if (window.App && typeof window.App.openOfferDirectly === 'function') { " +
                        "  try { var d = " + safeOfferJson + "; window.App.openOfferDirectly('" + safeOfferId + "', d); } catch(e) { window.App.openOfferDirectly('" + safeOfferId + "'); } " +
                        "} else if (window.App && typeof window.App.openOfferById === 'function') { " +
                        "  window.App.openOfferById('" + safeOfferId + "'); " +
                        "} else { " +
                        "  window.location.href = '" + safeTargetUrl + "'; " +
                        "}";
            // The result is ignored. The method returns without calling loadUrl, so the current
            // page stays loaded.
            webView.evaluateJavascript(js, null);
            return;
        }

        Log.i(TAG, "Carregando URL: " + targetUrl);
        webView.loadUrl(targetUrl);
    }

    /**
     * The check ignores case and accepts the base domain or any subdomain of it. A host that only
     * ends in the same letters, with no dot before them, does not match.
     */
    private static boolean isPortalHost(String host) {
        if (host == null) return false;
        String h = host.toLowerCase();
        return h.equals("portal.example") || h.endsWith(".portal.example");
    }

    private void requestBatteryOptimizationExemption() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The request is made only while the app is not yet exempt. A failure, such as no activity
        // handling the action, is logged and otherwise ignored.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, "Falha ao solicitar isIgnoringBatteryOptimizations: " + e.getMessage());
            }
        }
    }

    private void startNotificationService() {
        try {
            Intent serviceIntent = new Intent(this, NotificationService.class);
            // Calling this again while the service runs only re-posts its foreground notification,
            // because onStartCommand starts the stream once while isRunning is true.
            startForegroundService(serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Falha ao iniciar NotificationService: " + e.getMessage());
        }
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 101);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history. With no history left, moveTaskToBack keeps the
        // activity alive in the background instead of finishing it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Se não houver histórico, apenas minimiza (mantém escutando notificações)
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Salva cookies antes de entrar em pausa
        try {
            // Writes cookies to persistent storage. Any exception is swallowed so that pausing
            // never fails.
            CookieManager.getInstance().flush();
        } catch (Exception e) {}
    }

    // Interface de Acople entre o Native e JavaScript que o Frontend irá consultar
    public class LanveRoNativeBridge {
        @JavascriptInterface
        public void setLoggedUser(String email) {
            if (email != null && !email.trim().isEmpty()) {
                String clean = email.trim().toLowerCase();
                String old = getSharedPreferences("lanvero_prefs", MODE_PRIVATE).getString("user_email", "");
                if (!clean.equals(old)) {
                    getSharedPreferences("lanvero_prefs", MODE_PRIVATE).edit()
                            .putString("user_email", clean)
                            .apply();
                    Log.i(TAG, "👤 Usuário logado atualizado no APK: " + clean);
                    // Garante que o serviço de notificações esteja ativo
                    startNotificationService();
                }
            }
        }

        @JavascriptInterface
        public String getLoggedUser() {
            // Returns an empty string when no user has been stored.
            return getSharedPreferences("lanvero_prefs", MODE_PRIVATE).getString("user_email", "");
        }

        @JavascriptInterface
        public String getPendingOfferData() {
            // Reading does not clear the value, so it returns the last saved offer until a newer
            // one overwrites it.
            return getSharedPreferences("lanvero_prefs", MODE_PRIVATE).getString("pending_offer_json", "");
        }
    }
}
