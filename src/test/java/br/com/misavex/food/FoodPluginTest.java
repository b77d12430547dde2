/*
 * Checks the HibrydaFood plugin's answers by posting calls through Telefone.chama and looking for
 * fixed JSON fragments in the JavaScript sent back to the web view. Between calls, permission
 * state is changed directly on the shadow application. Each assertion then shows how one grant or
 * denial maps to the local, exata, sempre and notificacao flags, or which request pedeSempre
 * makes.
 */
package br.com.misavex.food;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Telefone.Trabalhador.class)
public class FoodPluginTest {

  private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
  private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
  private static final String BACKGROUND = Manifest.permission.ACCESS_BACKGROUND_LOCATION;

  private Telefone t;

  @Before
  public void abre() {
    t = new Telefone(new Intent());
  }

  @Test
  public void estadoDizVersaoECodigo() throws Exception {
    // The fragment must match character for character, field order included. rodando is false
    // because no service has been started on this fresh Telefone.
    assertTrue(t.chama("estado", "{}").contains(
        "\"success\":true,\"data\":{\"rodando\":false,\"versao\":3,\"codigo\":1}"));
  }

  @Test
  public void permissoesSegueOQueFoiConcedido() throws Exception {
    assertTrue(t.chama("permissoes", "{}").contains(
        "{\"local\":false,\"exata\":false,\"sempre\":false,\"notificacao\":false}"));
    // With coarse plus background, local is true and exata stays false, since exata needs fine.
    // sempre is true because foreground location is held.
    shadowOf(t.activity.getApplication()).grantPermissions(COARSE, BACKGROUND);
    assertTrue(t.chama("permissoes", "{}").contains(
        "{\"local\":true,\"exata\":false,\"sempre\":true,\"notificacao\":false}"));
    // Swapping coarse for fine keeps local true and turns exata on. Granting the notification
    // permission turns notificacao on.
    shadowOf(t.activity.getApplication()).denyPermissions(COARSE);
    shadowOf(t.activity.getApplication()).grantPermissions(FINE, Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(t.chama("permissoes", "{}").contains(
        "{\"local\":true,\"exata\":true,\"sempre\":true,\"notificacao\":true}"));
    // Background alone, without foreground location, does not count as "sempre".
    shadowOf(t.activity.getApplication()).denyPermissions(FINE);
    // Only the three location flags are checked here.
    assertTrue(t.chama("permissoes", "{}").contains("{\"local\":false,\"exata\":false,\"sempre\":false,"));
  }

  @Test
  public void pedeSempreCaminhaDaExataAoSegundoPlano() throws Exception {
    // The shadow records each requestPermissions call, so the last one shows what pedeSempre asked
    // for.
    ShadowActivity tela = shadowOf(t.activity);
    shadowOf(t.activity.getApplication()).grantPermissions(COARSE);
    // With only coarse held, the request is for precise location first: code 75, with fine and
    // coarse in that order.
    assertTrue(t.chama("pedeSempre", "{}").contains("\"success\":true"));
    assertEquals(75, tela.getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[]{FINE, COARSE}, tela.getLastRequestedPermission().requestedPermissions);
    // Once fine is held, the next call asks for background location alone, with code 76.
    shadowOf(t.activity.getApplication()).grantPermissions(FINE);
    t.chama("pedeSempre", "{}");
    assertEquals(76, tela.getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[]{BACKGROUND}, tela.getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void abreAjustesDoApp() throws Exception {
    // Drains the activities started while the activity was set up, so that the next one read
    // should be the one abreAjustes starts.
    while (shadowOf(t.activity).getNextStartedActivity() != null) { }
    assertTrue(t.chama("abreAjustes", "{}").contains("\"success\":true"));
    Intent ajustes = shadowOf(t.activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
    // The screen is the app's own details page, addressed by its package URI.
    assertEquals("package:br.com.misavex.food", ajustes.getDataString());
  }
}
