/*
 * Opens the screen activity when this receiver fires, but only once a screen code has been saved.
 */
package com.lannoza.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Arranque extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Sin codigo configurado no hay nada que mostrar.
        if (Ajustes.codigo(context) == null) {
            return;
        }
        try {
            Intent abrir = new Intent(context, PantallaActivity.class);
            // Starting an activity from a receiver's context needs a new task.
            abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(abrir);
        } catch (Exception ignorado) {
        }
    }
}
