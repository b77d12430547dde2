/*
 * Drives MainActivity's guided permission flow through Telefone. Each step asserts which request
 * is pending, by request code and permission list, then answers it through responde, tapping the
 * explanation dialog where one is shown. The expected order is notifications (71), foreground
 * location (72), a dialog, background location (73), then the battery optimization screen.
 * Refusals and the dialog's negative button skip ahead. Two tests check that an offer extra lets
 * the window show over the lock screen and turn the screen on: through the activity methods at the
 * default SDK level, and through window flags at SDK 26.
 */
package br.com.misavex.food;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Telefone.Trabalhador.class)
public class MainActivityTest {

  private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
  private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

  @Test
  public void abreComHibrydaFoodRegistrado() {
    Telefone t = new Telefone(new Intent());
    // The web app reaches the plugin under the name HibrydaFood on Capacitor's bridge.
    assertTrue(t.activity.getBridge().getPlugin("HibrydaFood").getInstance() instanceof FoodPlugin);
  }

  /** The courier allows each request: one at a time, in order, the battery screen last. */
  @Test
  public void fluxoGuiadoPedeUmDeCadaVez() {
    Telefone t = new Telefone(new Intent());
    ShadowActivity tela = shadowOf(t.activity);
    responde(t, 71, true, Manifest.permission.POST_NOTIFICATIONS);
    responde(t, 72, true, FINE, Manifest.permission.ACCESS_COARSE_LOCATION);
    // After foreground location is allowed, a dialog explains the background choice before
    // anything more is asked.
    AlertDialog explica = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Localização: escolha \"Permitir o tempo todo\"", shadowOf(explica).getTitle().toString());
    // No screen starts until the dialog is answered.
    assertNull(tela.getNextStartedActivity());
    t.toca(AlertDialog.BUTTON_POSITIVE);
    responde(t, 73, true, BACKGROUND);
    // Battery optimization is the last step. It is started as an activity, not as a permission
    // request.
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, tela.getNextStartedActivity().getAction());
    // Back from the battery screen, nothing is asked again.
    t.controle.pause().resume();
    assertNull(tela.getNextStartedActivity());
  }

  @Test
  public void agoraNaoSegueParaABateria() {
    Telefone t = new Telefone(new Intent());
    responde(t, 71, true, Manifest.permission.POST_NOTIFICATIONS);
    responde(t, 72, true, FINE, Manifest.permission.ACCESS_COARSE_LOCATION);
    // The negative button skips background location. The last request stays 72, and the battery
    // screen opens directly.
    t.toca(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(72, shadowOf(t.activity).getLastRequestedPermission().requestCode);
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        shadowOf(t.activity).getNextStartedActivity().getAction());
  }

  /** A refused request is not asked again: the flow moves on. */
  @Test
  public void recusaNaoRepeteOPedido() {
    Telefone t = new Telefone(new Intent());
    ShadowActivity tela = shadowOf(t.activity);
    responde(t, 71, false, Manifest.permission.POST_NOTIFICATIONS);
    responde(t, 72, false, FINE, Manifest.permission.ACCESS_COARSE_LOCATION);
    // No location: the explanation is skipped and the battery screen comes next.
    assertNull(ShadowAlertDialog.getLatestDialog());
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, tela.getNextStartedActivity().getAction());
    // Coming back from the battery screen after refusals also asks nothing again.
    t.controle.pause().resume();
    assertNull(tela.getNextStartedActivity());
  }

  @Test
  public void ofertaAcendeATela() {
    // Any long under the key oferta turns on showWhenLocked and turnScreenOn. A later intent
    // without it turns them off, and a new offer turns them on again.
    Telefone t = new Telefone(new Intent().putExtra("oferta", 9L));
    assertTrue(shadowOf(t.activity).getShowWhenLocked());
    assertTrue(shadowOf(t.activity).getTurnScreenOn());
    t.controle.newIntent(new Intent());
    assertFalse(shadowOf(t.activity).getShowWhenLocked());
    assertFalse(shadowOf(t.activity).getTurnScreenOn());
    t.controle.newIntent(new Intent().putExtra("oferta", 10L));
    assertTrue(shadowOf(t.activity).getShowWhenLocked());
  }

  /** Below Android 8.1 the window flags do the same. */
  @Test
  public void abaixoDoAndroid27AsFlagsDaJanelaVoltamAoNormal() {
    Telefone t = new Telefone(new Intent());
    int acesa = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    // Forces Build.VERSION.SDK_INT to 26 by reflection, so the path for versions below Android 8.1
    // runs.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
    try {
      t.controle.newIntent(new Intent().putExtra("oferta", 9L));
      // Masking with acesa ignores unrelated window flags, and all three flags must be set. For
      // example, flags holding only KEEP_SCREEN_ON would give a value unequal to acesa.
      assertEquals(acesa, t.activity.getWindow().getAttributes().flags & acesa);
      t.controle.newIntent(new Intent());
      assertEquals(0, t.activity.getWindow().getAttributes().flags & acesa);
    } finally {
      // Set to 35 in finally, so a failing assertion cannot leave the forced SDK level in place
      // for later tests.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
  }

  /** Checks that the pending request is the expected one, then answers it as the system does. */
  static void responde(Telefone t, int codigo, boolean permite, String... permissoes) {
    // Asserts the latest request's code and permissions, then answers the permission activity it
    // started. A wrong step therefore fails here rather than later.
    ShadowActivity tela = shadowOf(t.activity);
    assertEquals(codigo, tela.getLastRequestedPermission().requestCode);
    assertArrayEquals(permissoes, tela.getLastRequestedPermission().requestedPermissions);
    t.permite(permite, tela.getNextStartedActivity());
  }
}
