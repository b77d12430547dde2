package br.com.misavex.food;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Ponte do JS com o serviço nativo:
 *  - HibrydaFood.online({token, base}) → liga o serviço
 *  - HibrydaFood.offline() → desliga
 * Recebe do JS o token do entregador e a base https da integração.
 */
@CapacitorPlugin(name = "HibrydaFood")
public class FoodPlugin extends Plugin {

    @PluginMethod
    public void online(PluginCall call) {
        String token = call.getString("token");
        String base = call.getString("base");

        // Validação do que vem do JS: token obrigatório e base HTTPS.
        if (token == null || token.isEmpty() || base == null
                || !base.startsWith("https://")) {
            call.reject("token e base (https) sao obrigatorios");
            return;
        }

        try {
            Context ctx = getContext();
            Intent svc = new Intent(ctx, OnlineService.class);
            svc.setAction(OnlineService.ACAO_LIGAR);
            svc.putExtra("token", token);
            svc.putExtra("base", base);
            // From Android 8 (26) a background start must use startForegroundService, and the
            // service then has to call startForeground shortly or the system stops it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(svc);
            } else {
                ctx.startService(svc);
            }
            // Resolves once the start request is sent, not once the service is actually running.
            call.resolve();
        } catch (Throwable e) {
            call.reject("nao consegui ligar o servico: " + e.getMessage());
        }
    }

    @PluginMethod
    public void offline(PluginCall call) {
        // Always resolves, even if stopping throws, so going offline never fails on the JS side.
        try {
            Context ctx = getContext();
            ctx.stopService(new Intent(ctx, OnlineService.class));
        } catch (Throwable ignore) { }
        call.resolve();
    }

    /** Pede ao serviço, se estiver rodando, que silencie. */
    @PluginMethod
    public void silenciar(PluginCall call) {
        try {
            // Sends the action only to a service already running, so a plain startService is
            // enough and never starts a new one.
            if (OnlineService.rodando) {
                Context ctx = getContext();
                Intent svc = new Intent(ctx, OnlineService.class);
                svc.setAction(OnlineService.ACAO_SILENCIAR);
                ctx.startService(svc);
            }
        } catch (Throwable ignore) { }
        call.resolve();
    }

    @PluginMethod
    public void estado(PluginCall call) {
        JSObject r = new JSObject();
        r.put("rodando", OnlineService.rodando);
        r.put("versao", 3);
        try {
            // If the package lookup fails, "codigo" is left out rather than failing the call.
            r.put("codigo", getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionCode);
        } catch (Exception ignore) { }
        call.resolve(r);
    }

    private boolean tem(String perm) {
        return getContext().checkSelfPermission(perm)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** O que está concedido hoje. */
    @PluginMethod
    public void permissoes(PluginCall call) {
        JSObject r = new JSObject();
        boolean local = tem(Manifest.permission.ACCESS_FINE_LOCATION)
            || tem(Manifest.permission.ACCESS_COARSE_LOCATION);
        // "sempre" can only be true when some location is granted, fine or coarse.
        r.put("local", local);
        r.put("exata", tem(Manifest.permission.ACCESS_FINE_LOCATION));
        // Background só existe a partir do Android 10 (29); em versões
        // menores o "sempre" já vem junto com a localização normal.
        r.put("sempre", local && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || tem(Manifest.permission.ACCESS_BACKGROUND_LOCATION)));
        // Below Android 13 (33) there is no notification runtime permission, so it counts as
        // granted.
        r.put("notificacao", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || tem(Manifest.permission.POST_NOTIFICATIONS));
        call.resolve(r);
    }

    /** Pede o "permitir o tempo todo": sem localização exata, pede
     *  primeiro a localização; depois, a de segundo plano. */
    @PluginMethod
    public void pedeSempre(PluginCall call) {
        // Request codes 75 and 76 fall outside the 71–73 range MainActivity reacts to, so these
        // answers do not advance its guided flow.
        try {
            Activity a = getActivity();
            // With only coarse location granted, this asks for fine location again instead of
            // moving on to background.
            if (!tem(Manifest.permission.ACCESS_FINE_LOCATION)) {
                a.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 75);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Na segunda leva o Android abre a tela certa do 10 em diante.
                a.requestPermissions(new String[]{
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 76);
            }
            // Resolves right after asking; the user's answer has to be read later through
            // permissoes.
            call.resolve();
        } catch (Throwable e) {
            call.reject("nao consegui pedir: " + e.getMessage());
        }
    }

    /** Abre a tela de detalhes do app nos Ajustes. */
    @PluginMethod
    public void abreAjustes(PluginCall call) {
        try {
            Intent i = new Intent(
                android.provider.Settings
                    .ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse(
                "package:" + getContext().getPackageName()));
            // NEW_TASK lets startActivity work from a context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Throwable e) {
            call.reject("nao consegui abrir: " + e.getMessage());
        }
    }
}
