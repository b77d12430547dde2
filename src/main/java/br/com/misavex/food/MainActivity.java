package br.com.misavex.food;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Pede as permissões do entregador UMA DE CADA VEZ num fluxo guiado:
 * notificação, localização, localização o tempo todo (com uma tela
 * explicando o que escolher) e isenção da otimização de bateria.
 */
public class MainActivity extends BridgeActivity {

    private static final int P_NOTIFICACAO = 71;  // a tela do Android pergunta
    private static final int P_LOCAL = 72;        // a tela do Android pergunta
    private static final int P_SEMPRE = 73;       // explicamos antes de pedir
    private static final int P_BATERIA = 74;      // abrimos a tela certa

    private final Set<Integer> jaPediu = new HashSet<>();
    /**
     * True while a system request or the explanation dialog is open, so onResume does not start a
     * second request on top of it.
     */
    private boolean pedindo = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(FoodPlugin.class);
        super.onCreate(savedInstanceState);
        acendeSeForOferta(getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ao voltar para o app: segue a sequência.
        if (!pedindo) proximoPasso();
    }

    private boolean tem(String perm) {
        return checkSelfPermission(perm)
            == PackageManager.PERMISSION_GRANTED;
    }

    /** Pede o próximo item que falta, sem jamais repetir um já pedido. */
    private void proximoPasso() {
        // Each step uses jaPediu.add, which is false when the code is already present, so every
        // item is asked at most once per activity instance.
        if (isFinishing()) return;
        try {
            // 1. Notificação — Android 13+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !tem(Manifest.permission.POST_NOTIFICATIONS)
                    && jaPediu.add(P_NOTIFICACAO)) {
                pedindo = true;
                requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    P_NOTIFICACAO);
                return;
            }
            // 2. Localização "enquanto usa".
            boolean local = tem(Manifest.permission.ACCESS_FINE_LOCATION)
                || tem(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (!local && jaPediu.add(P_LOCAL)) {
                pedindo = true;
                requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, P_LOCAL);
                return;
            }
            // 3. "Tempo todo" (background) — Android 10+, com uma tela
            //    explicando o que escolher antes do pedido.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && local
                    && !tem(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    && jaPediu.add(P_SEMPRE)) {
                pedindo = true;
                explicaOTempoTodo();
                return;
            }
            // 4. Bateria: pede a isenção uma vez.
            if (jaPediu.add(P_BATERIA)) {
                pedirIsencaoDeBateria();
            }
        } catch (Throwable ignore) {
            // jaPediu already holds the failed step, so the next resume moves past it instead of
            // retrying.
            pedindo = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Depois que o Android responde, segue para o próximo passo.
        if (requestCode >= P_NOTIFICACAO && requestCode <= P_SEMPRE) {
            pedindo = false;
            proximoPasso();
        }
    }

    /** Explica qual opção escolher e então pede a localização em
     *  segundo plano (ACCESS_BACKGROUND_LOCATION). */
    private void explicaOTempoTodo() {
        String rotulo = "Permitir o tempo todo";
        try {
            // From Android 11 (30) the system supplies its own label for the option, so the text
            // matches the settings screen; otherwise the default label stays.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                CharSequence r = getPackageManager()
                    .getBackgroundPermissionOptionLabel();
                if (r != null && r.length() > 0) rotulo = r.toString();
            }
        } catch (Throwable ignore) { }
        // Not cancelable, so the dialog only ends through a button, and both buttons either make
        // the request or clear pedindo.
        new AlertDialog.Builder(this)
            .setTitle("Localização: escolha \"" + rotulo + "\"")
            .setMessage("Para a corrida tocar e o cliente ver você no mapa mesmo com o celular bloqueado, a localização do Hibryda Food precisa estar em \"" + rotulo + "\".\n\nNa próxima tela, toque em \"" + rotulo + "\" e depois volte para o app.")
            .setCancelable(false)
            .setPositiveButton("Abrir e permitir", (d, w) -> {
                try {
                    requestPermissions(
                        new String[]{
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        P_SEMPRE);
                } catch (Throwable e) { pedindo = false; proximoPasso(); }
            })
            .setNegativeButton("Agora não", (d, w) -> {
                pedindo = false;
                proximoPasso();
            })
            .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        acendeSeForOferta(intent);
    }

    /** Se o intent traz uma oferta, a tela acende sozinha, acima da
     *  trava de segurança; sem oferta, volta ao normal. */
    private void acendeSeForOferta(Intent intent) {
        boolean oferta = intent != null && intent.hasExtra(OnlineService.EXTRA_OFERTA);
        try {
            // Both flags follow the intent, so they are switched off again when there is no offer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(oferta);
                setTurnScreenOn(oferta);
            } else if (oferta) {
                getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Throwable ignore) { }
    }

    // Pede ao Android para isentar o app da otimização de bateria.
    private void pedirIsencaoDeBateria() {
        // The battery-optimization exemption does not exist before Android 6 (23).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            PowerManager pm = (PowerManager)
                getSystemService(POWER_SERVICE);
            if (pm == null) return;
            // Already exempt: no settings screen is opened.
            if (pm.isIgnoringBatteryOptimizations(getPackageName())) return;
            Intent i = new Intent(android.provider.Settings
                .ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Throwable ignore) { }
    }
}
