/*
 * Fills a horizontal category strip found in the hosting activity's layout and tells the
 * activity's ListEventsFragment which category to load. setTypeCat must be called before onCreate,
 * because loadCategory compares typeCat and would throw on null. setPosition scrolls the strip to
 * an index and gives it focus.
 */
package com.garledex.lam_dew.source.UI.SportsTv;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Adapters.RvCatsSportsAdapter;
import com.garledex.lam_dew.source.AsyncTaskHelper.ExecuteTask;
import com.garledex.lam_dew.source.Models.LiveTV.LiveCatChannels;
import com.garledex.lam_dew.source.Utils.Constantes;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CategoryChannelSportsFragment extends Fragment {

    private RecyclerView recyclerView;
    private String typeCat;

    private String getTypeCat() {
        return typeCat;
    }

    void setTypeCat(String typeCat) {
        this.typeCat = typeCat;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The RecyclerView comes from the activity's layout, not this fragment's, so that view
        // must already exist when onCreate runs.
        recyclerView = Objects.requireNonNull(getActivity()).findViewById(R.id.listViewCatsSports);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(null);
        loadCategory();
    }

    void setPosition(int pos) {
        recyclerView.scrollToPosition(pos);
        recyclerView.requestFocus();
    }

    @SuppressLint("CheckResult")
    private void loadCategory() {
        try {

            List<LiveCatChannels> list = getList();
            if (getTypeCat().equals("Lam_Tv_Sports")) {

                LiveCatChannels liveCatChannels = new LiveCatChannels(-1L, "Todos");
                ((SportsTvActivity) Objects.requireNonNull(getActivity())).getListEventsFragment().setLiveCatChannels(liveCatChannels);
            } else {

                ((SportsTvActivity) Objects.requireNonNull(getActivity())).getListEventsFragment().setLiveCatChannels(list.get(0));
            }
            loadList(list);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadList(List<LiveCatChannels> list) {

        RvCatsSportsAdapter categoriesAdapter = new RvCatsSportsAdapter(list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(categoriesAdapter);
    }

    private List<LiveCatChannels> getList() {
        List<LiveCatChannels> list = new ArrayList<>();

        // Only the sports type fetches categories; any other type gets an empty list.
        if (getTypeCat().equals("Lam_Tv_Sports"))
            list = LiveCatChannels.setupList(new ExecuteTask().getJSONArray(Constantes.URL_SPORTS_CAT + "8", getContext()), true);
        return list;
    }
}
