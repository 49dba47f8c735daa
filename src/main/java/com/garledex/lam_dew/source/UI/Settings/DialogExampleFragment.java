/*
 * Settings screen built as a leanback guided step: a header with app version, user name and expiry
 * date, then a list of actions. One action takes a PIN and sends it with the user's id to the
 * server. On success it flips the user's adultos flag, stores the user and closes the activity.
 * Checkable actions write the TV or mobile mode through Configuraciones and, when
 * AppUtils.isVersionDev holds, the ExoPlayer or VLC choice through AppParams, each confirmed with
 * a toast.
 */
package com.garledex.lam_dew.source.UI.Settings;

import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.Models.Configuraciones.AppParams;
import com.garledex.lam_dew.source.Models.Configuraciones.Configuraciones;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.Utils.Constantes;
import com.garledex.lam_dew.source.Utils.Utils;
import com.garledex.lam_dew.source.checkUpdate.AppUtils;

import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class DialogExampleFragment extends GuidedStepSupportFragment {

    /**
     * Ids that onGuidedActionClicked matches on; the info-only title rows are given none of them.
     */
    private static final int ACTION_VALIDATE_PIN = 1;
    private static final int ACTION_VERSION_TV = 2;
    private static final int ACTION_VERSION_MOBILE = 3;
    private static final int ACTION_SELECT_PLAYER_EXOPLAYER = 4;
    private static final int ACTION_SELECT_PLAYER_VLC = 5;

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        User user = User.getInstance(getActivity());
        // The version name is appended directly to the title string, followed by a line break.
        String title = getString(R.string.dialog_example_title) + AppUtils.getVersionName(getActivity()) + "\n";
        String description = "Usuario: " + user.getUserName() + "\n\n" + "Fecha Vencimiento: " + user.getFechaVencimiento();
        return new GuidanceStylist.Guidance(title, description, "",
                Objects.requireNonNull(getActivity()).getDrawable(R.mipmap.ic_launcher_foreground));
    }

    @Override
    public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {

        // Title rows are disabled info-only actions that serve as section labels.
        actions.add(new GuidedAction.Builder()
                .title(getString(R.string.dialog_adults))
                .multilineDescription(true)
                .infoOnly(true)
                .enabled(false)
                .build());

        // The typed PIN is kept as the action's description, masked as password text, and read
        // back by executeQuery.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_VALIDATE_PIN)
                .title(getString(R.string.dialog_insert_pin))
                .descriptionEditable(true)
                .descriptionInputType(TYPE_TEXT_VARIATION_PASSWORD | TYPE_CLASS_TEXT)
                .build());

        actions.add(new GuidedAction.Builder()
                .title(getString(R.string.dialog_version_movil))
                .multilineDescription(true)
                .infoOnly(true)
                .enabled(false)
                .build());

        // The stored flag picks which mode action starts checked: true checks the mobile one,
        // false the TV one.
        boolean isMobile = Configuraciones.getIsMobile(getActivity());

        // Both mode actions and, when present, both player actions carry DEFAULT_CHECK_SET_ID,
        // which leanback treats as one radio group, checking at most one of them at a time.
        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_VERSION_TV)
                .title(getString(R.string.dialog_version_movil_activar))
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(!isMobile)
                .build());

        actions.add(new GuidedAction.Builder(getActivity())
                .id(ACTION_VERSION_MOBILE)
                .title(getString(R.string.dialog_version_movil_desactivar))
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                .checked(isMobile)
                .build());

        // The player rows are added only when AppUtils.isVersionDev is true; isVlc picks the
        // checked row the same way isMobile does above.
        if (AppUtils.isVersionDev(getActivity())) {

            boolean isVlc = AppParams.getFlagVLC(getActivity());

            actions.add(new GuidedAction.Builder()
                    .title(getString(R.string.dialog_select_player))
                    .multilineDescription(true)
                    .infoOnly(true)
                    .enabled(false)
                    .build());

            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_SELECT_PLAYER_EXOPLAYER)
                    .title(getString(R.string.dialog_select_player_exoplayer))
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                    .checked(!isVlc)
                    .build());

            actions.add(new GuidedAction.Builder(getActivity())
                    .id(ACTION_SELECT_PLAYER_VLC)
                    .title(getString(R.string.dialog_select_player_vlv))
                    .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID)
                    .checked(isVlc)
                    .build());
        }
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        JSONObject resObj;
        User user = User.getInstance(getActivity());

        // Clicks are told apart by id; any other id does nothing.
        if(ACTION_VALIDATE_PIN == action.getId()){
            resObj = executeQuery(user, action);
            // A null reply does nothing.
            if(resObj != null){
                actionResponse(resObj, user);
            }
        } else if(ACTION_VERSION_MOBILE == action.getId()){
            // Selecting mobile stores true and selecting TV stores false, matching how isMobile is
            // read in onCreateActions.
            Configuraciones.InsertParam(getActivity(), true);
            Utils.showToast(getActivity(), "Versi\u00f3n m\u00f3vil activada");
        } else if(ACTION_VERSION_TV == action.getId()){
            Configuraciones.InsertParam(getActivity(), false);
            Utils.showToast(getActivity(), "Versi\u00f3n TV activada");
        } else if(ACTION_SELECT_PLAYER_EXOPLAYER == action.getId()){
            AppParams.InsertAppParamVlc(getActivity(), false);
            Utils.showToast(getActivity(), "Versi\u00f3n ExoPlayer activada");
        } else if(ACTION_SELECT_PLAYER_VLC == action.getId()){
            AppParams.InsertAppParamVlc(getActivity(), true);
            Utils.showToast(getActivity(), "Versi\u00f3n VLC activada");
        }
    }

    private void actionResponse(JSONObject resObj, User user) {

        try {
            // Either of these two exact messages is shown as a toast and changes nothing; any
            // other message counts as success. A reply without "message" throws JSONException,
            // which is caught, and also changes nothing.
            if(resObj.getString("message").equals("Pin Incorrecto") || resObj.getString("message").equals("Usuario no encontrado") ) {
                Utils.showToast(getActivity(), resObj.getString("message"));
            } else {
                // finish runs only after setAdults has stored the user.
                setAdults(user);
                Objects.requireNonNull(getActivity()).finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setAdults(User user) {

        // Toggles the flag: a user with adultos off is switched on with a toast, one already on is
        // switched off silently. A valid PIN entered twice therefore ends where it started.
        if(!user.isAdultos()) {
            user.setAdultos(true);
            Utils.showToast(getActivity(), R.string.dialog_example_button_toast_positive_clicked);
        } else {
            user.setAdultos(false);
        }
        // The updated user is saved in both branches.
        User.Insert(getActivity(), user);
    }

    private JSONObject executeQuery(User user, GuidedAction action) {
        return new ExecuteTask()
                .getJsonObject(Constantes.URL_ACTIVE_ADULTS + user.getId() + "&pin=" +  action.getDescription(), getActivity());
    }

}
