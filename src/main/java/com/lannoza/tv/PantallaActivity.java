/*
 * Runs a full-screen kiosk that shows the configured page in a WebView and consumes remote keys so
 * the viewer cannot leave it. onCreate builds a white FrameLayout holding the WebView with a
 * hidden notice bar above it. onResume loads the URL from Ajustes only when it changed, asks once
 * per session for the overlay permission, then calls Actualizador.revisar. Main-frame load errors
 * or 5xx responses show the notice and schedule a reload on the shared Handler, which onDestroy
 * clears. The fallo flag links onPageStarted, sinConexion and onPageFinished so the notice stays
 * up after a failed load.
 */
package com.lannoza.tv;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * La vitrina a pantalla completa. No se puede salir a la tele:
 *  - ATRÁS dos veces abre la configuración del código.
 *  - MENÚ, AJUSTES (tecla del control) u OK sostenido también la abren.
 * Si la página no carga, avisa y reintenta cada 30 s.
 */
public class PantallaActivity extends Activity {

    /**
     * Window for pairing two BACK releases.
     */
    private static final long ATRAS_DOBLE_MS = 2500;
    /**
     * Delay before reloading after a failure; sinConexion replaces any pending retry, so repeated
     * errors still leave a single timer.
     */
    private static final long REINTENTO_MS = 30000;
    private static final long OK_SOSTENIDO_MS = 3000;   // OK apretado 3 s abre la configuración

    /**
     * Replaced by crearWeb when the render process dies, so code must always read this field
     * instead of keeping its own reference.
     */
    private WebView web;
    private FrameLayout raiz;
    private TextView aviso;
    /**
     * Main-looper handler that holds the single pending retry; onDestroy drops it.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * onPageFinished also fires after an error, so this flag decides whether the notice is hidden;
     * it is set by sinConexion and cleared when a new load starts.
     */
    private boolean fallo;
    /**
     * Time of the last unpaired BACK release; zero means no press is waiting for its pair.
     */
    private long ultimoAtras;
    /**
     * Last URL handed to the WebView, used to skip redundant loads in onResume and to reload after
     * a retry or a render crash.
     */
    private String urlCargada;
    private boolean configAbierta;        // evita abrir la configuración dos veces seguidas
    private boolean fueAAutorizar;        // el usuario fue a Ajustes a otorgar el permiso
    private boolean permisoPreguntado;    // ya se pidió el permiso en esta sesión

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        raiz = new FrameLayout(this);
        raiz.setBackgroundColor(0xFFFFFFFF);

        aviso = new TextView(this);
        aviso.setTextSize(26);
        aviso.setTextColor(0xFFFFFFFF);
        aviso.setBackgroundColor(0xCC1B1B1B);
        aviso.setGravity(Gravity.CENTER);
        // 16 dp converted to pixels.
        int m = (int) (16 * getResources().getDisplayMetrics().density);
        aviso.setPadding(m, m, m, m);
        aviso.setVisibility(View.GONE);

        setContentView(raiz);
        crearWeb();
        // crearWeb inserts the WebView at index 0, so the notice added here stays drawn on top,
        // even over a WebView recreated later.
        raiz.addView(aviso, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void crearWeb() {
        web = new WebView(this);
        web.setBackgroundColor(0xFFFFFFFF);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // Appends a marker to the default user agent so the server can recognise requests from
        // this screen.
        s.setUserAgentString(s.getUserAgentString() + " EDGTV/" + BuildConfig.VERSION_NAME);

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation, so only URLs with the allowed prefix load in
            // place and every other link is silently ignored.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // la pantalla navega sola; nuestros enlaces no deben nunca sacarla del dominio
                return !url.startsWith("https://comercio.example/");
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap img) {
                // A new load clears the previous failure, so a successful retry ends with the
                // notice hidden.
                fallo = false;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                if (!fallo) aviso.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
                // The version check keeps this legacy callback from reporting the same failure
                // that the request-based overload reports on API 23 and later.
                if (Build.VERSION.SDK_INT < 23) sinConexion(); // API<23 no trae el (request, error)
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError e) {
                // Failed images or scripts are ignored; only a failed main document counts as
                // being offline.
                if (Build.VERSION.SDK_INT >= 23 && req.isForMainFrame()) sinConexion();
            }

            @TargetApi(21)
            @Override
            public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse res) {
                // Only status 500 and above on the main document triggers a retry; a 404 page is
                // shown as the server sends it.
                if (req.isForMainFrame() && res.getStatusCode() >= 500) sinConexion();
            }

