/*
 * Checks at most once every six hours for a newer build of the app and, when one is found,
 * downloads it and starts the system install flow. revisar is the entry point: it gates on a
 * shared in-progress flag and on the "ultima_revision" timestamp, then does the manifest fetch and
 * download on a worker thread through Ajustes. Once the file is ready it hands off to instalar on
 * the UI thread. instalar either asks for the install-from-this-app permission or opens the
 * package installer.
 */
package com.lannoza.tv;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

/**
 * Actualizaciones de la app. Cada 6 horas, como mucho, se lee el manifiesto
 * publico; si hay una version nueva se baja el APK y se pide instalarlo.
 */
final class Actualizador {

    /**
     * Six hours between checks.
     */
    private static final long CADA_MS = 6L * 60 * 60 * 1000;
    /**
     * Guards against a second check starting while one is still running; it is volatile because
     * the worker thread clears it.
     */
    private static volatile boolean enCurso = false;

    private Actualizador() {
    }

    static void revisar(final Activity activity) {
        SharedPreferences p = Ajustes.prefs(activity);
        long ahora = System.currentTimeMillis();
        // With the default of 0 the first call always proceeds.
        if (enCurso || ahora - p.getLong("ultima_revision", 0) < CADA_MS) {
            return;
        }
        enCurso = true;
        // The timestamp is stored before the network work, so a failed or empty check still waits
        // the full interval.
        p.edit().putLong("ultima_revision", ahora).apply();
        new Thread(() -> {
            try {
                Ajustes.Respuesta r = Ajustes.get(BuildConfig.BASE + "/tv-app.json");
                if (r.estado != 200) {
                    return;
                }
                JSONObject mf = new JSONObject(r.cuerpo);
                JSONObject bloque = mf.optJSONObject(BuildConfig.CANAL);
                if (bloque == null) {
                    return;
                }
                int version = bloque.optInt("version", 0);
                String url = bloque.optString("url", "");
                // Only a strictly higher version code than this build is taken, and only from
                // a URL under BASE followed by "/".
                if (version <= BuildConfig.VERSION_CODE
                        || !url.startsWith(BuildConfig.BASE + "/")) {
                    return;
                }
                // En Android 7+ se instala por FileProvider desde la cache interna.
                File carpeta = Build.VERSION.SDK_INT >= 24
                        ? new File(activity.getCacheDir(), "actualizacion") : activity.getExternalCacheDir();
                if (carpeta == null) {
                    return;
                }
                carpeta.mkdirs();
                // The name carries the version, so a file already downloaded for that version is
                // reused instead of fetched again.
                File apk = new File(carpeta, "edgtv-" + version + ".apk");
                if (!apk.exists() && !Ajustes.descargar(url, apk)) {
                    return;
                }
                // instalar shows a Toast and starts activities, so it is posted to the UI thread.
                activity.runOnUiThread(() -> instalar(activity, apk));
            } catch (Exception ig) {
            } finally {
                // Runs on every early return and exception, so the next revisar call is never
                // blocked.
                enCurso = false;
            }
        }).start();
    }

    private static void instalar(Activity activity, File apk) {
        try {
            // From API 26 the app needs per-app permission to request installs; without it the
            // install intent would not go through.
            if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                // al volver, el siguiente chequeo lo reintentara
                Ajustes.prefs(activity).edit().putLong("ultima_revision", 0).apply();
                Toast.makeText(activity, "Hay una actualización: permite instalar apps de Pantalla Ejemplo",
                        Toast.LENGTH_LONG).show();
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 24) {
                // The authority is the package name plus ".archivos" and must match the
                // FileProvider declared under that authority.
                i.setDataAndType(FileProvider.getUriForFile(activity,
                                activity.getPackageName() + ".archivos", apk),
                        "application/vnd.android.package-archive");
                // Lets the installer read the content URI.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                i.setDataAndType(Uri.fromFile(apk),
                        "application/vnd.android.package-archive");
            }
            // NEW_TASK so the installer opens in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i); // el sistema muestra la confirmacion de instalar
        } catch (Exception ig) {
        }
    }
}
