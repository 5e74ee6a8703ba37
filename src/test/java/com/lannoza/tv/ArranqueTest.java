/*
 * Checks the boot receiver: a BOOT_COMPLETED broadcast opens PantallaActivity only once a code is
 * saved. It starts the activity with FLAG_ACTIVITY_NEW_TASK because it starts it outside an
 * activity. The main looper is idled after each broadcast so that delivery runs before the
 * asserts.
 */
package com.lannoza.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void alPrenderAbreLaPantallaSoloConCodigo() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Without a saved code, the broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        Ajustes.guardarCodigo(app, "CAJA12");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent abierta = shadowOf(app).getNextStartedActivity();
        assertEquals(PantallaActivity.class.getName(), abierta.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, abierta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
