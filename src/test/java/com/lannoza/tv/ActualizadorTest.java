/*
 * Tests the app's self-update check, which runs when PantallaActivity opens with a saved code.
 * When the local store server publishes a higher APK, the check ends in one of two ways: an
 * install intent for a copy of the APK in the cache, or a request for the unknown-sources
 * permission. When the published version is not higher, nothing happens. vaciarCarpeta runs around
 * every test and empties the served folder. esperarRevision blocks until the background check has
 * finished and its results have reached the main thread.
 */
package com.lannoza.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorTienda;

@RunWith(RobolectricTestRunner.class)
public class ActualizadorTest {

    /**
     * Folder served by ServidorTienda; tests publish fake APKs here as edgtv-N.apk, and the server
     * offers the highest N.
     */
    private static final File CARPETA = new File("target/apk");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void vaciarCarpeta() throws Exception {
        esperarRevision();
        CARPETA.mkdirs();
        for (File f : CARPETA.listFiles()) {
            f.delete();
        }
        // iniciar returns at once when a server is already up, so the folder served stays the
        // first one given in the JVM.
        ServidorTienda.iniciar(CARPETA);
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Espera a que termine la revision en curso y corre lo que dejo en el hilo principal. */
    private static void esperarRevision() throws Exception {
        Field enCurso = Actualizador.class.getDeclaredField("enCurso");
        enCurso.setAccessible(true);
        // Polls the private static flag enCurso, at most 500 times 20 ms, about 10 seconds;
        // getBoolean(null) works only because the field is static.
        for (int i = 0; i < 500 && enCurso.getBoolean(null); i++) {
            Thread.sleep(20);
        }
        // Runs what the background check posted to the main looper, such as the started intent or
        // the toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<PantallaActivity> publicarYAbrir(int version) throws Exception {
        Files.write(new File(CARPETA, "edgtv-" + version + ".apk").toPath(), new byte[]{80, 75, 3, 4});
        // A saved code makes PantallaActivity show the page instead of opening CodigoActivity,
        // which is what starts the check.
        Ajustes.guardarCodigo(app, "CAJA12");
        ActivityController<PantallaActivity> c = Robolectric.buildActivity(PantallaActivity.class).setup();
        esperarRevision();
        return c;
    }

    @Test
    public void descargaEInstalaLaVersionNueva() throws Exception {
        // With install permission granted, the check goes straight to the install intent; the
        // other tests leave it off.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<PantallaActivity> c = publicarYAbrir(4);
        Intent instalar = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("content://com.lannoza.tv.archivos/actualizacion/edgtv-4.apk", instalar.getDataString());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        // The read grant lets the installer open the content URI served by the app's own provider.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION,
                instalar.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File carpeta = new File(app.getCacheDir(), "actualizacion");
        assertArrayEquals(new byte[]{80, 75, 3, 4},
                Files.readAllBytes(new File(carpeta, "edgtv-4.apk").toPath()));
        assertArrayEquals(new String[]{"edgtv-4.apk"}, carpeta.list());

        // antes de 6 horas no se pregunta otra vez
        long ultima = Ajustes.prefs(app).getLong("ultima_revision", 0);
        // Publishing version 5 and sleeping 5 ms means a new check would store a different
        // timestamp; the pause and resume gives it the chance, and the unchanged value shows the
        // check was skipped.
        Files.write(new File(CARPETA, "edgtv-5.apk").toPath(), new byte[]{1});
        Thread.sleep(5);
        c.pause().resume();
        esperarRevision();
        assertEquals(ultima, Ajustes.prefs(app).getLong("ultima_revision", 0));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void sinPermisoDeInstalarLoPideYReintenta() throws Exception {
        ActivityController<PantallaActivity> c = publicarYAbrir(4);
        Intent ajustes = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.getAction());
        assertEquals("package:com.lannoza.tv", ajustes.getDataString());
        assertEquals("Hay una actualización: permite instalar apps de Pantalla Ejemplo",
                ShadowToast.getTextOfLatestToast());
        // The key holds 0 (a missing key would give -1), so the next resume checks again instead
        // of waiting 6 hours.
        assertEquals(0, Ajustes.prefs(app).getLong("ultima_revision", -1));
    }

    @Test
    public void versionNoMayorNoDescargaNada() throws Exception {
        // Version 3 is not higher than the installed one, so not even the cache folder is created.
        ActivityController<PantallaActivity> c = publicarYAbrir(3);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertFalse(new File(app.getCacheDir(), "actualizacion").exists());
    }
}
