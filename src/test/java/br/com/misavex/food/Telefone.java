package br.com.misavex.food;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's part that Robolectric lacks, for the tests and the example: a WebView package and
 * its ServiceWorkerController, MainActivity launched as the launcher does, and the web app's
 * HibrydaFood calls posted to Capacitor's bridge as its JavaScript posts them.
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
  private final WebView webView;
  private int chamadas = 0;

  public Telefone(Intent intent) {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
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
}
