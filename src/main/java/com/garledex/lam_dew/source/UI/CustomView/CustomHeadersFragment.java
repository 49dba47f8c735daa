/*
 * Leanback headers list hosted by CustomActivity. It builds one header row per category from the
 * activity's category list. On a click it builds a rows fragment for that category, with the
 * activity's content type and filter, and puts it in rows_container. It then passes that fragment
 * to the activity. Any other host fails the casts.
 */
package com.garledex.lam_dew.source.UI.CustomView;

import android.app.FragmentTransaction;
import android.os.Bundle;

import androidx.leanback.app.HeadersFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Models.Categorias.Categoria;

import java.util.List;

public class CustomHeadersFragment extends HeadersFragment {

    private ArrayObjectAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The activity's onCreate has finished by now, so loadFragments has already filled the
        // category list.
        super.onActivityCreated(savedInstanceState);
        this.setHeaderAdapter();
        this.setupEventListeners();
    }

    private void setupEventListeners() {
        this.setOnHeaderClickedListener(new HeaderClickedListener());
    }

    private void setHeaderAdapter() {
        // Any failure, including a null list when loadFragments failed, is printed and leaves no
        // adapter set.
        try {
            this.adapter = new ArrayObjectAdapter();
            List<Categoria> categoryList = ((CustomActivity) getActivity()).getCategoryList();

            for (int i = 0; i < categoryList.size(); ++i) {
                Categoria category = categoryList.get(i);
                // The category's cve becomes the header id, which the click handler reads back
                // through row.getId().
                HeaderItem header = new HeaderItem(category.getCve(), category.getDescripcion());
                // Each row gets an empty item adapter, so only header names are shown; the items
                // live in the separate rows fragment.
                this.adapter.add(i, new ListRow(header, new ArrayObjectAdapter()));
            }
            this.setAdapter(this.adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private final class HeaderClickedListener implements OnHeaderClickedListener {

        @Override
        public void onHeaderClicked(RowHeaderPresenter.ViewHolder itemViewHolder, Row row) {
            // Rebuilds the category from the clicked row's header id and name.
            Categoria category = new Categoria(row.getId(), row.getHeaderItem().getName());
            CustomRowsFragment newRowFragment = new CustomRowsFragment();
            newRowFragment.setCategory(category);
            newRowFragment.setTypeContent(((CustomActivity) getActivity()).getTypeContent());
            newRowFragment.setTypeFilter(((CustomActivity) getActivity()).getTypeFilter());
            newRowFragment.setCustomActivity(true);

            // No back stack entry is added, so the back key does not bring back the previous rows.
            // The activity is then given the new fragment so that it slides and focuses the right
            // view.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.rows_container, newRowFragment);
            transaction.commit();

            ((CustomActivity) getActivity()).updateCurrentRowsFragment(newRowFragment);
        }
    }
}
