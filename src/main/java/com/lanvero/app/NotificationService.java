/*
 * Runs as a sticky foreground service that holds a long-lived connection to the server's
 * server-sent-events stream and turns each event into a system notification. onStartCommand posts
 * the ongoing service notification and starts a single background thread. That thread loops while
 * isRunning: it reads the stored user email, opens the stream, handles each "data: " line, and
 * reconnects after a 3-second pause whenever the stream ends or fails. handleNotificationPayload
 * pulls offer fields from each event. showNativeNotification builds the text, saves the raw JSON
 * as the pending offer, and posts a notification whose tap opens MainActivity with the offer in
 * its extras. onDestroy stops the loop and releases the partial wake lock.
 */
package com.lanvero.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NotificationService extends Service {
    private static final String TAG = "LanveRoService";
    /**
     * Once a channel exists, creating it again with the same ID does not change its sound or
     * importance, so changing those settings requires a different ID.
     */
    private static final String CHANNEL_OFFERS = "lanvero_offers_v1";
    private static final String CHANNEL_SERVICE = "lanvero_service_v1";
    /**
     * Fixed ID for the ongoing service notification. It is reused on every startForeground call,
     * so the notification is replaced rather than duplicated.
     */
    private static final int SERVICE_NOTIFICATION_ID = 9001;
    
    // URL do Stream de SSE do servidor
    private static final String BASE_STREAM_URL = "https://node.portal.example/api/notifications/stream";

    private Thread streamThread;
    /**
     * Written on the main thread and read by the stream thread. volatile makes the stop set in
     * onDestroy visible to the loop.
     */
    private volatile boolean isRunning = false;
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channels must exist before startAsForeground posts to CHANNEL_SERVICE.
        createNotificationChannels();
        
        // Inicializa travamento de CPU parcial para manter o SSE ativo com a tela bloqueada
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LanveRo:StreamWakeLock");
            // Without reference counting, a single release frees the lock however many times
            // acquire was called.
            wakeLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, because each startForegroundService call must be followed
        // by startForeground within the system time limit.
        startAsForeground();
        // The flag keeps repeated start commands from opening a second stream.
        if (!isRunning) {
            isRunning = true;
            startStreamConnection();
        }
        return START_STICKY; // Reinicia o serviço caso o sistema mate o processo
    }

    private void startAsForeground() {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                .setContentTitle("LanveRo Monitor")
                .setContentText("Monitorando ofertas em tempo real...")
                .setSmallIcon(R.drawable.ic_stat_lanvero)
                .setColor(0xFF10B981)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();

        try {
            // Failures, for example when the system refuses to let the service become foreground,
            // are only logged. The stream still starts.
            startForeground(SERVICE_NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.e(TAG, "Falha startForeground: " + e.getMessage());
        }
    }

    private void createNotificationChannels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;

        // Canal de Serviço (Silencioso)
        NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_SERVICE,
                "Serviço em Segundo Plano",
                NotificationManager.IMPORTANCE_LOW
        );
        serviceChannel.setDescription("Mantém a escuta de vagas ativa");
        manager.createNotificationChannel(serviceChannel);

        // Canal de Ofertas (Alerta prioritário com vibração e luz)
        NotificationChannel offerChannel = new NotificationChannel(
                CHANNEL_OFFERS,
                "Ofertas & Vagas em Tempo Real",
                NotificationManager.IMPORTANCE_HIGH
        );
        offerChannel.setDescription("Alertas prioritários de vagas encontradas");
        offerChannel.enableVibration(true);
        offerChannel.enableLights(true);
        // Public lockscreen visibility shows the full offer text on the lock screen.
        offerChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        
        // Define o som de notificação padrão do sistema
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .build();
        // On API 26+ the channel's sound and attributes decide how offer notifications sound.
        offerChannel.setSound(soundUri, audioAttributes);
        
        manager.createNotificationChannel(offerChannel);
    }

    private void startStreamConnection() {
        // A second guard covers a thread that is still alive, for example one blocked in a read
        // after a restart.
        if (streamThread != null && streamThread.isAlive()) return;

        streamThread = new Thread(() -> {
            Log.i(TAG, "Iniciando thread de conexão SSE com o servidor...");
            while (isRunning) {
                HttpURLConnection conn = null;
                BufferedReader reader = null;
                try {
                    // Reacquire wakelock junto com cada tentativa de reconexão
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        // The timed acquire lasts 600000 ms (10 * 60 * 1000). It is reacquired
                        // only at a reconnect attempt when not held, so a connection open longer
                        // than 10 minutes runs without the lock until the next attempt.
                        wakeLock.acquire(10 * 60 * 1000L); // Timeout de segurança de 10 mins
                    }

                    SharedPreferences prefs = getSharedPreferences("lanvero_prefs", Context.MODE_PRIVATE);
                    // The email is read on every attempt, so an email set through the bridge
                    // applies from the next connection.
                    String email = prefs.getString("user_email", "");
                    
                    // The email query parameter is sent only when an email is stored. Uri.encode
                    // escapes characters such as "@" and "+".
                    String targetUrl = BASE_STREAM_URL + (email.isEmpty() ? "" : "?email=" + Uri.encode(email));
                    Log.i(TAG, "Conectando stream SSE para: " + (email.isEmpty() ? "sessão ativa" : email));
                    
                    URL url = new URL(targetUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Accept", "text/event-stream");
                    conn.setConnectTimeout(15000);
                    // If no line arrives within 45 seconds, readLine throws. The catch block then
                    // leads to a reconnect, so the server must send events, such as pings, more
                    // often than that.
                    conn.setReadTimeout(45000);
                    conn.connect();

                    // A non-200 response is logged, and the loop falls through to the 3-second
                    // pause before retrying.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == 200) {
                        Log.i(TAG, "✅ Conectado com sucesso ao fluxo SSE de notificações!");
                        reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        
                        // readLine blocks, so a stop is noticed only after the next line arrives,
                        // the read times out, or the connection closes.
                        while (isRunning && (line = reader.readLine()) != null) {
                            if (line.startsWith("data: ")) {
                                // substring(6) drops the "data: " prefix. Lines without exactly
                                // that prefix, such as event:, id: or blank separators, are
                                // ignored, and each data line is parsed on its own.
                                String jsonData = line.substring(6).trim();
                                handleNotificationPayload(jsonData);
                            }
                        }
                    } else {
                        Log.w(TAG, "Resposta do servidor não foi 200: " + responseCode);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Conexão perdida com SSE: " + e.getMessage() + ". Reconectando em 3s...");
                } finally {
                    // Both resources are closed after every attempt, successful or not, before the
                    // next connection opens.
                    if (reader != null) try { reader.close(); } catch (Exception e) {}
                    if (conn != null) try { conn.disconnect(); } catch (Exception e) {}
                }

                // Aguarda 3 segundos antes de tentar reconectar
                try {
                    // An interrupt from onDestroy during this sleep breaks the loop at once.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        });
        streamThread.start();
    }

    private void handleNotificationPayload(String jsonStr) {
        if (jsonStr == null || jsonStr.isEmpty()) return;

        try {
            JSONObject data = new JSONObject(jsonStr);
            String type = data.optString("type", "");

            // Ignora pulsos de conexão (Heartbeat / Ping Keep-Alive)
            if ("ping".equals(type) || "connected".equals(type)) {
                // Keep-alive events produce no notification, but every received line still resets
                // the read timeout.
                return;
            }

            String title = data.optString("title", "");
            // The store falls back to the title, then to a fixed default name. offerId likewise
            // falls back to the "id" field, then to an empty string.
            String store = data.optString("store", data.optString("title", "Nova Vaga Helppi"));
            String value = data.optString("value", "");
            String schedule = data.optString("schedule", "");
            String role = data.optString("role", "");
            String offerId = data.optString("offerId", data.optString("id", ""));
            String body = data.optString("body", "");
            
            // Dispara notificação nativa do sistema Android
            showNativeNotification(store, value, schedule, role, offerId, title, body, jsonStr);

        } catch (Exception e) {
            // A malformed event is logged and dropped, and the stream keeps reading the next
            // lines.
            Log.e(TAG, "Erro ao processar payload: " + e.getMessage());
        }
    }

    /**
     * A shorter overload that passes null for title, body and full JSON, so the longer overload
     * builds the text from the offer fields alone.
     */
    private void showNativeNotification(String store, String value, String schedule, String role, String offerId) {
        showNativeNotification(store, value, schedule, role, offerId, null, null, null);
    }

    private Bitmap getCircularBitmap(Bitmap bitmap) {
        if (bitmap == null) return null;
        // Crops the centered square whose side is the shorter edge. Example: for 200x120, size is
        // 120, left is 40 and top is 0, so the source rect is (40,0,160,120).
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        
        // Clears the output to fully transparent so that the area outside the circle stays empty.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        
        // SRC_IN keeps the bitmap's pixels only where the circle was drawn, which masks the crop
        // to a circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        Rect srcRect = new Rect(left, top, left + size, top + size);
        Rect destRect = new Rect(0, 0, size, size);
        
        canvas.drawBitmap(bitmap, srcRect, destRect, paint);
        return output;
    }

    private void showNativeNotification(String store, String value, String schedule, String role, String offerId, String title, String body, String fullOfferJson) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Intenção para abrir o App (MainActivity) direcionando para o ID da Oferta
        Intent intent = new Intent(this, MainActivity.class);
        // These flags are needed to start an activity from a service context and to bring an
        // existing MainActivity forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("offerId", offerId);
        intent.putExtra("store", store);
        intent.putExtra("role", role);
        intent.putExtra("value", value);
        intent.putExtra("schedule", schedule);
        intent.putExtra("offerJson", fullOfferJson);
        
        // Coloca parâmetros como URL de query string para rotear diretamente no app Web
        String offerParams = "offer=" + Uri.encode(offerId) +
                             "&s=" + Uri.encode(store != null ? store : "") +
                             "&r=" + Uri.encode(role != null ? role : "") +
                             "&v=" + Uri.encode(value != null ? value : "") +
                             "&t=" + Uri.encode(schedule != null ? schedule : "");
        // In handleIntent the url extra takes precedence over offerId, so this relative path
        // becomes DEFAULT_URL + "/?offer=...&s=...".
        intent.putExtra("url", "/?" + offerParams);

        // Salva imediatamente no cache local para a WebView carregar quando o usuário clicar
        if (fullOfferJson != null && !fullOfferJson.isEmpty()) {
            // The JSON is saved when the notification is posted, so a later offer overwrites it
            // before the user taps the earlier one.
            getSharedPreferences("lanvero_prefs", Context.MODE_PRIVATE).edit()
                    .putString("pending_offer_json", fullOfferJson)
                    .apply();
        }

        // Millisecond time truncated to an int gives each notification its own request code. This
        // keeps FLAG_UPDATE_CURRENT from rewriting the extras of an earlier notification's intent.
        int reqCode = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                reqCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 1. Extração de Dados para Compor Título a partir dos campos prioritários do servidor
        String displayTitle;
        // The server title is used only if it already contains the "•" separator. "Shop • Cook" is
        // kept, while a plain "Shop" is rebuilt below.
        if (title != null && !title.trim().isEmpty() && title.contains("•")) {
            displayTitle = title.trim();
        } else {
            // Se não houver título formatado, usa o nome da loja + a posição (role)
            String storeName = (store != null && !store.trim().isEmpty()) ? store.trim() : "Nova Vaga Helppi";
            // Example: store "Shop" and role "Cook" give "Shop • Cook". A store name that already
            // has "•" is not extended.
            if (role != null && !role.trim().isEmpty() && !storeName.contains("•")) {
                displayTitle = storeName + " • " + role.trim();
            } else {
                displayTitle = storeName;
            }
        }

        // 2. Constrói Corpo: Prioriza 'body' se existir, do contrário compõe via Valor + Agenda
        String displayBody;
        // Without a body, the text is built from value and schedule: "100" and "08:00" give "100 |
        // 08:00". Either one alone is used without the separator, and with both empty the body is
        // "".
        if (body != null && !body.trim().isEmpty()) {
            displayBody = body.trim();
        } else {
            StringBuilder contentBuilder = new StringBuilder();
            if (value != null && !value.trim().isEmpty()) {
                contentBuilder.append(value.trim());
            }
            if (schedule != null && !schedule.trim().isEmpty()) {
                if (contentBuilder.length() > 0) contentBuilder.append(" | ");
                contentBuilder.append(schedule.trim());
            }
            displayBody = contentBuilder.toString();
        }

        // 3. Remove emojis (faixas Unicode comuns para emojis)
        // e quebras de linha para compor uma linha limpa e estilizada
        String cleanBody = displayBody
                .replace("\r", " ")
                .replace("\n", " ")
                .replaceAll("[\\x{10000}-\\x{10FFFF}]+", "") // Emojis em pares substitutos (além de U+FFFF)
                .replaceAll("[\\u2600-\\u27BF]", "") // Símbolos diversos e emojis antigos
                .replaceAll("\\s+", " ") // Reduz múltiplos espaços a um só
                .trim();

        // 4. Configura o Estilo Android de Texto Expandido (BigTextStyle)
        // Isso permite que o texto apareça completo ao deslizar para baixo na barra de notificações
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(displayTitle)
                .bigText(cleanBody);

        // Obtém o ícone do aplicativo mipmap e gera o bitmap circular para notificação
        Bitmap largeIconBitmap = null;
        try {
            // The round launcher icon is preferred, and the square icon is used if decoding the
            // round one returns null.
            Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round);
            if (originalBitmap == null) {
                originalBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            }
            if (originalBitmap != null) {
                largeIconBitmap = getCircularBitmap(originalBitmap);
            }
        } catch (Exception e) {
            Log.w(TAG, "Falha ao gerar largeIcon circular: " + e.getMessage());
        }

        // 5. Compila a Notificação Final com Prioridades de Saliência Máxima
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_OFFERS)
                .setSmallIcon(R.drawable.ic_stat_lanvero)
                .setColor(0xFF10B981)
                .setContentTitle(displayTitle)
                .setContentText(cleanBody)
                .setStyle(bigTextStyle)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true) // Remove ao clicar
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setDefaults(NotificationCompat.DEFAULT_ALL) // Vibração + Som + Luzes padrão
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC); // Mostra texto completo na tela de bloqueio

        // 6. Anexa o ícone do aplicativo (mipmap) no formato circular à notificação
        if (largeIconBitmap != null) {
            // The large icon is optional. If decoding fails, the notification is posted without
            // it.
            builder.setLargeIcon(largeIconBitmap);
        }

        Notification notification = builder.build();

        // 7. ID Estável e Determinístico Fixo para Evitar Duplicidade
        // Se houver offerId, usamos o hash dele. Se não, usamos o hash da combinação de Título + Corpo.
        int notificationId;
        if (offerId != null && !offerId.trim().isEmpty()) {
            // The same offerId always maps to the same ID, so a repeated event replaces the
            // visible notification instead of adding a second one. A zero result is replaced with
            // 1001.
            notificationId = Math.abs(offerId.trim().hashCode());
        } else {
            String uniqueKey = displayTitle + "_" + cleanBody;
            // Without an offer id, identical title and body text dedupe in the same way.
            notificationId = Math.abs(uniqueKey.hashCode());
        }
        if (notificationId == 0) notificationId = 1001;

        manager.notify(notificationId, notification);
        Log.i(TAG, "🔔 Notificação nativa disparada para: " + displayTitle + " (ID: " + notificationId + ")");
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before the interrupt so that the loop condition fails once the
        // thread wakes.
        isRunning = false;
        if (streamThread != null) {
            streamThread.interrupt();
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            // The lock is released only if held, because it may have timed out already.
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only runs when started.
        return null;
    }
}
