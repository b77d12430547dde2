/*
 * Drives the app end to end without a device. It builds MainActivity through Telefone, then reads
 * a script and turns each line into a plugin call, a GPS fix or passing seconds. After every step,
 * mostra compares the phone's state with what it printed last time. It allows any permission
 * screen or dialog it finds and prints only what changed, so the fields below hold the previous
 * snapshot between calls.
 */
package br.com.misavex.food;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, with Robolectric as the Android host (not a test, not in the test run):
 * launches MainActivity, answers the guided permissions as a courier who allows, then sends the
 * web app's HibrydaFood calls from the file named by -Dchamadas, one a line as
 * {@code metodo {opcoes}}; {@code espera N} lets N seconds pass, {@code gps LAT LNG PRECISAO}
 * gives the phone a GPS fix. It prints each answer and what the phone shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Telefone.Trabalhador.class)
public class Inicio {

  private Telefone t;
  private Application app;
  /**
   * The dialog already answered. getLatestDialog keeps returning it after it closes, so mostra
   * compares against this to tap each dialog only once.
   */
  private AlertDialog dialogoVisto;
  /**
   * Maps notification id to the text printed in the previous mostra, so new, changed and removed
   * notifications can be told apart.
   */
  private Map<Integer, String> avisos = new HashMap<>();
  /**
   * The last printed state of the service, the vibration and the sound; each is printed only when
   * it flips.
   */
  private boolean servico, vibra, toca;

  @Test
  public void inicia() throws Exception {
    app = RuntimeEnvironment.getApplication();
    diz("abre o app (MainActivity)");
    t = new Telefone(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    mostra();
    // The chamadas property must name a readable file. All its lines are read up front, then
    // handled in order.
    for (String linha : Files.readAllLines(Path.of(System.getProperty("chamadas")))) {
      // Splitting into at most two parts keeps the options JSON whole even when it holds spaces:
      // {@code online {"token": "x"}} gives [online, {"token": "x"}].
      String[] p = linha.trim().split("\\s+", 2);
      // A blank line gives an empty first token and is skipped, as is a line starting with #.
      if (p[0].isEmpty() || p[0].startsWith("#")) continue;
      if (p[0].equals("espera")) {
        // Each second sleeps one real second and advances Robolectric's clock by one second, so
        // espera 3 shows the phone three times.
        for (int s = Integer.parseInt(p[1]); s > 0; s--) {
          Thread.sleep(1000);
          t.passa(1000);
          mostra();
        }
      } else if (p[0].equals("gps")) {
        String[] v = p[1].split("\\s+");
        diz("GPS: " + p[1]);
        // Age 0: the fix is taken at the current moment.
        t.gps(LocationManager.GPS_PROVIDER, Double.parseDouble(v[0]), Double.parseDouble(v[1]),
            Float.parseFloat(v[2]), 0);
      } else {
        // A method written without options gets an empty JSON object.
        String opcoes = p.length > 1 ? p[1] : "{}";
        diz("web app → HibrydaFood." + p[0] + "(" + opcoes + ")");
        diz("web app ← " + t.chama(p[0], opcoes));
        // Starts or stops the service as the call asked, before the phone is shown.
        t.hospeda();
        mostra();
      }
    }
  }

  /** Prints what changed on the phone, and answers screens and dialogs as the courier. */
  private void mostra() {
    // Repeats until a pass finds neither a started activity nor a new dialog, because answering
    // one request can start the next request or open a dialog.
    for (boolean mudou = true; mudou; ) {
      mudou = false;
      for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; mudou = true) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
          diz("Android pede: " + String.join(", ",
              i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " → Permitir");
          t.permite(true, i);
        } else {
          diz("abre a tela " + i.getAction() + " " + i.getDataString() + "; o entregador volta ao app");
          // Pausing and resuming run the activity's callbacks as if the courier came back from
          // that screen.
          t.controle.pause().resume();
        }
      }
      AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
      // Only a dialog that is showing and is not the one answered before is reported and tapped.
      if (d != null && d != dialogoVisto && d.isShowing()) {
        dialogoVisto = d;
        diz("diálogo: " + shadowOf(d).getTitle() + " [" + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText()
            + "] [" + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] → "
            + d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        t.toca(AlertDialog.BUTTON_POSITIVE);
        mudou = true;
      }
    }
    // Flips servico when a service controller appears or goes away, and prints the new state.
    if (servico != (t.servico != null)) diz((servico = !servico) ? "serviço OnlineService rodando" : "serviço OnlineService parado");
    Map<Integer, String> agora = new HashMap<>();
    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (StatusBarNotification n : nm.getActiveNotifications()) {
      agora.put(n.getId(), n.getNotification().extras.getString("android.title") + " | "
          + n.getNotification().extras.getString("android.text")
          + (n.getNotification().fullScreenIntent != null ? " (tela cheia)" : ""));
    }
    // A notification is printed if its id is new or its text changed. One missing from this
    // snapshot is printed as gone, and this snapshot then becomes the previous one.
    agora.forEach((id, texto) -> { if (!texto.equals(avisos.get(id))) diz("notificação: " + texto); });
    avisos.forEach((id, texto) -> { if (!agora.containsKey(id)) diz("notificação some: " + texto); });
    avisos = agora;
    // Vibration and sound are printed only on a change. Sound counts as playing if any MediaPlayer
    // the app created is playing.
    boolean vibrando = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    if (vibra != vibrando) diz((vibra = vibrando) ? "vibra" : "para de vibrar");
    boolean tocando = t.sons.stream().anyMatch(MediaPlayer::isPlaying);
    if (toca != tocando) diz((toca = tocando) ? "toca o som de alarme, em loop" : "para o som");
  }

  private static void diz(String texto) {
    // Each line is stamped with the wall-clock time, to the second.
    System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + texto);
  }
}
