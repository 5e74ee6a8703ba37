/*
 * Covers PantallaActivity, the full-screen page for the saved code. It checks launcher routing to
 * CodigoActivity when no code exists and the page URL with the code URL-encoded. It also checks
 * the offline notice with its 30-second reload, which errors count, link filtering, remote-control
 * keys that open configuration, and the overlay authorization dialog. The root layout holds the
 * WebView at index 0 and the notice text at 1. WebViewClient callbacks are called by hand, since
 * the shadow WebView only records loaded URLs.
 */
package com.lannoza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PantallaActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<PantallaActivity> conCodigo(String codigo) {
        // The code is saved before the activity is built so onCreate already sees it.
        Ajustes.guardarCodigo(app, codigo);
        return Robolectric.buildActivity(PantallaActivity.class).setup();
    }

    private static ViewGroup raiz(PantallaActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String abierta(PantallaActivity a) {
        // Consumes the next started intent, so a second call gives null unless something else was
        // started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private static void tecla(PantallaActivity a, int accion, int codigo) {
        // Fails unless the activity consumes the key.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(accion, codigo)));
    }

    /**
     * Only isForMainFrame varies, which separates page errors from errors on resources inside the
     * page.
     */
    private static WebResourceRequest pedido(boolean principal) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://pantallas-tv.example/x"); }
            public boolean isForMainFrame() { return principal; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceResponse respuesta(int estado) {
        return new WebResourceResponse("text/html", "utf-8", estado, "x", Collections.emptyMap(), null);
    }

    @Test
    public void lanzadorSinCodigoAbreLaConfiguracionUnaVez() {
        // Both the normal launcher and the leanback TV launcher resolve to PantallaActivity.
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage("com.lannoza.tv");
        assertEquals(PantallaActivity.class.getName(), lanzador.getComponent().getClassName());
        Intent tv = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage("com.lannoza.tv");
        assertEquals(PantallaActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(tv, 0).get(0).activityInfo.name);

        PantallaActivity a = Robolectric.buildActivity(PantallaActivity.class, lanzador).setup().get();
        // Without a code it opens the form; the MENU key right after does not open it a second
        // time.
        assertEquals(CodigoActivity.class.getName(), abierta(a));
        tecla(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        assertNull(abierta(a));
    }

    @Test
    public void muestraLaPaginaYReintentaSinConexion() {
        PantallaActivity a = conCodigo("ab 1/2").get();
        WebView web = (WebView) raiz(a).getChildAt(0);
        TextView aviso = (TextView) raiz(a).getChildAt(1);
        ShadowWebView sw = shadowOf(web);
        WebViewClient cliente = sw.getWebViewClient();
        // The code "ab 1/2" goes in the c parameter with the space as %20 and the slash as %2F.
        String url = "https://pantallas-tv.example/tv?c=ab%201%2F2";
        assertEquals(url, sw.getLastLoadedUrl());

        cliente.onPageStarted(web, url, null);
        // A main-frame error between page start and finish shows the "Sin conexión" notice.
        cliente.onReceivedError(web, pedido(true), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "sin red"; }
        });
        cliente.onPageFinished(web, url);
        assertEquals(View.VISIBLE, aviso.getVisibility());
        assertTrue(aviso.getText().toString().startsWith("Sin conexión"));
        // Loading about:blank makes the reload visible: nothing at 29 s, the page URL again at 30
        // s.
        web.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("about:blank", sw.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(url, sw.getLastLoadedUrl());
        cliente.onPageStarted(web, url, null);
        cliente.onPageFinished(web, url);
        // A load with no error hides the notice.
        assertEquals(View.GONE, aviso.getVisibility());

        // An HTTP 503 on the main frame shows the notice right away.
        cliente.onReceivedHttpError(web, pedido(true), respuesta(503));
        assertEquals(View.VISIBLE, aviso.getVisibility());
        cliente.onPageStarted(web, url, null);
        cliente.onPageFinished(web, url);

        // Neither a subresource error nor a 404 on the main frame brings the notice back, unlike
        // the 503.
        cliente.onReceivedError(web, pedido(false), null);
        cliente.onReceivedHttpError(web, pedido(true), respuesta(404));
        assertEquals(View.GONE, aviso.getVisibility());

        // Returning true means the client takes over the link to otro.example, while the
        // comercio.example page loads inside the WebView.
        assertTrue(cliente.shouldOverrideUrlLoading(web, "https://otro.example/"));
        assertFalse(cliente.shouldOverrideUrlLoading(web, "https://comercio.example/ofertas"));
    }

    @Test
    public void elControlAbreLaConfiguracion() {
        ActivityController<PantallaActivity> c = conCodigo("AB12CD34");
        PantallaActivity a = c.get();
        assertNull(abierta(a));

        // BACK down is consumed without effect; the first BACK up only shows a toast, the second
        // opens the form.
        tecla(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        tecla(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertNull(abierta(a));
        assertEquals("Pulsa ATRÁS otra vez para la configuración", ShadowToast.getTextOfLatestToast());
        tecla(a, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        assertEquals(CodigoActivity.class.getName(), abierta(a));

        for (int codigo : new int[]{KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SETTINGS}) {
            // The activity is paused and resumed between keys, as it is when the form opens over
            // it and closes.
            c.pause().resume();
            tecla(a, KeyEvent.ACTION_DOWN, codigo);
            assertNull(abierta(a));
            tecla(a, KeyEvent.ACTION_UP, codigo);
            assertEquals(CodigoActivity.class.getName(), abierta(a));
        }

        c.pause().resume();
        // A held center key: at 2000 ms with repeat 1 nothing opens, at 3000 ms with repeat 2 the
        // form opens; these two cases do not show whether time or repeat count decides.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(0, 2000, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER, 1)));
        assertNull(abierta(a));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(0, 3000, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER, 2)));
        assertEquals(CodigoActivity.class.getName(), abierta(a));

        // Arrow keys are consumed too.
        tecla(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        tecla(a, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
    }

    @Test
    public void pideAutorizarUnaVezYAvisaElResultado() {
        ActivityController<PantallaActivity> c = conCodigo("AB12CD34");
        // With overlay permission missing, the dialog shows as soon as the activity is set up; its
        // positive button opens the overlay settings for this package.
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ajustes = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ajustes.getAction());
        assertEquals("package:com.lannoza.tv", ajustes.getDataString());

        // Coming back without the permission gives a toast, and a later resume does not show the
        // dialog again: only one dialog was ever shown.
        c.pause().resume();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No quedó autorizada"));
        c.pause().resume();
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());

        // A new activity instance asks again; once the permission is granted, its resume shows the
        // "Listo" toast.
        ActivityController<PantallaActivity> otra = Robolectric.buildActivity(PantallaActivity.class).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSettings.setCanDrawOverlays(true);
        otra.pause().resume();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Listo"));
    }
}
