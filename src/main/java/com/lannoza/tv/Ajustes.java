/*
 * Holds the app's stored settings and its blocking HTTP helpers. Every key, including the screen
 * code and the last update-check time, lives in the single "edgtv" preferences file. get returns
 * status and body as a Respuesta and never throws. descargar streams a file to disk through a
 * temporary name. Both open a new connection per call and disconnect it when done.
 */
package com.lannoza.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Preferencias y helper de red (HttpURLConnection).
 */
final class Ajustes {

    private Ajustes() {
    }

    /**
     * One private preferences file shared by every caller.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("edgtv", Context.MODE_PRIVATE);
    }

    /** El codigo configurado, o null si aun no se configura. */
    static String codigo(Context c) {
        String v = prefs(c).getString("codigo", null);
        // An empty stored string is treated the same as no code.
        return (v == null || v.isEmpty()) ? null : v;
    }

    static void guardarCodigo(Context c, String codigo) {
        prefs(c).edit().putString("codigo", codigo).apply();
    }

    /**
     * En Android 10+ sin el permiso de mostrar encima de otras apps el
     * "abrir al prender" no avanza; la app debe avisarlo.
     */
    static boolean faltaPermisoArranque(Context c) {
        // Before API 29 this never reports anything missing.
        return Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(c);
    }

    /** URL de la pantalla para este codigo. */
    static String urlPantalla(Context c) {
        // Appends the saved code, percent-encoded, as the c parameter.
        return BuildConfig.BASE + "/tv?c=" + Uri.encode(codigo(c));
    }

    /**
     * estado is the HTTP status, or -1 when the request failed; cuerpo is never null when built by
     * get.
     */
    static final class Respuesta {
        final int estado;
        final String cuerpo;

        Respuesta(int estado, String cuerpo) {
            this.estado = estado;
            this.cuerpo = cuerpo;
        }
    }

    /** GET simple; estado -1 si no hubo conexion. Se llama desde hilos de fondo. */
    static Respuesta get(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestProperty("User-Agent", "EDGTV/" + BuildConfig.VERSION_NAME);
            int estado = con.getResponseCode();
            // For statuses of 400 and above the body comes from the error stream, so callers can
            // inspect error bodies such as a 404 payload.
            InputStream is = estado >= 400 ? con.getErrorStream() : con.getInputStream();
            String cuerpo = is == null ? "" : leer(is);
            return new Respuesta(estado, cuerpo);
        } catch (Exception ig) {
            // Any failure, including a timeout or a bad URL, is folded into status -1 with an
            // empty body.
            return new Respuesta(-1, "");
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Descarga a un .parcial y lo renombra recien completo: nunca queda
     * un APK a medio bajar con el nombre final.
     */
    static boolean descargar(String url, File destino) {
        File parcial = new File(destino.getPath() + ".parcial");
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            // Any non-200 status fails before a partial file is created.
            if (con.getResponseCode() != 200) {
                return false;
            }
            try (InputStream in = con.getInputStream();
                    FileOutputStream out = new FileOutputStream(parcial)) {
                byte[] buf = new byte[16384];
                int n;
                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            // The final name appears only after the whole body has been written and both streams
            // are closed.
            return parcial.renameTo(destino);
        } catch (Exception ig) {
            // Removes the incomplete file so a later attempt starts clean.
            parcial.delete();
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream into memory, closes it, and decodes the bytes as UTF-8.
     */
    private static String leer(InputStream is) throws IOException {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) {
            bao.write(buf, 0, n);
        }
        is.close();
        return bao.toString("UTF-8");
    }
}
