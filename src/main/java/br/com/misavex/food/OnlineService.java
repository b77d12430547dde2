package br.com.misavex.food;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Deixa o app VIVO enquanto o entregador está online (ou em corrida):
 *
 *  1) Foreground service com notificação permanente "Você está online".
 *  2) Wake lock: o processador não adormece entre as leituras de posição.
 *  3) Sonda o servidor enquanto está online: aparece corrida → toca som + vibra e
 *     mostra a notificação de tela cheia.
 *  4) Envia a posição direto via API.
 *
 * Token e servidor ficam gravados no celular (SharedPreferences): se o Android
 * recriar o serviço sozinho (START_STICKY, intent nula), ele religa com eles.
 */
public class OnlineService extends Service implements LocationListener {

  static final String ACAO_LIGAR = "br.com.misavex.food.LIGAR";
  static final String ACAO_SILENCIAR = "br.com.misavex.food.SILENCIAR";
  static final String EXTRA_OFERTA = "oferta";

  /** Canal SILENCIOSO (baixa importância) para o "você está online". */
  private static final String CANAL_ONLINE = "online";
  /** Canal da corrida: IMPORTANCE_HIGH (pode ter full-screen intent), SEM som
   *  (quem apita é o MediaPlayer, que não depende de canal). */
  private static final String CANAL_CORRIDA = "corrida_v1";
  private static final int ID_ONLINE = 1;
  private static final int ID_CORRIDA = 2;

  private static final String PREFS = "hibryda_food";
  /**
   * With the 4 s loop, a position goes out at most on every fifth pass, and a fix older than 2
   * minutes is never sent.
   */
  private static final long POSICAO_MS = 20_000L;
  private static final long POSICAO_VELHA_MS = 120_000L;
  private static final long PERGUNTA_MS = 4_000L;

  /** Liga só enquanto o serviço roda. */
  static volatile boolean rodando = false;

  /**
   * Volatile because location callbacks write it on the main looper and the loop reads it on the
   * fio thread.
   */
  private volatile Location ultima;
  private long posicaoEnviadaEm = 0L;

  /** A oferta que está tocando agora (-1 = nenhuma). */
  private long ofertaTocando = -1L;
  /** A corrida que o entregador mandou silenciar: some até chegar OUTRA. */
  private long ofertaSilenciada = -1L;

  /** Conta as recusas seguidas de 401/403. Desliga sozinho depois de 3. */
  private int recusasDeLogin = 0;
  /** Conta os "não estou online" seguidos. Desliga sozinho só depois de 2. */
  private int vezesOffline = 0;
  /** Texto atual da notificação "online" (troca online ↔ em corrida). */
  private String textoFixo = "";

  private String token;
  private String base;

  private HandlerThread fio;
  private Handler handler;
  private PowerManager.WakeLock trava;
  private MediaPlayer som;
  private Vibrator vibrador;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String acao = intent == null ? null : intent.getAction();

    // SILENCIAR a corrida que está tocando: para o som + a vibração, some a
    // notificação, e fecha o serviço se não tinha mais "online" rodando.
    if (ACAO_SILENCIAR.equals(acao)) {
      // Copy the id before paraToque, which resets ofertaTocando to -1. The copied id stays muted
      // even if the server keeps sending it, and only a different id rings again.
      synchronized (this) {
        ofertaSilenciada = ofertaTocando;
        paraToque();
      }
      if (!rodando) stopSelf();
      return START_STICKY;
    }

    // Recriado pelo sistema, a intent chega nula: token e servidor vêm do que
    // ficou salvo no celular.
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    if (intent != null && ACAO_LIGAR.equals(acao)) {
      token = intent.getStringExtra("token");
      base = intent.getStringExtra("base");
      prefs.edit().putString("token", token).putString("base", base).apply();
    } else {
      token = prefs.getString("token", null);
      base = prefs.getString("base", null);
    }
    if (token == null || base == null) {
      // Sem sessão gravada: não há o que fazer.
      stopSelf();
      return START_NOT_STICKY;
    }

    criaCanais();
    // This runs before the already-running check, so a repeated start also reaches startForeground
    // and refreshes the fixed notification.
    ficaEmPrimeiroPlano("Você está online. Esperando corrida.");

    // Idempotente: se já roda, não recomeça nem zera as recusas.
    if (rodando) return START_STICKY;

    rodando = true;
    recusasDeLogin = 0;
    vezesOffline = 0;
    // Reached only on the first start of a run, so one wake lock is acquired per run.
    seguraOProcessador();
    ligaGps();

