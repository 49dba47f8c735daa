/*
 * Static helpers for the startup and login flow: requesting the user's device identity, showing a
 * connection-error panel, and choosing the next screen from the user's state. initApp sends an
 * active user to the main screen after a three-second delay and a blocked user to the block
 * screen. It does nothing for a user who is neither. blockDevice and loginView start their screens
 * from whatever Context they receive.
 */
package com.garledex.lam_dew.source.Models.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.UI.CuentaLigada.BloqueoEquipoActivity;
import com.garledex.lam_dew.source.UI.Login.LoginActivity;
import com.garledex.lam_dew.source.UI.Principal.CprincipalActivity;

@SuppressWarnings("WeakerAccess")
public class Login {

    /**
     * Passed unchanged to User.getForIduDevice as its starting value.
     */
    private static final int INTENTOS = 0;

    //region Miscellaneous

    public static void getIduDevice(Context context) {
        User.getForIduDevice(context, INTENTOS);
    }

    /**
     * context must be an Activity whose current layout contains all four views, otherwise the cast
     * or a later view call throws. The progress bar is hidden and the retry panel shown, and focus
     * moves to the retry button so it can be pressed right away.
     */
    public static void setErrorConnection(Context context, String msg) {
        Activity activity = (Activity) context;
        LinearLayout lyErrorConexion = activity.findViewById(R.id.lyReconexion);
        TextView tvErrorConexion = activity.findViewById(R.id.tvErrorConexion);
        LinearLayout lyProgressbar = activity.findViewById(R.id.lyProgressBar);
        Button btnReintentarConexion = activity.findViewById(R.id.btnReintentarConexion);

        tvErrorConexion.setText(msg + "\n");
        lyProgressbar.setVisibility(View.GONE);
        lyErrorConexion.setVisibility(View.VISIBLE);
        btnReintentarConexion.requestFocus(View.FOCUS_UP);
    }

    public static void initApp(User objetousuario, Context context) {
        // isActive is checked first, so a user reporting both active and blocked goes to the main
        // screen.
        if (objetousuario.isActive()) {
            final Intent intent = new Intent(context, CprincipalActivity.class);
            int SPLASH_DURATION = 3000; // 3 seconds
            // new Handler() without a Looper argument binds to the calling thread's looper, so
            // initApp must run on a thread that has one, such as the main thread.
            new Handler().postDelayed(() -> context.startActivity(intent), SPLASH_DURATION);

        } else if (objetousuario.isBlock()) {
            blockDevice(context, objetousuario);
        }
    }
    //endregion

    //region Back

    public static void blockDevice(Context context, User objetousuario) {
        Intent intent = new Intent(context, BloqueoEquipoActivity.class);
        // Periods in the message become commas before it is sent as the "MensajeError" extra, so
        // "Equipo bloqueado." arrives as "Equipo bloqueado,".
        intent.putExtra("MensajeError", objetousuario.getMessage().replace(".", ","));
        intent.putExtra("Usuario", objetousuario.getUserName());
        context.startActivity(intent);
    }

    public static void loginView(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }
    //endregion
}
