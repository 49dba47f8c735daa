/*
 * Lists the temporadas of the series shown by CustomSerieActivity as leanback headers. When one is
 * clicked, it puts a CapitulosFragment for that temporada into the chapters pane. The rows come
 * from the activity's getFragments map once the activity is created, and every call casts its
 * activity to CustomSerieActivity, so it works only inside that host.
 */
package com.garledex.lam_dew.source.UI.Series;

import android.os.Bundle;

import androidx.leanback.app.HeadersFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Presenter.ItemPresenter;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class TemporadasFragment extends HeadersFragment {
    ItemPresenter itemPresenter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHeaderAdapter();
        setupEventListeners();
    }

    private void setupEventListeners() {
        setOnHeaderClickedListener(new HeaderClickedListener());
    }

    private void setHeaderAdapter(){
        ArrayObjectAdapter adapter = new ArrayObjectAdapter();
        itemPresenter = new ItemPresenter(getActivity().getApplication());
        int i = 0;

        LinkedHashMap<String, CapitulosFragment> temporadas = ((CustomSerieActivity)getActivity()).getFragments();
        Iterator<String> iter = temporadas.keySet().iterator();


        try
        {
            while (iter.hasNext())
            {
                String temporada = iter.next();
                // Each key must be a whole number: "3" gives header id 3 named "Temporada 3",
                // while a non-numeric key throws, skipping setAdapter so no headers are shown.
                HeaderItem header = new HeaderItem(Integer.parseInt(temporada), "Temporada " + temporada);
                ArrayObjectAdapter chapters = new ArrayObjectAdapter( itemPresenter );
                // Each row holds the single CapitulosFragment mapped to that key.
                chapters.add(temporadas.get(temporada));

                // i places rows in the map's order, which is the order the activity received the
                // temporadas.
                adapter.add(i, new ListRow(header, chapters));
                i++;
            }
            setAdapter(adapter);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private final class HeaderClickedListener implements OnHeaderClickedListener {
        @Override
        public void onHeaderClicked(RowHeaderPresenter.ViewHolder viewHolder, Row row) {
            CapitulosFragment capitulosFragment = new CapitulosFragment();
            // The temporada is rebuilt from the header id, so a key like "03" comes back as "3".
            capitulosFragment.setTemporada(String.valueOf(row.getHeaderItem().getId()));
            capitulosFragment.setCveSerie(((CustomSerieActivity)getActivity()).getCveSerie());
            capitulosFragment.setTituloSerie(((CustomSerieActivity)getActivity()).getTitleSerie());

            // The new fragment replaces whatever is in capitulos_container, and the activity is
            // then told which one is current.
            getFragmentManager().beginTransaction()
                    .replace(R.id.capitulos_container, capitulosFragment)
                    .commit();

            ((CustomSerieActivity)getActivity()).updateCurrentRowsFragment(capitulosFragment);
        }
    }


}
