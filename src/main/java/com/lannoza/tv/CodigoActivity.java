/*
 * Builds the screen-code form in code and checks the entered code against the server before saving
 * it. The check runs on a worker thread through Ajustes.get, and the result is applied on the UI
 * thread. Depending on the status, the activity shows a message, saves the code, and closes. It
 * also offers a button to the overlay-permission settings, shown only while Ajustes reports that
 * permission missing, and a way to close the whole app.
 */
package com.lannoza.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Formulario del codigo de pantalla: lo valida contra /api/tv/pantalla
 * y lo guarda. Construido por codigo, sin layouts XML.
 */
public class CodigoActivity extends Activity {

    /**
     * Views kept as fields because comprobar, onResume and pedirPermisoArranque update them after
     * onCreate.
     */
    private EditText campo;
    private TextView estado;
    private Button guardar;
    private Button permiso;

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        // Used to turn dp sizes into pixels.
        float d = getResources().getDisplayMetrics().density;

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setGravity(Gravity.CENTER);
        raiz.setBackgroundColor(0xFF0C2016); // verde muy oscuro
        int pad48 = (int) (48 * d);
        int pad24 = (int) (24 * d);
        raiz.setPadding(pad48, pad24, pad48, pad24);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        raiz.addView(logo, new LinearLayout.LayoutParams(
                (int) (96 * d), (int) (96 * d)));

        raiz.addView(texto(getString(R.string.app_name), 30, true));
        raiz.addView(texto("Escribe el código de esta pantalla (8 letras y números).",
                20, false));

        campo = new EditText(this);
        campo.setTextSize(34);
        campo.setTextColor(0xFFFFFFFF);
        campo.setHintTextColor(0x88FFFFFF);
        campo.setHint("CÓDIGO");
        campo.setGravity(Gravity.CENTER);
        campo.setSingleLine(true);
        // The visible-password variation together with no-suggestions stops the keyboard from
        // autocorrecting the code.
        campo.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Input is uppercased as typed and capped at 8 characters.
        campo.setFilters(new InputFilter[]{
                new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(8)});
        campo.setImeOptions(EditorInfo.IME_ACTION_DONE);
        campo.setLetterSpacing(0.25f);
        // Pre-fills the saved code so it can be corrected.
        String previo = Ajustes.codigo(this);
        if (previo != null) {
            campo.setText(previo);
        }
        // The keyboard's Done action runs the same check as the save button.
        campo.setOnEditorActionListener((v, acc, ev) -> {
            if (acc == EditorInfo.IME_ACTION_DONE) {
                comprobar();
                return true;
            }
            return false;
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                (int) (360 * d), LinearLayout.LayoutParams.WRAP_CONTENT);
        raiz.addView(campo, lp);

        estado = texto("", 18, false);
        raiz.addView(estado);

        guardar = boton("Guardar y mostrar la pantalla");
        guardar.setOnClickListener(v -> comprobar());
        raiz.addView(guardar);

        permiso = boton("Permitir que abra sola al prender el TV");
        permiso.setOnClickListener(v -> pedirPermisoArranque());
        raiz.addView(permiso);

        // cierra toda la app
        Button salir = boton("Salir de la app");
        salir.setOnClickListener(v -> finishAffinity());
        raiz.addView(salir);

        raiz.addView(texto("Versión " + BuildConfig.VERSION_NAME, 14, false));
        setContentView(raiz);
        campo.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // visible solo mientras falte: si ya se concedio desaparece y listo
        permiso.setVisibility(Ajustes.faltaPermisoArranque(this) ? View.VISIBLE : View.GONE);
    }

    private TextView texto(String s, int sp, boolean negrita) {
        TextView tv = new TextView(this);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(0xFFFFFFFF);
        tv.setGravity(Gravity.CENTER);
        if (negrita) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // These paddings are raw pixels, not scaled by density.
        tv.setPadding(0, 8, 0, 8);
        return tv;
    }

    private Button boton(String s) {
        Button b = new Button(this);
        b.setText(s);
        b.setTextSize(18);
        // Keeps the button labels in the case they were written in.
        b.setAllCaps(false); // Button pinta en mayusculas por defecto en algunos temas
        return b;
    }

    private void pedirPermisoArranque() {
        try {
            // Abre directamente "mostrar encima de otras apps" de esta app
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException ig) {
            estado.setText("Este TV no tiene esa opción: al prenderlo, abre «"
                    + getString(R.string.app_name) + "» con el control.");
        }
    }

    private void comprobar() {
        // The code is trimmed and uppercased before the check, and anything shorter than 4
        // characters is rejected without a request.
        String codigo = campo.getText().toString().trim().toUpperCase();
        if (codigo.length() < 4) {
            estado.setText("El código tiene 8 letras y números.");
            return;
        }
        // Disabled while the request is in flight so repeated presses do not start parallel
        // checks; it is re-enabled when the answer arrives.
        guardar.setEnabled(false);
        estado.setText("Comprobando…");
        new Thread(() -> {
            Ajustes.Respuesta r = Ajustes.get(
                    BuildConfig.BASE + "/api/tv/pantalla?c=" + Uri.encode(codigo));
            runOnUiThread(() -> {
                guardar.setEnabled(true);
                // Only a 404 whose body contains the "codigo" key counts as an unknown code; any
                // other outcome saves the code.
                if (r.estado == 404 && r.cuerpo.contains("\"codigo\"")) {
                    estado.setText("Ese código no existe. Revísalo letra por letra.");
                    return;
                }
                // Reached for 200, 402 and every other status, including -1 when there was no
                // connection.
                Ajustes.guardarCodigo(this, codigo);
                if (r.estado == 200) {
                    finish();
                } else if (r.estado == 402) {
                    // el codigo es correcto, pero el servicio esta vencido
                    estado.setText("Código correcto, pero el servicio está vencido. "
                            + "Comunícate con Comercio Ejemplo.");
                    // Waits 4000 ms so the message can be read before the activity closes.
                    campo.postDelayed(this::finish, 4000);
                } else {
                    estado.setText("No se pudo comprobar ahora. Se guardó; "
                            + "la pantalla lo intentará sola.");
                    // Same 4-second delay for the no-connection or unexpected-status case.
                    campo.postDelayed(this::finish, 4000);
                }
            });
        }).start();
    }

    @Override
    public void onBackPressed() {
        // si no hay codigo guardado, "atras" no tiene a donde ir salvo fuera de la app
        if (Ajustes.codigo(this) == null) {
            // With no saved code, the whole task is closed.
            finishAffinity();
        } else {
            finish();
        }
    }
}
