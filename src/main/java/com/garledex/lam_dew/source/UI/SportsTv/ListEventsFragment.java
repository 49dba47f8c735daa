/*
 * Shows a list of sports events or fixed channels for the hosting SportsTvActivity and drives
 * playback from it. onActivityCreated binds views from the activity's layout, and 3000 ms later
 * getData fetches the list for fijos or liveCatChannels, fills the ListView, attaches listeners
 * and plays the first entry. Clicks, long presses and D-pad keys forwarded through onKeyEvent move
 * the shared canal and pos, resolve a stream address with loadUri and pass canal.getLiga() to the
 * activity. A bottom details panel is shown while navigating and hidden by a Timer after
 * HIDE_BOTTOM_DELAY, with the hide posted back through mHandler.
 */
package com.garledex.lam_dew.source.UI.SportsTv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Adapters.ListSportsAdapter;
import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.ExoPlayer.ExoFragment;
import com.garledex.lam_dew.source.Models.Configuraciones.Configuraciones;
import com.garledex.lam_dew.source.Models.LiveTV.LiveCatChannels;
import com.garledex.lam_dew.source.Models.Sports.Canal;
import com.garledex.lam_dew.source.Models.Sports.CanalList;
import com.garledex.lam_dew.source.Models.User.User;
import com.garledex.lam_dew.source.Utils.Constantes;
import com.garledex.lam_dew.source.Utils.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ListEventsFragment extends Fragment {

    private List<Canal> listChannels;
    private ListSportsAdapter listAdapter;
    private ListView lvChannels;
    private FrameLayout listChannelsSportsLayout;
    private LinearLayout linearDiv;
    private ImageView imgPortada, ivIconoTopDetail;
    private ImageView ivIconoDetail;
    private TextView tvCategoryChannel, tvNowChannel, tvDuration, tvLVDescEvent, tvDuration_bottom, tvLVDescEvent_bottom;
    private TextView tvCategoryChannel_bottom, tvNowChannel_bottom;
    private ImageButton prev_button, next_button, btnCloseFullScreen;
    private RecyclerView categoriesLayout;
    /**
     * Index that eventUp and eventDown step from, with wraparound at both ends.
     */
    private int pos = 0;
    private boolean isPlaying = false, fijos;
    private ImageView imgPortada_bottom;
    private View bottom_view;
    private boolean showDetailsBottom = false;
    /**
     * Index that setPosition restores as the ListView selection.
     */
    private int currentPosition = 0;
    // Canal que se reproduce mientras se manipulan los demas
    private Canal canalPlaying = new Canal();
    private LiveCatChannels liveCatChannels = new LiveCatChannels();
    /**
     * Milliseconds the bottom panel stays visible after the last navigation.
     */
    private static final int HIDE_BOTTOM_DELAY = 5000;
    /**
     * Created on the thread that builds the fragment, so work posted here runs on that thread
     * rather than on the Timer's own thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * A cancelled Timer cannot schedule again, so startBottomInfoTimer replaces it each time.
     */
    private Timer mHideBottomInfo = new Timer();

    public boolean isFijos() {
        return fijos;
    }

    public void setFijos(boolean fijos) {
        this.fijos = fijos;
    }

    public Canal getCanalPlaying() {
        return canalPlaying;
    }

    public void setCanalPlaying(Canal canalPlaying) {
        this.canalPlaying = canalPlaying;
    }

    public void setLiveCatChannels(LiveCatChannels liveCatChannels) {
        this.liveCatChannels = liveCatChannels;
    }

    @SuppressLint("ResourceType")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        progressBar = requireActivity().findViewById(R.id.pbLoading);
        progressBar.setVisibility(View.VISIBLE);
        init();
        // getData reads fijos and liveCatChannels, so both must be set before this delayed call
        // fires on the main looper.
        new Handler().postDelayed(this::getData, 3 * 1000);
    }

    /**
     * Channel last clicked, selected or stepped to; loadUri and getUriApi act on this one, not on
     * canalPlaying.
     */
    private Canal canal = new Canal();

    private void addListener() {

        // On mobile a click refreshes the top details, because there the selection listener does
        // not fire from D-pad focus; playback only starts for a confirmed local user.
        lvChannels.setOnItemClickListener((parent, view, position, id) -> {
            canal = listChannels.get(position);
            setCanalPlaying(canal);
            if (Configuraciones.getIsMobile(view.getContext())) {
                setInfoTopDetails(canal, view.getContext());
            }
            if (Utils.confirmUserLocal(User.getInstance(getActivity()))) {
                loadUri();
                currentPosition = position;
                pos = position;
                ((SportsTvActivity) requireActivity()).playChannel(canal.getLiga());
                isPlaying = true;
            } else {
                Utils.showToast(getActivity(), Utils.MESSAGE_ERROR);
            }
        });

        // A long press plays in full screen, hides the lists and starts the countdown to hide the
        // bottom info. It is reported handled, so its release is no click.
        lvChannels.setOnItemLongClickListener((parent, view, position, id) -> {
            if (Utils.confirmUserLocal(User.getInstance(getActivity()))) {
                canal = listChannels.get(position);
                setCanalPlaying(canal);
                loadUri();
                pos = position;
                currentPosition = position;
                ((SportsTvActivity) requireActivity()).playChannelAndFullScreen(canal.getLiga());
                enableAll(false);
                startBottomInfoTimer();
            } else {
                Utils.showToast(getActivity(), Utils.MESSAGE_ERROR);
            }
            return true;
        });

        // Moving focus updates canal and the top details without playing, so canal can differ from
        // canalPlaying until a key resets it.
        lvChannels.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                canal = listChannels.get(position);
                currentPosition = position;
                setInfoTopDetails(canal, view.getContext());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Cancelling first keeps one countdown: two presses 2 s apart hide the panel 5 s after the
     * second, not after the first.
     */
    private void startBottomInfoTimer() {
        if (mHideBottomInfo != null) {
            mHideBottomInfo.cancel();
        }
        mHideBottomInfo = new Timer();
        mHideBottomInfo.schedule(new HideBottomInfoTask(), HIDE_BOTTOM_DELAY);
    }

    /**
     * Fixed channels use their icon for both images and blank the time fields; events show poster,
     * time and category icon. A null category or empty description falls back to the current
     * category name.
     */
    private void setInfoTopDetails(Canal canal, Context context) {
        if (!canal.isEsFijo()) {
            // A missing or empty category description falls back to the current category's name.
            if (canal.getCategoria() != null && !canal.getCategoria().getDescripcion().isEmpty())
                tvCategoryChannel.setText(canal.getCategoria().getDescripcion());
            else
                tvCategoryChannel.setText(liveCatChannels.getCategoria());

            tvNowChannel.setText(canal.getTitle());
            tvDuration.setText(Utils.formatDateEventSports(canal.getAhora()));
            tvLVDescEvent.setText(Utils.getHoraEvento(canal.getAhora()));

            if (!canal.getPoster().isEmpty())
                Glide.with(context).load(canal.getPoster()).into(imgPortada);

            if (canal.getCategoria() != null && !canal.getCategoria().getIcono().isEmpty())
                Glide.with(context).load(canal.getCategoria().getIcono()).into(ivIconoTopDetail);

        } else {
            tvCategoryChannel.setText("Canales Fijos");
            tvNowChannel.setText(canal.getTitle());
            tvDuration.setText("");
            tvLVDescEvent.setText("");
            Glide.with(context).load(canal.getIcono()).into(imgPortada);
            Glide.with(context).load(canal.getIcono()).into(ivIconoTopDetail);
        }
    }

    @SuppressLint("CheckResult")
    private void init() {
        // Every view is looked up in the activity, so its layout must hold all these ids before
        // onActivityCreated.
        categoriesLayout = requireActivity().findViewById(R.id.listViewCatsSports);
        linearDiv = requireActivity().findViewById(R.id.linearDiv);
        listChannelsSportsLayout = requireActivity().findViewById(R.id.list_channels_sports);
        lvChannels = requireActivity().findViewById(R.id.listViewChannelsSports);
        imgPortada = requireActivity().findViewById(R.id.img_portada_Sports);
        tvCategoryChannel = requireActivity().findViewById(R.id.tvLVTitleSports);
        tvNowChannel = requireActivity().findViewById(R.id.tvLVNowSports);
        tvDuration = requireActivity().findViewById(R.id.tvLVDurationEvent);
        tvLVDescEvent = requireActivity().findViewById(R.id.tvLVDescEvent);
        bottom_view = requireActivity().findViewById(R.id.bottom_detail);
        prev_button = requireActivity().findViewById(R.id.btn_prev);
        next_button = requireActivity().findViewById(R.id.btn_next);
        btnCloseFullScreen = requireActivity().findViewById(R.id.btnCloseFullScreen);
        ivIconoTopDetail = requireActivity().findViewById(R.id.ivIconoTopDetail);
        ivIconoDetail = requireActivity().findViewById(R.id.ivIconoDetail);
        imgPortada_bottom = requireActivity().findViewById(R.id.img_bottom_Sports);
        tvCategoryChannel_bottom = requireActivity().findViewById(R.id.tvLVTitleSports_bottom);
        tvNowChannel_bottom = requireActivity().findViewById(R.id.tvLVNowSports_bottom);
        tvDuration_bottom = requireActivity().findViewById(R.id.tvLVDurationEvent_bottom);
        tvLVDescEvent_bottom = requireActivity().findViewById(R.id.tvLVDescEvent_bottom);

        // The list stays empty until getData supplies an adapter.
        lvChannels.setAdapter(null);

        // The bottom category icon is hidden for fixed channels, so fijos must be set before
        // onActivityCreated as well.
        if (isFijos())
            ivIconoDetail.setVisibility(View.GONE);
        else
            ivIconoDetail.setVisibility(View.VISIBLE);
    }

    private ProgressBar progressBar;

    /**
     * Picks the source: fixed channels when fijos; all events when the category key is -1;
     * otherwise the events URL with the key appended, so key 12 fetches URL_EVENTOS_ESPECIALES +
     * "12". An exception before the progress bar is hidden leaves it showing and the list empty.
     */
    private void getData() {
        try {
            if (isFijos()) {
                listChannels = CanalList.setupFijos(new ExecuteTask().getJSONArray(
                        Constantes.URL_CANALES_FIJOS, getActivity()));
            } else {
                if (liveCatChannels.getCve() == -1) {
                    listChannels = CanalList.setupChannels(new ExecuteTask().getJSONArray(
                            Constantes.URL_EVENTOS_ESPECIALES_TODOS, getActivity()));
                } else {
                    listChannels = CanalList.setupChannels(new ExecuteTask().getJSONArray(
                            Constantes.URL_EVENTOS_ESPECIALES + liveCatChannels.getCve(), getActivity()));
                }
            }

            showList();
            // Listeners are attached only once listChannels exists, since each handler indexes
            // into it.
            addListener();
            progressBar.setVisibility(View.INVISIBLE);

            // With an empty list nothing is chosen or played and canal stays a fresh Canal.
            if (listChannels.size() > 0) {
                canal = listChannels.get(0);
                setCanalPlaying(canal);
                if (Configuraciones.getIsMobile(getActivity()))
                    setInfoTopDetails(canal, getActivity());
                loadUri();
                currentPosition = 0;
                pos = 0;
                ((SportsTvActivity) requireActivity()).playChannel(canal.getLiga());
                isPlaying = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showList() {
        listAdapter = new ListSportsAdapter(getActivity(), listChannels);
        lvChannels.setAdapter(listAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A channel without a direct url asks the API for a JSON object whose "url" becomes liga and
     * whose "id" is kept; a channel with a url just copies it into liga. On JSONException liga
     * keeps its earlier value, which the caller then plays.
     */
    private void loadUri() {
        JSONObject jsonObject;
        try {
            if (canal.getUrl() == null) {
                jsonObject = new ExecuteTask().getJsonObject(getUriApi(), getActivity());
                canal.setLiga(jsonObject.getString("url"));
                canal.setIdUrl(jsonObject.getLong("id"));
            } else
                canal.setLiga(canal.getUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Three cases: an event with idFijo above 0 resolves as that channel; an event otherwise
     * resolves by its own id, so id 40 with idFijo 0 gives URL_EVENTO + "40"; a fixed channel
     * resolves as URL_CANAL + its id.
     */
    String getUriApi() {
        return !canal.isEsFijo() ?
                canal.getIdFijo() > 0 ?
                        Constantes.URL_CANAL + canal.getIdFijo() :
                        Constantes.URL_EVENTO + canal.getId() :
                Constantes.URL_CANAL + canal.getId();
    }

    /**
     * In full screen every key goes to eventsControl; outside it only MENU on a non-mobile device
     * acts, toggling into full screen.
     */
    void onKeyEvent(int keyCode) {
        final boolean isFullScreen = ((SportsTvActivity) requireActivity()).exoFragment.isFullscreen();
        if (isFullScreen)
            eventsControl(keyCode, false);
        else if (keyCode == KeyEvent.KEYCODE_MENU && !Configuraciones.getIsMobile(getContext())) {
            keyCodeMenuExoplayer();
        }
    }

    private void eventsControl(int keyCode, boolean isVLC) {
        boolean isMobile = Configuraciones.getIsMobile(getContext());
        ExoFragment exoFragment = ((SportsTvActivity) requireActivity()).exoFragment;

        // UP and DOWN play the neighbouring entry and make it the playing channel; CENTER on TV
        // restarts the player and resets canal to the playing channel, undoing any browsing by
        // focus; other keys are ignored.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                showInfo();
                eventUp();
                setCanalPlaying(canal);
                setInfoTopDetails(canal, getActivity());
                startBottomInfoTimer();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showInfo();
                eventDown();
                setCanalPlaying(canal);
                setInfoTopDetails(canal, getActivity());
                startBottomInfoTimer();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (!isMobile && !isVLC) {
                    exoFragment.releasePlayer();
                    exoFragment.initializePlayer();
                }
                canal = getCanalPlaying();
                showInfo();
                startBottomInfoTimer();
                break;
            case KeyEvent.KEYCODE_MENU:
                if (!isVLC)
                    keyCodeMenuExoplayer();
                else
                    keyCodeMenuVLC();
                break;
        }
    }

    /**
     * TV only: from full screen it shows the playing channel's details and minimizes; otherwise it
     * goes full screen, hides the lists and starts the hide countdown.
     */
    private void keyCodeMenuExoplayer() {
        boolean isMobile = Configuraciones.getIsMobile(getContext());
        ExoFragment exoFragment = ((SportsTvActivity) requireActivity()).exoFragment;
        if (!isMobile) {
            if (exoFragment.isFullscreen()) {
                setInfoTopDetails(getCanalPlaying(), getActivity());
                ((SportsTvActivity) requireActivity()).minimize();
            } else {
                ((SportsTvActivity) requireActivity()).setFullScreen();
                enableAll(false);
                startBottomInfoTimer();
            }
        }
    }

    private void keyCodeMenuVLC() {
        boolean isMobile = Configuraciones.getIsMobile(getContext());
        if (!isMobile)
            ((SportsTvActivity) requireActivity()).setFullScreen();
    }

    /**
     * The bottom panel is filled from canal before being made visible, so the caller must set
     * canal first.
     */
    public void showInfo() {
        showDetailsBottom = true;
        updateCurrentChannel();
        controlElementsDetailsBottom(showDetailsBottom);
    }

    private void hideInfo() {
        showDetailsBottom = false;
        updateCurrentChannel();
        controlElementsDetailsBottom(showDetailsBottom);
    }

    /**
     * Steps down with wraparound: with 3 entries pos 2 goes to 0 and pos 0 to 1. A null or empty
     * list makes this a no-op, since pos 0 <= -1 fails.
     */
    void eventDown() {
        if (listChannels != null && pos <= listChannels.size() - 1) {
            if (pos == listChannels.size() - 1) pos = 0;
            else increment();

            canal = listChannels.get(pos);
            currentPosition = pos;
            updateCurrentChannel();
            loadUri();
            ((SportsTvActivity) requireActivity()).playChannel(canal.getLiga());
        }

    }

    /**
     * Steps up with wraparound: with 3 entries pos 0 goes to 2, pos 2 to 1.
     */
    void eventUp() {
        if (listChannels == null || listChannels.isEmpty()) return;
        if (pos > 0) {
            decrement();
        } else pos = listChannels.size() - 1;
        canal = listChannels.get(pos);
        currentPosition = pos;
        updateCurrentChannel();
        loadUri();
        ((SportsTvActivity) requireActivity()).playChannel(canal.getLiga());
    }

    private void increment() {
        pos += 1;
    }

    private void decrement() {
        pos -= 1;
    }

    /**
     * The prev, next and close buttons appear only on mobile; on TV only the panel toggles.
     */
    void controlElementsDetailsBottom(boolean show) {
        bottom_view.setVisibility(show ? View.VISIBLE : View.GONE);
        if (Configuraciones.getIsMobile(getActivity())) {
            next_button.setVisibility(show ? View.VISIBLE : View.GONE);
            prev_button.setVisibility(show ? View.VISIBLE : View.GONE);
            btnCloseFullScreen.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs on the Timer's thread, so the view change is posted to mHandler instead of touching
     * views here.
     */
    private class HideBottomInfoTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(() -> controlElementsDetailsBottom(false));
        }
    }

    /**
     * false hides the categories, the channel list and their strip with the fixed channels button
     * for full screen; true shows them again.
     */
    public void enableAll(boolean show) {
        categoriesLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        listChannelsSportsLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        linearDiv.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * currentPosition is the last clicked, long-pressed, focused or stepped-to index.
     */
    void setPosition() {
        lvChannels.setSelection(currentPosition);
        lvChannels.setSelected(true);
    }

    /**
     * Unlike setInfoTopDetails, an event with a null category leaves every bottom field as it was.
     */
    public void updateCurrentChannel() {
        if (!canal.isEsFijo()) {
            if (canal.getCategoria() != null) {
                if (canal.getCategoria().getDescripcion().isEmpty())
                    tvCategoryChannel_bottom.setText(liveCatChannels.getCategoria());
                else
                    tvCategoryChannel_bottom.setText(canal.getCategoria().getDescripcion());

                tvNowChannel_bottom.setText(canal.getTitle());
                tvDuration_bottom.setText(Utils.formatDateEventSports(canal.getAhora()));
                tvLVDescEvent_bottom.setText(Utils.getHoraEvento(canal.getAhora()));

                if (!canal.getPoster().isEmpty())
                    Glide.with(requireActivity()).load(canal.getPoster()).into(imgPortada_bottom);

                if (!canal.getCategoria().getIcono().isEmpty())
                    Glide.with(requireActivity()).load(canal.getCategoria().getIcono()).into(ivIconoDetail);
            }
        } else {
            tvCategoryChannel_bottom.setText("Canales Fijos");
            tvNowChannel_bottom.setText(canal.getTitle());
            tvDuration_bottom.setText("");
            tvLVDescEvent_bottom.setText("");
            Glide.with(requireActivity()).load(canal.getIcono()).into(imgPortada_bottom);
            Glide.with(requireActivity()).load(canal.getIcono()).into(ivIconoDetail);
        }
    }
}
