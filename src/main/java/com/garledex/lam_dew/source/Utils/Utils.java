/*
 * Static helpers for date checks and Spanish-locale date formatting, connectivity and URL checks
 * and toasts, plus instance methods that call the server for PIN checks and favorites. Methods
 * that hit a problem put user-facing text in the shared MESSAGE_ERROR field instead of throwing.
 * validatePin, showMessage and insertFav use the Context from the one-argument constructor.
 */
package com.garledex.lam_dew.source.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.Models.User.User;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Utils {
    /**
     * Shared User object that starts empty; nothing in this class writes it.
     */
    public static User USUARIO = new User();
    /**
     * Last error or warning text. It is never cleared, so it can still hold an older message after
     * a success.
     */
    public static String MESSAGE_ERROR;
    /**
     * Every date parser and formatter here uses this locale, so weekday and month names come out
     * in Spanish.
     */
    private static Locale DISPLAY_LOCALE = new Locale("es", "MX");
    private Context context;

    public Utils() {
    }

    public Utils(Context context) {
        this.context = context;
    }

    /**
     * Rounds dp times the screen density: 16 dp at density 1.5 gives 24 px.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Compares the yyyy-MM-dd expiry date with today by calendar day. A past date returns false
     * with a renewal message, a future date returns true, and today returns true but still sets a
     * warning.
     */
    public static boolean confirmUserLocal(User user) {
        boolean valid = false;
        try {
            Date currentDate = new Date();
            SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd", DISPLAY_LOCALE);
            Date dateVen = sdfs.parse(user.getFechaVencimiento());
            // Formatting and re-parsing today drops the time of day, so an expiry date of today
            // compares equal instead of before.
            Date Date1 = sdfs.parse(sdfs.format(currentDate));

            if (dateVen.before(Date1)) {
                MESSAGE_ERROR = "Cuenta vencida, favor de renovar los servicios!";
            } else if (Date1.before(dateVen)) {
                valid = true;
            } else {
                MESSAGE_ERROR = "Su cuenta vence el día de hoy, favor de contactar a su proveedor!";
                valid = true;
            }
        } catch (Exception e) {
            // A missing or unparseable expiry date lands here and returns false, with the
            // exception text as the message.
            e.printStackTrace();
            MESSAGE_ERROR = "ERROR EN Exception: " + e.getMessage();
        }
        return valid;
    }

    /**
     * Colors a yyyy-MM-dd due date by whole days left: 3 or fewer is red, including today and past
     * dates, 4 to 7 is yellow, and more is green.
     */
    public static int getColorText(String fecha, Context context) {
        int color = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", DISPLAY_LOCALE);
            Date orderDate = sdf.parse(fecha);
            Date currentDate = sdf.parse(sdf.format(Calendar.getInstance().getTime()));
            long diff = Objects.requireNonNull(orderDate).getTime() - Objects.requireNonNull(currentDate).getTime();
            // Integer division truncates, so a due date 5 days ahead gives 5, which is yellow.
            int day = (int) (diff / (1000 * 60 * 60 * 24));

            if (day <= 3) {
                color = context.getResources().getColor(R.color.red_material);
            } else if (day <= 7) {
                color = context.getResources().getColor(R.color.yellow_material);
            } else {
                color = context.getResources().getColor(R.color.green_material);
            }
        } catch (Exception e) {
            // After a parse failure the method returns 0, which is a fully transparent ARGB color.
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Sends the stored user's name and password with the PIN and returns the reply's boolean
     * adultos field, copying its mensaje into MESSAGE_ERROR. A null reply gives false and leaves
     * the message as it was.
     */
    public boolean validatePin(String pin) {
        boolean code = false;
        try {
            User user = User.getInstance(context);
            // Uri.encode keeps spaces, ampersands or equals signs in the values from breaking the
            // query string.
            String url = Constantes.URL_USUARIO_PIN + Uri.encode(user.getUserName()) + "&password=" + Uri.encode(user.getPassword()) + "&pin=" + Uri.encode(pin);
            JSONObject jPin = new ExecuteTask().getJsonObjectPin(url, context);
            if (jPin != null) {
                MESSAGE_ERROR = jPin.getString("mensaje");
                code = jPin.getBoolean("adultos");
            }
        } catch (Exception e) {
            MESSAGE_ERROR = "ERROR en : " + e.getMessage();
        }
        return code;
    }

    /**
     * Turns yyyy-MM-dd HH:mm:ss into 12-hour time followed by the Spanish weekday and day of
     * month. Here and in the three formatters below, text that fails to parse comes back
     * unchanged.
     */
    public static String formatDateEvent(String fecha) {
        String fecha_p = fecha;
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a  -  EEEE d ", DISPLAY_LOCALE);
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", DISPLAY_LOCALE);
            Date date = inputFormat.parse(fecha);

            if (date != null) {
                fecha_p = outputFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return fecha_p;
    }

    /**
     * Keeps only the date part, as dd/MM/yyyy.
     */
    public static String formatDateEventSports(String fecha) {
        String fecha_p = fecha;
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy", DISPLAY_LOCALE);
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", DISPLAY_LOCALE);
            Date date = inputFormat.parse(fecha);

            if (date != null) {
                fecha_p = outputFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return fecha_p;
    }

    /**
     * Keeps only the time, so 18:30:00 gives 06:30 with the locale's afternoon marker.
     */
    public static String getHoraEvento(String fecha) {
        String fecha_p = fecha;
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a", DISPLAY_LOCALE);
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", DISPLAY_LOCALE);
            Date date = inputFormat.parse(fecha);

            if (date != null) {
                fecha_p = outputFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return fecha_p;
    }

    /**
     * Takes date-only input and spells it out as weekday, day, abbreviated month and year.
     */
    public static String formatEndDate(String fecha) {
        String fecha_p = fecha;
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEEE, d MMM yyyy", DISPLAY_LOCALE);
        try {
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", DISPLAY_LOCALE);
            Date date = inputFormat.parse(fecha);

            if (date != null) {
                fecha_p = outputFormat.format(date);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return fecha_p;
    }

    /**
     * Expects the ConnectivityManager as a plain Object. A null or any other type throws inside
     * the try and counts as offline, with the same message.
     */
    public static boolean isOnline(Object connectivityService) {
        boolean conn = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) connectivityService;
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                conn = true;
            } else {
                MESSAGE_ERROR = "Es necesario contar con conexión a internet, verifique por favor...";
            }
        } catch (Exception e) {
            MESSAGE_ERROR = "Es necesario contar con conexión a internet, verifique por favor...";
        }
        return conn;
    }

    /**
     * get() blocks the caller until MyCheckConnectionsTask yields a status. Only HTTP 200 gives
     * true; other codes or any exception give false.
     */
    public static boolean checkStatus(String uri, Context context) {
        boolean status = false;
        try {
            MyCheckConnectionsTask task = new MyCheckConnectionsTask(context);
            int code = task.execute(uri).get();
            if (code == HttpURLConnection.HTTP_OK) {
                status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public static boolean checkStatus(String uri, Context context, String canal) {
        boolean status = false;
        try {
            MyCheckConnectionsTask task = new MyCheckConnectionsTask(context);
            int code = task.execute(uri).get();
            if (code == HttpURLConnection.HTTP_OK) {
                status = true;
            }
        } catch (Exception e) {
            // This overload shows a toast only when the task throws; a non-200 status returns
            // false with no toast.
            showToast(context, "El canal " + canal + "no está disponible por el momento");

        }
        return status;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, int msg) {
        Toast.makeText(context, context.getString(msg), Toast.LENGTH_LONG).show();
    }

    public void showMessage(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Turns seconds given as text into HH:mm:ss without wrapping hours, so 3725 gives 01:02:05 and
     * 90000 gives 25:00:00. An empty string gives an empty result; null or non-numeric text throws
     * NumberFormatException.
     */
    public static String toHours(String segundo) {
        String hhmmss = "";
        if (!"".equals(segundo)) {
            long seconds = Long.parseLong(segundo);
            hhmmss = String.format("%02d:%02d:%02d", TimeUnit.SECONDS.toHours(seconds),
                    TimeUnit.SECONDS.toMinutes(seconds) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.SECONDS.toSeconds(seconds) % TimeUnit.MINUTES.toSeconds(1));
        }

        return hhmmss;
    }

    /**
     * Runs the same test as isOnline, but it looks up the service itself, sets no message and
     * catches nothing.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * Keeps the text before the first slash of each entry and joins the results after a
     * Categorías: prefix, so {Acción/Aventura, Drama} gives Categorías: Acción, Drama. An empty
     * array gives an empty string without the prefix.
     */
    public static String cleanCategories(String[] separar) {
        StringBuilder viewGenero = new StringBuilder();
        if (separar.length > 0) {
            viewGenero.append("Categorías: ");
            for (int i = 0; i < separar.length; i++) {
                if (separar[i].contains("/")) {
                    String[] separarMas = separar[i].split("/");
                    if (i == 0) {
                        viewGenero.append(separarMas[0]);
                    } else {
                        viewGenero
                                .append(", ")
                                .append(separarMas[0]);
                    }
                } else {
                    if (i == 0) {
                        viewGenero.append(separar[i]);
                    } else {
                        viewGenero
                                .append(", ")
                                .append(separar[i]);
                    }
                }
            }
        }

        return viewGenero.toString();
    }

    /**
     * Replaces every space with an underscore, so Mi Lista becomes Mi_Lista; tabs and other
     * whitespace stay.
     */
    public String removeEmpty(String name) {
        if (name.contains(" ")) {
            return name.replace(' ', '_');
        }
        return name;
    }

    /**
     * Sends the content id, the stored user's id and the content type to the favorites endpoint. A
     * reply message of agregado or eliminado picks the toast, and any other message shows nothing.
     */
    public void insertFav(long id, String contentType, String name) {
        try {
            User user = User.getInstance(context);
            String uri = Constantes.URL_INSERT_FAVORITOS + id + "&cveUsuario=" + user.getId() + "&cveTipoContenido=" + contentType;
            JSONObject jresponse = new ExecuteTask().getJsonObject(uri, context);

            if (jresponse.getString("message").equals("agregado")) {
                showToast(context, name + " Se Agregó a Favoritos");
            } else if (jresponse.getString("message").equals("eliminado")) {
                showToast(context, name + " Se Elimino de Favoritos ");
            }

        } catch (Exception e) {
            // A null reply or a missing message key ends here and is only logged.
            e.printStackTrace();
        }
    }
}