            @TargetApi(26)
            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                // si el motor web se cae, levantamos uno nuevo sin matar la app
                raiz.removeView(web);
                // The dead view is removed and destroyed, and a fresh one is built in the same
                // slot and reloaded; returning true tells WebView the crash was handled so the app
                // is not killed.
                web.destroy();
                crearWeb();
                web.loadUrl(urlCargada);
                return true;
            }
        });
        // la web va al fondo (índice 0), debajo del aviso
        raiz.addView(web, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void sinConexion() {
        fallo = true;
        aviso.setText("Sin conexión con Comercio Ejemplo. Reintentando cada 30 segundos…");
        aviso.setVisibility(View.VISIBLE);
        // Removing first means a burst of errors restarts one 30 s timer instead of stacking
        // several reloads.
        h.removeCallbacks(reintento);
        h.postDelayed(reintento, REINTENTO_MS);
    }

    private final Runnable reintento = () -> {
        // If this reload also fails, sinConexion runs again and schedules the next attempt, so the
        // cycle continues until a load succeeds.
        if (web != null && urlCargada != null) web.loadUrl(urlCargada);
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from CodigoActivity re-enables the keys that open the configuration.
        configAbierta = false;
        pantallaCompleta();
        // Without a code there is nothing to show, so the page load, the permission prompt and the
        // update check are all skipped.
        if (Ajustes.codigo(this) == null) { abrirConfig(); return; }

        String u = Ajustes.urlPantalla(this);
        // Reloading only on change keeps the page as it was after a dialog or the settings screen;
        // a new code that yields a different URL forces a load.
        if (!u.equals(urlCargada)) {
            urlCargada = u;
            web.loadUrl(u);
        }
        web.onResume();
        if (fueAAutorizar) {
            // volvió de Ajustes del sistema: decirle si quedó autorizada o no
            fueAAutorizar = false;
            // fueAAutorizar is set only when a settings screen actually opened, so this result
            // message appears only after such a visit.
            Toast.makeText(this, Ajustes.faltaPermisoArranque(this)
                    ? "No quedó autorizada. Se lo pediremos otra vez la próxima vez que abra la app."
                    : "Listo: la pantalla se abrirá sola al prender el TV.", Toast.LENGTH_LONG).show();
        } else if (!permisoPreguntado && Ajustes.faltaPermisoArranque(this)) {
            // primera vez: aviso claro y con botón directo, en vez de un lío en Ajustes
            permisoPreguntado = true;
            // permisoPreguntado is a field, so the prompt is offered at most once per activity
            // instance.
            pedirPermisoArranque();
        }
        Actualizador.revisar(this);
    }

    /** Explica cómo autorizar que la pantalla se abra sola al prender el TV. */
    private void pedirPermisoArranque() {
        final String app = getString(R.string.app_name);
        final int m = (int) (24 * getResources().getDisplayMetrics().density);
        TextView cuerpo = new TextView(this);
        cuerpo.setTextSize(22);
        cuerpo.setTextColor(0xFFFFFFFF);
        cuerpo.setPadding(m, m / 2, m, 0);
        cuerpo.setText("Para que la pantalla se abra sola cuando vuelva la luz, hay que autorizarla una sola vez:\n\n"
                + "1. Pulse «Autorizar».\n"
                + "2. En la lista que aparece, busque «" + app + "» y actívelo.\n"
                + "3. Pulse ATRÁS en el control hasta volver a esta pantalla.");
        AlertDialog dlg = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Autorizar que abra sola")
                .setView(cuerpo)
                .setPositiveButton("Autorizar", (d, w) -> abrirAutorizacion())
                .setNegativeButton("Ahora no", null)
                .create();
        // Focus goes to Autorizar so the remote's OK selects it without any navigation.
        dlg.setOnShowListener(d -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus());
        dlg.show();
    }

    private void abrirAutorizacion() {
        // Tries this package's own permission page first and falls back to the general list; if
        // neither exists, the toast tells the user to open the app by hand.
        try {
            // pantalla de ESTA app directo; si no existe, la lista general
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            fueAAutorizar = true;
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
                fueAAutorizar = true;
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(this, "Este TV no tiene esa opción: al prenderlo, abra «"
                        + getString(R.string.app_name) + "» con el control.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Pauses WebView timers and media while the screen is hidden.
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending retry so it cannot reach the destroyed WebView.
        h.removeCallbacksAndMessages(null);
        web.destroy();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Dialogs and toasts can bring the system bars back, so immersive mode is reapplied
        // whenever focus returns.
        if (has) pantallaCompleta();
    }

    // modo inmersivo: sin barras del sistema
    private void pantallaCompleta() {
        // The sticky flag hides bars again on its own after a swipe reveals them.
        getWindow().getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /** Abre la configuración del código sin repetirla si ya está abierta. */
    private void abrirConfig() {
        // Repeated triggers such as key repeats or double presses are ignored until onResume
        // clears the flag.
        if (configAbierta) return;
        configAbierta = true;
        startActivity(new Intent(this, CodigoActivity.class));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        final int code = e.getKeyCode();
        // BACK is always consumed, on both down and up, so the activity never finishes through it;
        // only the release is counted.
        if (code == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                long ahora = System.currentTimeMillis();
                if (ahora - ultimoAtras < ATRAS_DOBLE_MS) {
                    ultimoAtras = 0;     // se consume el doble toque: nunca queda armado de más
                    abrirConfig();
                } else {
                    ultimoAtras = ahora;
                    Toast.makeText(this, "Pulsa ATRÁS otra vez para la configuración",
                            Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        if (code == KeyEvent.KEYCODE_MENU
                || code == KeyEvent.KEYCODE_SETTINGS) {   // 176: el botón de ajustes del control
            // Acting only on release keeps one press from counting twice.
            if (e.getAction() == KeyEvent.ACTION_UP) abrirConfig();
            return true;
        }
        // OK sostenido (3 s) abre la configuración
        if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
            // Repeat events arrive while the key is held; the first one at least OK_SOSTENIDO_MS
            // after the down opens the configuration, and later repeats are stopped by the guard.
            if (e.getAction() == KeyEvent.ACTION_DOWN
                    && e.getRepeatCount() > 0
                    && (e.getEventTime() - e.getDownTime()) >= OK_SOSTENIDO_MS) {
                abrirConfig();
            }
            return true;   // OK nunca hace clic en la vitrina
        }
        // un control remoto NO usa el scroll: si manda flechas, que no muevan nada
        if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Consuming the arrows keeps the page from scrolling or moving focus.
            return true;
        }
        // All other keys, such as volume, follow normal dispatch.
        return super.dispatchKeyEvent(e);
    }
}