    fio = new HandlerThread("hibryda-food-online");
    fio.start();
    handler = new Handler(fio.getLooper());
    handler.post(volta);
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    rodando = false;
    Handler h = handler;
    // The field is cleared before the callbacks are removed, so a loop pass already running reads
    // handler as null and does not post itself again.
    handler = null;
    if (h != null) h.removeCallbacksAndMessages(null);
    if (fio != null) fio.quitSafely();
    fio = null;
    paraToque();
    try { if (localizacao != null) localizacao.removeUpdates(this); } catch (Throwable e) {}
    try { if (trava != null && trava.isHeld()) trava.release(); } catch (Throwable e) {}
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(ID_CORRIDA);
    // Sessão apagada: uma recriação posterior não religa sozinha.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("token").apply();
    super.onDestroy();
  }

  private final Runnable volta = new Runnable() {
    @Override public void run() {
      try {
        // Pergunta ANTES da posição: se o entregador acabou de ficar offline,
        // o serviço desliga antes de mandar mais uma posição.
        pergunta();
        if (rodando) enviaPosicao();
      } catch (Throwable e) {
        // Não pode matar o serviço por uma queda de sinal: a próxima volta tenta.
      }
      // Read into a local because onDestroy may null the field from the main thread between the
      // check and the post.
      Handler h = handler;
      if (h != null && rodando) h.postDelayed(this, PERGUNTA_MS);
    }
  };

  @Override public IBinder onBind(Intent i) { return null; }

  // ---------- Rede ----------

  private static class Resposta { int codigo; String corpo = ""; }

  private Resposta chama(String metodo, String rota, String json) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(base + rota).openConnection();
    Resposta resp = new Resposta();
    try {
      c.setRequestMethod(metodo);
      c.setRequestProperty("Authorization", "Bearer " + token);
      c.setRequestProperty("Accept", "application/json");
      c.setConnectTimeout(10000);
      c.setReadTimeout(10000);
      if (json != null) {
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        OutputStream os = c.getOutputStream();
        os.write(json.getBytes("UTF-8"));
        os.close();
      }
      resp.codigo = c.getResponseCode();
      // getInputStream throws for 4xx/5xx, so the error stream is read instead. It may be null,
      // which leaves corpo empty. readLine drops the line breaks.
      InputStream in = resp.codigo >= 400 ? c.getErrorStream() : c.getInputStream();
      if (in != null) {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String l;
        while ((l = r.readLine()) != null) sb.append(l);
        r.close();
        resp.corpo = sb.toString();
      }
    } finally {
      c.disconnect();
    }
    return resp;
  }

  // ---------- Posição ----------

  private void enviaPosicao() throws Exception {
    long agora = System.currentTimeMillis();
    if (agora - posicaoEnviadaEm < POSICAO_MS) return;
    Location l = ultima;
    if (l == null) return; // ainda não teve fix
    if (agora - l.getTime() > POSICAO_VELHA_MS) return; // posição velha não serve

    // Marked before the POST, so a failed send still waits the full 20 s before the next attempt.
    posicaoEnviadaEm = agora;
    // Only lowercase letters and underscore survive, because the value goes into the JSON text
    // unescaped; "gps" stays "gps".
    String provedor = l.getProvider() == null ? "" : l.getProvider().replaceAll("[^a-z_]", "");
    // Example: a fix taken 5999 ms ago gives idade_s 5. Math.max keeps it at 0 when the fix time
    // is ahead of the device clock.
    String json = "{"
        + "\"lat\":" + l.getLatitude()
        + ",\"lng\":" + l.getLongitude()
        + ",\"precisao\":" + Math.round(l.hasAccuracy() ? l.getAccuracy() : 0f)
        + ",\"idade_s\":" + Math.max(0, (agora - l.getTime()) / 1000)
        + ",\"fonte\":\"app\""
        + ",\"provedor\":\"" + provedor + "\""
        + "}";
    chama("POST", "/api/motoboys/posicao", json);
  }

  // ---------- Pergunta: estado do servidor ----------

  private void pergunta() throws Exception {
    Resposta resp = chama("GET", "/api/motoboys/estado", null);

    if (resp.codigo == 401 || resp.codigo == 403) {
      // Token recusado: 3 seguidas desligam o serviço.
      if (++recusasDeLogin >= 3) desliga();
      return;
    }
    recusasDeLogin = 0;
    // Any other status leaves both counters unchanged, and so does a body that fails to parse
    // below, which throws into the loop's catch.
    if (resp.codigo != 200) return; // instabilidade pontual: tenta de novo

    JSONObject st = new JSONObject(resp.corpo);
    boolean online = st.optBoolean("online", false);
    // isNull is checked first so a JSON null reads as no ride rather than as an object.
    JSONObject corrida = st.isNull("corrida") ? null : st.optJSONObject("corrida");
    JSONObject oferta = st.isNull("oferta") ? null : st.optJSONObject("oferta");

    // Servidor diz que nem está online nem em corrida: 1 "não" ainda não mata,
    // 2 seguidos desligam de verdade.
    if (!online && corrida == null) {
      // Two consecutive answers, one 4 s pass apart, are needed before stopping.
      if (++vezesOffline >= 2) desliga();
      return;
    }
    vezesOffline = 0;

    // Oferta nova: toca e mostra a notificação.
    if (oferta != null) {
      long id = oferta.optLong("id", -1L);
      // Já está tocando esta, ou o entregador mandou SILENCIAR esta.
      if (id != ofertaTocando && id != ofertaSilenciada) tocaOferta(id, oferta);
    } else if (ofertaTocando != -1L) {
      // Sumiu do servidor: para o toque.
      paraToque();
    }

    String novo = corrida != null
        ? "Em corrida. Sua posição está sendo enviada."
        : "Você está online. Esperando corrida.";
    // Only on change, so the notification is not reposted every 4 s.
    if (!novo.equals(textoFixo)) ficaEmPrimeiroPlano(novo);
  }

  // ---------- Aviso de corrida ----------

  /**
   * Aviso de oferta NOVA: toca o som do celular em loop, vibra e mostra a
   * notificação de tela cheia de alta importância.
   *
   * Não muda o volume do dispositivo.
   */
  private synchronized void tocaOferta(long id, JSONObject oferta) {
    // Stopped while the answer was on its way: onDestroy has already silenced everything.
    if (!rodando) return;
    // This releases the previous player and vibration first, so a replacing offer never leaves two
    // loops running. It also resets ofertaTocando, which is why the assignment comes after it.
    paraToque();
    ofertaTocando = id;

    String valor = "";
    try { valor = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"))
        .format(oferta.optDouble("valor", 0)); } catch (Throwable e) {}
    String destino = oferta.optString("destino", "");
    String loja = oferta.optString("loja", "");

    // 1) SOM: toque do celular, tocado como alarme (usage ALARM). Cai pro som de
    //    alarme e depois pro de notificação se não houver toque.
    try {
      Uri toque = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
      if (toque == null) toque = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      if (toque == null) toque = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      MediaPlayer mp = new MediaPlayer();
      // Alarm usage plays on the alarm stream, so the alarm volume applies, not the ringtone
      // volume.
      mp.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build());
      mp.setDataSource(this, toque);
      mp.setLooping(true);
      mp.prepare();
      mp.start();
      som = mp;
    } catch (Throwable e) { som = null; }

    // 2) VIBRAÇÃO em loop.
    try {
      vibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      // Off/on durations in ms: wait 0, on 700, off 400, on 700, off 900. Repeat index 0 loops the
      // whole 2.7 s cycle until cancel().
      long[] padrao = new long[] { 0, 700, 400, 700, 900 };
      if (vibrador != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vibrador.vibrate(VibrationEffect.createWaveform(padrao, 0));
        else vibrador.vibrate(padrao, 0);
      }
    } catch (Throwable e) {}

    // 3) Abre a tela

    try {
      Intent pi = new Intent(this, MainActivity.class);
      pi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      pi.putExtra(EXTRA_OFERTA, id);
      // The request code differs from the online notification's (ID_ONLINE), so
      // FLAG_UPDATE_CURRENT here does not overwrite that PendingIntent with the offer extra.
      PendingIntent pend = PendingIntent.getActivity(this, ID_CORRIDA, pi,
          PendingIntent.FLAG_UPDATE_CURRENT | flagImutavel());
      Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Notification.Builder(this, CANAL_CORRIDA)
          : new Notification.Builder(this);
      b.setSmallIcon(getApplicationInfo().icon)
          .setContentTitle("Nova corrida" + (valor.isEmpty() ? "" : " · " + valor))
          .setContentText((loja.isEmpty() ? "" : loja + " → ") + destino + " · toque para ver")
          .setCategory(Notification.CATEGORY_CALL)
          .setPriority(Notification.PRIORITY_MAX)
          .setOngoing(true)
          .setAutoCancel(true)
          .setContentIntent(pend)
          .setFullScreenIntent(pend, true);
      b.setVisibility(Notification.VISIBILITY_PUBLIC);
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm != null) nm.notify(ID_CORRIDA, b.build());
    } catch (Throwable e) {}
  }

  private synchronized void paraToque() {
    ofertaTocando = -1L;
    try {
      if (som != null) { som.stop(); som.release(); }
    } catch (Throwable e) {}
    som = null;
    try { if (vibrador != null) vibrador.cancel(); } catch (Throwable e) {}
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm != null) nm.cancel(ID_CORRIDA);
    } catch (Throwable e) {}
  }

  /** Cria os canais "online" e "corrida" (Android 8+). */
  private void criaCanais() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;

    // SILENCIOSO mesmo: o "online" fica fixo o turno todo.
    NotificationChannel ficaOnline = new NotificationChannel(CANAL_ONLINE,
        "Você está online", NotificationManager.IMPORTANCE_LOW);
    ficaOnline.setDescription("Fica aparecendo enquanto você está online ou em corrida.");
    nm.createNotificationChannel(ficaOnline);

    // A channel's sound, vibration and importance are fixed once it exists. Changing them takes a
    // new channel id.
    NotificationChannel corrida = new NotificationChannel(CANAL_CORRIDA,
        "Nova corrida", NotificationManager.IMPORTANCE_HIGH);
    corrida.setDescription("Avisa quando chega uma corrida.");
    corrida.setSound(null, null);          // o MediaPlayer do serviço é quem apita
    corrida.enableVibration(false);        // o Vibrator do serviço vibra; aqui seria dobrado
    corrida.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(corrida);
  }

  // ---------- Foreground ----------

  private void ficaEmPrimeiroPlano(String texto) {
    textoFixo = texto;
    Intent pi = new Intent(this, MainActivity.class);
    pi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pend = PendingIntent.getActivity(this, ID_ONLINE, pi,
        PendingIntent.FLAG_UPDATE_CURRENT | flagImutavel());
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CANAL_ONLINE)
        : new Notification.Builder(this);
    Notification n = b.setSmallIcon(getApplicationInfo().icon)
        .setContentTitle("Hibryda Food")
        .setContentText(texto)
        .setOngoing(true)
        .setContentIntent(pend)
        .build();
    // Chamado a cada troca de texto para atualizar a notificação fixa.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // Sem permissão de localização, o tipo é SPECIAL_USE.
        startForeground(ID_ONLINE, n, podeUsarGps()
            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            : ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(ID_ONLINE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(ID_ONLINE, n);
      }
    } catch (Throwable e) {
      // Se o tipo for negado, tenta de novo sem tipo nenhum.
      try { startForeground(ID_ONLINE, n); } catch (Throwable ignorado) {}
    }
  }

  /** Verdadeiro se há permissão de localização (FINE ou COARSE). */
  private boolean podeUsarGps() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }

  private void seguraOProcessador() {
    try {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm == null) return;
      trava = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hibrydafood:online");
      // Not reference counted, so one release frees it whatever the number of acquires.
      trava.setReferenceCounted(false);
      trava.acquire(); // sem timeout: dura enquanto o serviço viver
    } catch (Throwable e) {}
  }

  // ---------- Localização ----------

  private LocationManager localizacao;

  private void ligaGps() {
    if (!podeUsarGps()) return;
    try {
      localizacao = (LocationManager) getSystemService(LOCATION_SERVICE);
      if (localizacao == null) return;
      String[] provedores = new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
      for (String p : provedores) {
        try {
          if (!localizacao.isProviderEnabled(p)) continue;
          // The cached fix seeds ultima, so the first send need not wait for a new fix as long as
          // the cached one is under 2 minutes old.
          Location cache = localizacao.getLastKnownLocation(p);
          if (cache != null && (ultima == null || cache.getTime() > ultima.getTime())) ultima = cache;
          // Updates come at most every 10 s and 10 m, and callbacks arrive on the main looper.
          localizacao.requestLocationUpdates(p, 10000L, 10f, this, getMainLooper());
        } catch (Throwable e) {}
      }
    } catch (Throwable e) {}
  }

  @Override
  public void onLocationChanged(Location nova) {
    if (nova == null) return;
    if (melhor(nova, ultima)) ultima = nova;
  }

  @Override public void onProviderEnabled(String provedor) {}
  @Override public void onProviderDisabled(String provedor) {}
  @Override public void onStatusChanged(String provedor, int status, Bundle extras) {}

  /**
   * A GPS fix always wins, and so does any fix more than 30 s newer. A non-GPS old fix is always
   * replaced. Otherwise a non-GPS fix replaces a recent GPS one only when both report accuracy and
   * the new one is smaller, e.g. network 8 m over GPS 15 m taken 10 s earlier.
   */
  private static boolean melhor(Location nova, Location velha) {
    if (velha == null) return true;
    if (LocationManager.GPS_PROVIDER.equals(nova.getProvider())) return true;
    if (nova.getTime() - velha.getTime() > 30_000L) return true;
    if (!LocationManager.GPS_PROVIDER.equals(velha.getProvider())) return true;
    return nova.hasAccuracy() && velha.hasAccuracy() && nova.getAccuracy() < velha.getAccuracy();
  }

  /**
   * Encerra em vez de continuar mandando a posição.
   */
  private void desliga() {
    // Cleared first so the loop does not repost; stopSelf then leads to onDestroy.
    rodando = false;
    stopSelf();
  }

  private int flagImutavel() {
    // FLAG_IMMUTABLE exists from API 23. From API 31 every PendingIntent must declare its
    // mutability.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
  }
}
