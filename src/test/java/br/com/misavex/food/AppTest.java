package br.com.misavex.food;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Telefone.Trabalhador.class)
public class AppTest {
  @Test
  public void abreComHibrydaFood() throws Exception {
    Telefone t = new Telefone(new Intent());
    String r = t.chama("estado", "{}");
    System.out.println(r);
    assertTrue(r.contains("\"success\":true"));
  }
}
