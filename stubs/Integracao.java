// Stand-in for the courier integration server, the app's only network peer, which cannot be had
// here: HTTPS on this machine, one courier token, the courier's state as the app reads it, and the
// positions it sends, printed. Start it from the project's root: java stubs/Integracao.java TOKEN [PORT]
// Its key is made by keytool at the first start, in target/chave.p12 (password changeit); the
// app's JVM trusts that file (pom.xml, argLine).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Integracao {

  /** As after the courier went online in the web app: online, no ride, no offer. */
  static volatile String estado = "{\"online\":true,\"corrida\":null,\"oferta\":null}";

  public static void main(String[] args) throws Exception {
    String token = args[0];
    int porta = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
    char[] senha = "changeit".toCharArray();
    File chave = new File("target/chave.p12");
    if (!chave.exists()) {
      chave.getParentFile().mkdirs();
      new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
          "-keyalg", "RSA", "-keystore", chave.getPath(), "-storepass", "changeit",
          "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650")
          .inheritIO().start().waitFor();
    }
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(chave)) { ks.load(in, senha); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, senha);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer servidor = HttpsServer.create(new InetSocketAddress("localhost", porta), 0);
    servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
    servidor.createContext("/api/motoboys/estado", x -> {
      if (!autorizado(x, token)) return;
      String metodo = x.getRequestMethod();
      if (metodo.equals("PUT")) {
        // How the dispatching side changes the courier's state; the app never calls it.
        estado = corpo(x);
        responde(x, 200, estado);
      } else if (metodo.equals("GET")) {
        responde(x, 200, estado);
      } else {
        responde(x, 405, "");
      }
    });
    servidor.createContext("/api/motoboys/posicao", x -> {
      if (!autorizado(x, token)) return;
      if (!x.getRequestMethod().equals("POST")) { responde(x, 405, ""); return; }
      System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " posição " + corpo(x));
      responde(x, 200, "{\"ok\":true}");
    });
    servidor.start();
    System.out.println("Integração em https://localhost:" + porta);
  }

  /** Only the courier's token passes; any other gets 401. */
  static boolean autorizado(HttpExchange x, String token) throws java.io.IOException {
    if (("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) return true;
    responde(x, 401, "{\"erro\":\"token\"}");
    return false;
  }

  static String corpo(HttpExchange x) throws java.io.IOException {
    return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  static void responde(HttpExchange x, int codigo, String corpo) throws java.io.IOException {
    System.out.println(LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + x.getRequestMethod()
        + " " + x.getRequestURI() + " " + codigo + (x.getRequestMethod().equals("GET") ? " " + corpo : ""));
    byte[] b = corpo.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(codigo, b.length == 0 ? -1 : b.length);
    x.getResponseBody().write(b);
    x.close();
  }
}
