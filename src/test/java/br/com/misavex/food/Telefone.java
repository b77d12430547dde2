package br.com.misavex.food;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's part that Robolectric lacks, for the tests and the example: a WebView package and
 * its ServiceWorkerController, the date, an alarm sound, network location, MainActivity launched as the launcher does, the web
 * app's HibrydaFood calls posted to Capacitor's bridge as its JavaScript posts them, services
 * started and stopped as the app asks, and time passing.
 */
public class Telefone {

  /** Give it with {@code @Config(shadows = Telefone.Trabalhador.class)}. */
  @Implements(ServiceWorkerController.class)
  public static class Trabalhador {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
      };
    }
  }

  public final ActivityController<MainActivity> controle;
  public final MainActivity activity;
  /** Each MediaPlayer the app made. */
  public final List<MediaPlayer> sons = new ArrayList<>();
  public ServiceController<OnlineService> servico;
  private final WebView webView;
  private int chamadas = 0;
  private int partidas = 0;

  public Telefone(Intent intent) {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // The phone's clock shows the real date, not Robolectric's start near 1970.
    SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    // No ringtone is set, so the app falls back to the alarm sound.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(30000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> sons.add(player));
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    controle = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controle.get();
    webView = activity.getBridge().getWebView();
  }

  /** Posts {@code HibrydaFood.metodo(opcoes)} and returns Capacitor's answer to the web view. */
  public String chama(String metodo, String opcoes) throws InterruptedException {
    String id = String.valueOf(++chamadas);
    MessageHandler ponte = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    ponte.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"HibrydaFood\",\"methodName\":\""
        + metodo + "\",\"options\":" + opcoes + "}");
    // The call runs on Capacitor's plugin thread; its answer is posted to the main looper.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(webView).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
      Thread.sleep(10);
    }
    throw new AssertionError("sem resposta para " + metodo);
  }

  /**
   * Answers the system's permission screen, started by {@code pedido}, as a courier who allows
   * (or refuses) each permission in it.
   */
  public void permite(boolean sim, Intent pedido) {
    String[] permissoes = pedido.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] resultado = new int[permissoes.length];
    if (sim) shadowOf(activity.getApplication()).grantPermissions(permissoes);
    else Arrays.fill(resultado, PackageManager.PERMISSION_DENIED);
    shadowOf(activity).receiveResult(pedido, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissoes)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultado));
  }

  /** Gives the phone's LocationManager a fix, taken idadeMs ago. */
  public void gps(String provedor, double lat, double lng, float precisao, long idadeMs) {
    Location l = new Location(provedor);
    l.setLatitude(lat);
    l.setLongitude(lng);
    l.setAccuracy(precisao);
    l.setTime(System.currentTimeMillis() - idadeMs);
    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - idadeMs * 1_000_000);
    shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    passa(0);
  }

  /** Taps a button of the dialog on screen. */
  public void toca(int botao) {
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(botao).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Starts, re-delivers to and destroys the service as the app asked, as Android would. */
  public void hospeda() {
    Application app = RuntimeEnvironment.getApplication();
    Intent i;
    while ((i = shadowOf(app).getNextStartedService()) != null) {
      if (servico == null) servico = Robolectric.buildService(OnlineService.class, i).create();
      else servico.withIntent(i);
      servico.startCommand(0, ++partidas);
    }
    boolean parado = shadowOf(app).getNextStoppedService() != null;
    if (servico != null && (parado || shadowOf(servico.get()).isStoppedBySelf())) {
      servico.destroy();
      servico = null;
    }
  }

  /** Lets ms pass on Robolectric's clock, a second at most at a time, as the service's loop sees it. */
  public void passa(long ms) {
    do {
      long passo = Math.min(ms, 1000);
      ms -= passo;
      ShadowSystemClock.advanceBy(Duration.ofMillis(passo));
      Looper fio = fio();
      if (fio != null) shadowOf(fio).idle();
      shadowOf(Looper.getMainLooper()).idle();
      hospeda();
    } while (ms > 0);
  }

  /** The looper of the service's polling thread while that thread lives, else null. */
  public static Looper fio() {
    for (Looper l : ShadowLooper.getAllLoopers()) {
      if (l.getThread().getName().equals("hibryda-food-online") && l.getThread().isAlive()) return l;
    }
    return null;
  }
}
