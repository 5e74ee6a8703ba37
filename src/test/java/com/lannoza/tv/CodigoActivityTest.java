/*
 * Drives CodigoActivity, the code entry form, against the local ServidorTienda. Views are reached
 * by child index in the form's root layout: 3 is the code field, 4 the status line, 5 the save
 * button, 6 the authorize-overlay button and 7 exit, so reordering that layout breaks these tests.
 * comprobar types a code, presses save and polls until the status line leaves "Comprobando…". The
 * cases cover the overlay button, how back and exit close, and each kind of server answer.
 */
package com.lannoza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import stubs.ServidorTienda;

@RunWith(RobolectricTestRunner.class)
public class CodigoActivityTest {

    /** Registra finishAffinity, que Robolectric no distingue de finish. */
    public static class Formulario extends CodigoActivity {
        /**
         * Set when the form calls finishAffinity, so tests can tell closing the whole app apart
         * from finishing only the form.
         */
        boolean todaLaApp;

        @Override
        public void finishAffinity() {
            todaLaApp = true;
            super.finishAffinity();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void servidor() throws Exception {
        ServidorTienda.iniciar(new File("target/apk"));
    }

    private static View vista(CodigoActivity a, int i) {
        // The content view's first child is the form's root layout; i indexes its children.
        return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
    }

    private static String estado(CodigoActivity a) {
        return ((TextView) vista(a, 4)).getText().toString();
    }

    /** Escribe el codigo, pulsa "Guardar" y espera la respuesta del servidor. */
    private static String comprobar(Formulario a, String codigo) throws InterruptedException {
        ((EditText) vista(a, 3)).setText(codigo);
        vista(a, 5).performClick();
        // Up to 500 rounds of 20 ms, idling the main looper each time so the answer posted from
        // the background reaches the status line; on timeout it returns "Comprobando…" and the
        // caller's assertion fails.
        for (int i = 0; i < 500 && estado(a).equals("Comprobando…"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return estado(a);
    }

    private static void cierraA4Segundos(Formulario a) {
        // The looper clock is paused, so idleFor advances it exactly: at 3.9 s the form is still
        // open, at 4.0 s it finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(a.isFinishing());
    }

    @Test
    public void botonDeAutorizarSoloMientrasFalta() {
        ActivityController<Formulario> c = Robolectric.buildActivity(Formulario.class).setup();
        // Robolectric starts without overlay permission, so the authorize button shows.
        View permiso = vista(c.get(), 6);
        assertEquals(View.VISIBLE, permiso.getVisibility());
        permiso.performClick();
        Intent ajustes = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ajustes.getAction());
        assertEquals("package:com.lannoza.tv", ajustes.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        // onResume checks the permission again and hides the button once it is granted.
        c.pause().resume();
        assertEquals(View.GONE, permiso.getVisibility());
    }

    @Test
    public void salirYAtrasCierranLaAppOElFormulario() throws Exception {
        Formulario salir = Robolectric.buildActivity(Formulario.class).setup().get();
        vista(salir, 7).performClick();
        assertTrue(salir.todaLaApp);

        Formulario sinCodigo = Robolectric.buildActivity(Formulario.class).setup().get();
        // With no code saved, back closes the whole app.
        sinCodigo.onBackPressed();
        assertTrue(sinCodigo.todaLaApp);

        Formulario corto = Robolectric.buildActivity(Formulario.class).setup().get();
        // " ab " is rejected before anything is saved, and the save button is enabled again for
        // another try.
        assertEquals("El código tiene 8 letras y números.", comprobar(corto, " ab "));
        assertTrue(vista(corto, 5).isEnabled());
        assertNull(Ajustes.codigo(app));

        Ajustes.guardarCodigo(app, "CAJA12");
        Formulario conCodigo = Robolectric.buildActivity(Formulario.class).setup().get();
        // With a code saved, the field comes prefilled, and back only finishes the form.
        assertEquals("CAJA12", ((EditText) vista(conCodigo, 3)).getText().toString());
        conCodigo.onBackPressed();
        assertTrue(conCodigo.isFinishing());
        assertFalse(conCodigo.todaLaApp);
    }

    @Test
    public void compruebaElCodigoConElServidor() throws Exception {
        Formulario a = Robolectric.buildActivity(Formulario.class).setup().get();
        // NOEXISTE is not in the server's list, so it answers 404; nothing is saved and the form
        // stays open.
        assertEquals("Ese código no existe. Revísalo letra por letra.", comprobar(a, "NOEXISTE"));
        assertNull(Ajustes.codigo(app));
        assertFalse(a.isFinishing());

        // The spaces are trimmed and the letters uppercased before saving as CAJA12, and the form
        // finishes at once.
        comprobar(a, " caja12 ");
        assertEquals("CAJA12", Ajustes.codigo(app));
        assertTrue(a.isFinishing());

        Formulario vencida = Robolectric.buildActivity(Formulario.class).setup().get();
        // The server answers 402 for a listed code whose state is not activa; the code is still
        // saved, uppercased, and the form closes 4 s later.
        assertTrue(comprobar(vencida, "venc1234").startsWith("Código correcto, pero el servicio está vencido."));
        assertEquals("VENC1234", Ajustes.codigo(app));
        cierraA4Segundos(vencida);

        ServidorTienda.detener();
        // With the server stopped, the form keeps the earlier saved code and closes after 4 s; the
        // server is restarted before the asserts so later tests find it up.
        Formulario caido = Robolectric.buildActivity(Formulario.class).setup().get();
        assertTrue(comprobar(caido, "CAJA12").startsWith("No se pudo comprobar ahora."));
        ServidorTienda.iniciar(new File("target/apk"));
        assertEquals("CAJA12", Ajustes.codigo(app));
        cierraA4Segundos(caido);
    }
}
