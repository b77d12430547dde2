/*
 * Runs OnlineService against a local HTTPS server process, started once per class from
 * stubs/Integracao.java with the expected token and a free port. A daemon thread copies the
 * server's output lines into linhas. Tests read that queue to learn which requests reached the
 * server and what it answered. muda sets the state the server returns before a poll.
 * Telefone.passa advances Robolectric's clock so that the service's 4-second polling, wake lock,
 * notifications, alarm sound, vibration and position uploads can be checked step by step, time
 * included.
 */
package br.com.misavex.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

/** The online jobs against the stand-in integration server in stubs/, started as the README does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Telefone.Trabalhador.class)
public class OnlineServiceTest {

  /**
   * The token the server accepts. liga can pass another one to get refusals.
   */
  private static final String TOKEN = "tk-entregador-7";
  /**
   * An offer body with the id left as %d, so tests can send the same offer or a new one.
   */
  private static final String OFERTA =
      "{\"online\":true,\"corrida\":null,\"oferta\":{\"id\":%d,\"valor\":12.5,\"loja\":\"Loja Centro\",\"destino\":\"Rua B, 20\"}}";
  private static Process servidor;
  private static String base;
  /**
   * Static, because the server, its address and its output queue are shared by every test in the
   * class.
   */
  private static final BlockingQueue<String> linhas = new LinkedBlockingQueue<>();

  private Telefone t;
  private Application app;

  @BeforeClass
  public static void ligaServidor() throws Exception {
    int porta;
    // Port 0 lets the OS pick a free port. The socket is closed at once so the server process can
    // bind that port.
    try (ServerSocket s = new ServerSocket(0)) { porta = s.getLocalPort(); }
    base = "https://localhost:" + porta;
    // Launches the single-file source with the same JDK's java. Merging stderr puts the server's
    // errors into the same queue.
    servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/Integracao.java", TOKEN, String.valueOf(porta)).redirectErrorStream(true).start();
    // Runs until the server's output ends or the read fails. As a daemon thread, it does not keep
    // the JVM alive.
    Thread leitor = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(servidor.getInputStream(), StandardCharsets.UTF_8))) {
        for (String l; (l = r.readLine()) != null; ) linhas.add(l);
      } catch (Exception fim) { }
    });
    leitor.setDaemon(true);
    leitor.start();
    // Waits up to 60 s for the startup line, and fails the class setup otherwise.
    linha("Integração em", 60);
  }

  @AfterClass
  public static void desligaServidor() {
    servidor.destroy();
  }

  @Before
  public void abre() throws Exception {
    // Resets the server to online with no trip and no offer, so an offer from an earlier test
    // cannot leak into this one. The queue is cleared afterwards, dropping the lines this PUT
    // produced.
    muda("{\"online\":true,\"corrida\":null,\"oferta\":null}");
    linhas.clear();
    t = new Telefone(new Intent());
    app = RuntimeEnvironment.getApplication();
  }

  @After
  public void fecha() {
    // Destroys a service left running, so its polling does not carry over into the next test.
    if (t.servico != null) t.servico.destroy();
  }

  @Test
  public void onlineLigaOServicoEmPrimeiroPlano() throws Exception {
    assertTrue(t.chama("online", "{\"token\":\"" + TOKEN + "\",\"base\":\"" + base + "\"}").contains("\"success\":true"));
    // peek leaves the intent in place, so hospeda can still start the service from it.
    Intent pedido = shadowOf(app).peekNextStartedService();
    assertEquals("br.com.misavex.food.LIGAR", pedido.getAction());
    assertEquals(TOKEN, pedido.getStringExtra("token"));
    assertEquals(base, pedido.getStringExtra("base"));
    t.hospeda();
    assertTrue(OnlineService.rodando);
    // The text of the service's ongoing foreground notification.
    assertEquals("Você está online. Esperando corrida.", fixa());
  }

  @Test
  public void onlineRecusaTokenVazioOuBaseSemHttps() throws Exception {
    assertTrue(t.chama("online", "{\"token\":\"\",\"base\":\"" + base + "\"}").contains("\"success\":false"));
    assertTrue(t.chama("online", "{\"token\":\"" + TOKEN + "\",\"base\":\"http://localhost\"}").contains("\"success\":false"));
    assertTrue(t.chama("online", "{\"base\":\"" + base + "\"}").contains("token e base (https) sao obrigatorios"));
    // None of the three rejected calls asked for the service.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void offlineParaEApagaOToken() throws Exception {
    liga(TOKEN);
    assertTrue(t.chama("offline", "{}").contains("\"success\":true"));
    t.hospeda();
    assertFalse(OnlineService.rodando);
    // Going offline removes the saved token from the hibryda_food preferences.
    assertNull(preferencias().getString("token", null));
    assertTrue(t.chama("estado", "{}").contains("\"rodando\":false"));
  }

  @Test
  public void ficaOnlineSondandoACada4s() throws Exception {
    liga(TOKEN);
    // liga's passa(0) triggers the first poll at once, before any interval passes.
    assertTrue(linha("GET /api/motoboys/estado 200", 5).contains("\"online\":true"));
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    // At 3999 ms no request has arrived; 1 more ms brings one, so the interval is exactly 4000 ms.
    t.passa(3999);
    assertNull(linhas.poll());
    t.passa(1);
    linha("GET /api/motoboys/estado 200", 5);
    muda("{\"online\":false,\"corrida\":{\"id\":3},\"oferta\":null}");
    t.passa(4000);
    assertEquals("Em corrida. Sua posição está sendo enviada.", fixa());
    muda("{\"online\":true,\"corrida\":null,\"oferta\":null}");
    t.passa(4000);
    assertEquals("Você está online. Esperando corrida.", fixa());
    // Offline, then online again: one "no" alone does not stop it.
    muda("{\"online\":false,\"corrida\":null,\"oferta\":null}");
    // The trace runs: false, then true (which resets the count), then false at 467 (still
    // running), then false at 469, which stops it.
    t.passa(4000);
    muda("{\"online\":true,\"corrida\":null,\"oferta\":null}");
    t.passa(4000);
    muda("{\"online\":false,\"corrida\":null,\"oferta\":null}");
    t.passa(4000);
    assertTrue(OnlineService.rodando);
    t.passa(4000);
    assertFalse(OnlineService.rodando);
    assertNull(t.servico);
    // Stopping releases the wake lock acquired when the service went online.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void tresRecusasSeguidasDesligam() throws Exception {
    // With an unknown token, every poll gets 401. The first one comes from liga's immediate poll,
    // so the third, at 8000 ms, stops the service.
    liga("outro-token");
    linha("GET /api/motoboys/estado 401", 5);
    t.passa(4000);
    assertTrue(OnlineService.rodando);
    t.passa(4000);
    assertFalse(OnlineService.rodando);
    assertNull(t.servico);
  }

  @Test
  public void ofertaTocaVibraEAvisaAteSairDoServidor() throws Exception {
    liga(TOKEN);
    muda(String.format(OFERTA, 5));
    t.passa(4000);
    // The offer alert is notification id 2. Its full-screen intent carries the offer id back to
    // MainActivity.
    Notification aviso = aviso();
    assertEquals("Nova corrida · R$\u00a012,50", aviso.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Loja Centro → Rua B, 20 · toque para ver", aviso.extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(aviso.fullScreenIntent);
    assertEquals(5L, shadowOf(aviso.fullScreenIntent).getSavedIntent().getLongExtra("oferta", 0));
    MediaPlayer som = t.sons.get(0);
    assertTrue(som.isPlaying());
    assertTrue(som.isLooping());
    // The sound is a looping player with alarm usage. It is the one registered in Telefone's
    // constructor.
    assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(som).getAudioAttributes().getUsage());
    assertTrue(shadowOf(vibrador()).isVibrating());
    // The same offer on the next pass does not ring again.
    t.passa(4000);
    // Only one player was ever created, so offer 5 was not alerted twice.
    assertEquals(1, t.sons.size());
    muda("{\"online\":true,\"corrida\":null,\"oferta\":null}");
    t.passa(4000);
    assertNull(aviso());
    // Once the server drops the offer, the notification goes and the sound and vibration stop.
    assertFalse(som.isPlaying());
    assertFalse(shadowOf(vibrador()).isVibrating());
  }

  @Test
  public void silenciarCalaEssaOfertaMasNaoAProxima() throws Exception {
    liga(TOKEN);
    muda(String.format(OFERTA, 5));
    t.passa(4000);
    assertTrue(t.chama("silenciar", "{}").contains("\"success\":true"));
    t.hospeda();
    assertNull(aviso());
    assertFalse(t.sons.get(0).isPlaying());
    assertFalse(shadowOf(vibrador()).isVibrating());
    // Silencing affects only the alert; the service keeps polling.
    assertTrue(OnlineService.rodando);
    t.passa(4000);
    assertNull(aviso());
    // The same offer id on the next poll creates no notification and no new player.
    assertEquals(1, t.sons.size());
    muda(String.format(OFERTA, 6));
    t.passa(4000);
    assertNotNull(aviso());
    // A different offer id alerts again, with a second player at index 1.
    assertTrue(t.sons.get(1).isPlaying());
  }

  /** Stopped while a GET is on its way, the offer in its late answer rings nothing. */
  @Test
  public void paradoComPerguntaNoArNaoTocaDepois() throws Exception {
    liga(TOKEN);
    muda(String.format(OFERTA, 5));
    Looper fio = Telefone.fio();
    // Pausing the server process leaves the next poll's request waiting for an answer.
    sinal("-STOP");
    try {
      // Advancing by 4000 ms fires the poll on the polling thread. The real one-second sleep gives
      // its request time to go out before the service is destroyed.
      ShadowSystemClock.advanceBy(Duration.ofMillis(4000));
      Thread.sleep(1000);
      t.servico.destroy();
      t.servico = null;
    } finally {
      // Resuming in finally keeps the server usable for later tests even if a step above throws.
      sinal("-CONT");
    }
    // Waits up to 15 s for the polling thread to finish after the late answer. Only then can it be
    // checked that the answer rang nothing.
    fio.getThread().join(15000);
    assertTrue(t.sons.isEmpty());
    assertNull(aviso());
  }

  @Test
  public void enviaAPosicaoNoMaximoACada20s() throws Exception {
    // Fine location is granted so the service can read fixes.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    liga(TOKEN);
    assertNull(posicao(0));
    t.gps(LocationManager.GPS_PROVIDER, -23.5, -46.6, 15f, 5000);
    // idade_s is 9 because the fix was 5000 ms old when given, and 4000 ms more passed before it
    // was sent.
    assertEquals("{\"lat\":-23.5,\"lng\":-46.6,\"precisao\":15,\"idade_s\":9,\"fonte\":\"app\",\"provedor\":\"gps\"}",
        posicao(4000));
    // 19999 ms after the last upload, nothing is sent yet; the next posicao(1) reaches exactly
    // 20000 ms.
    assertNull(posicao(20000 - 1));
    // A more accurate network fix, under 30 s after the GPS one, replaces it.
    t.gps(LocationManager.NETWORK_PROVIDER, -23.6, -46.7, 8f, 0);
    assertTrue(posicao(1).contains("\"provedor\":\"network\""));
    // A GPS fix always wins; a worse network fix within 30 s does not replace it.
    t.gps(LocationManager.GPS_PROVIDER, -23.7, -46.8, 30f, 0);
    t.gps(LocationManager.NETWORK_PROVIDER, -23.8, -46.9, 40f, 0);
    assertTrue(posicao(20000).contains("\"lat\":-23.7"));
    // Past 2 minutes, the fix is no longer sent.
    t.passa(120000);
    // Drops the uploads made during those 2 minutes, so only the next poll is checked.
    linhas.clear();
    assertNull(posicao(4000));
  }

  @Test
  public void recriadoSemIntentVoltaComOQueFicouSalvo() throws Exception {
    preferencias().edit().putString("token", TOKEN).putString("base", base).commit();
    // A null intent, as the system gives when it recreates a service, must make the service fall
    // back to the token and base saved in preferences.
    t.servico = Robolectric.buildService(OnlineService.class, null).create();
    t.servico.startCommand(0, 1);
    t.passa(0);
    linha("GET /api/motoboys/estado 200", 5);
    assertTrue(OnlineService.rodando);
    t.chama("offline", "{}");
    t.hospeda();
    t.servico = Robolectric.buildService(OnlineService.class, null).create();
    // Once offline has cleared the token, a recreated service has nothing saved to use and stops
    // itself.
    t.servico.startCommand(0, 2);
    assertTrue(shadowOf(t.servico.get()).isStoppedBySelf());
    assertFalse(OnlineService.rodando);
  }

  /**
   * Calls online, lets hospeda start the service, then runs the immediate first poll.
   */
  private void liga(String token) throws Exception {
    t.chama("online", "{\"token\":\"" + token + "\",\"base\":\"" + base + "\"}");
    t.hospeda();
    t.passa(0);
  }

  /** Lets ms pass and returns the position that reached the server then, or null. */
  private String posicao(long ms) throws Exception {
    t.passa(ms);
    for (String l; (l = linhas.poll()) != null; ) {
      if (l.contains(" posição ")) return l.substring(l.indexOf('{'));
    }
    return null;
  }

  private String fixa() {
    // The text of the last notification the service put in the foreground.
    return shadowOf(t.servico.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
  }

  private Notification aviso() {
    // Notification id 2, or null when it is not posted.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
  }

  private Vibrator vibrador() {
    return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
  }

  private android.content.SharedPreferences preferencias() {
    return app.getSharedPreferences("hibryda_food", Context.MODE_PRIVATE);
  }

  /**
   * The deadline covers all lines together and is not reset per line. Non-matching lines are
   * discarded, and a timeout raises AssertionError.
   */
  private static String linha(String trecho, int segundos) throws InterruptedException {
    long fim = System.nanoTime() + TimeUnit.SECONDS.toNanos(segundos);
    for (String l; (l = linhas.poll(fim - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
      if (l.contains(trecho)) return l;
    }
    throw new AssertionError("o servidor não mostrou: " + trecho);
  }

  /** Pauses or resumes the stand-in server's process, as a slow network would hold the answer. */
  private static void sinal(String sinal) throws Exception {
    // Relies on a POSIX kill command. waitFor returns once the signal has been sent.
    new ProcessBuilder("kill", sinal, String.valueOf(servidor.pid())).start().waitFor();
  }

  /** Changes the courier's state on the server, as the dispatching side does. */
  private static void muda(String estado) throws Exception {
    // A PUT on the same endpoint the service polls, authorized with the accepted token. Any answer
    // other than 200 fails the test.
    HttpURLConnection c = (HttpURLConnection) new URL(base + "/api/motoboys/estado").openConnection();
    c.setRequestMethod("PUT");
    c.setRequestProperty("Authorization", "Bearer " + TOKEN);
    c.setDoOutput(true);
    try (OutputStream o = c.getOutputStream()) { o.write(estado.getBytes(StandardCharsets.UTF_8)); }
    assertEquals(200, c.getResponseCode());
    c.disconnect();
  }
}
