/*
 * Blocking screen that shows an error message and the user name taken from the intent, and lets
 * the user leave the app. Ten seconds after onPostCreate it passes itself to User.validUserTask.
 * The close button and the back key both call closeAPP. closeAPP starts the splash activity that
 * matches the device type, with CLEAR_TOP and SHOULD_FINISH set.
 */
package com.garledex.lam_dew.source.UI.CuentaLigada;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Mobile.SplashMobileActivity;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.UI.Login.SplashActivity;
import com.garledex.lam_dew.source.UI.Principal.CprincipalFragment;

public class BloqueoEquipoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_bloqueo_equipo);
        TextView txtMensaje = this.findViewById(R.id.txtBloqueoEquipo);
        // Both extras are joined by string conversion, so a missing one shows as the text "null".
        String mensaje = "\n" + this.getIntent().getSerializableExtra("MensajeError")
                + " favor de contactar a tu proveedor. \n\n  Usuario: " +
                this.getIntent().getSerializableExtra("Usuario")
                + "\n\n";
        Button btnCerrarAPP = this.findViewById(R.id.btnCloseAPP);
        txtMensaje.setText(mensaje);
        btnCerrarAPP.setOnClickListener(v -> this.closeAPP());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once per creation, 10000 ms after onPostCreate; the Handler is bound to the main
        // thread's looper.
        new Handler()
                .postDelayed(() -> {
                    User.validUserTask(this);
                }, 10000L);
    }

    private void closeAPP() {
        {
            //Verifico si es Movil o TV para utilizar el splash correspondiente.
            Intent intent;
            // The static IS_MOBILE flag on CprincipalFragment chooses between the mobile splash
            // and the TV splash.
            if (CprincipalFragment.IS_MOBILE)
                intent = new Intent(this, SplashMobileActivity.class);
            else
                intent = new Intent(this, SplashActivity.class);

            //Cerramos la APP.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The extra's key comes from SplashMobileActivity even when the intent targets
            // SplashActivity.
            intent.putExtra(SplashMobileActivity.SHOULD_FINISH, true);
            this.startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // closeAPP starts the splash first, and the default back handling runs after it.
        this.closeAPP();
        super.onBackPressed();
    }
}
