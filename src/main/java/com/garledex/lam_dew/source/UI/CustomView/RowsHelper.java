/*
 * Splits a list of items into card rows of up to ten by the same rule as CustomRowsFragment, and
 * returns the rows adapter instead of setting it. The argument holds the item list as its first
 * element; an empty item list yields an empty adapter.
 */
package com.garledex.lam_dew.source.UI.CustomView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.garledex.lam_dew.source.Presenter.CardPresenter;

import java.util.List;

public class RowsHelper {

    static ArrayObjectAdapter createRows(List<Object> list) {
        List<Object> listArray = (List<Object>) list.get(0);
        ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        CardPresenter cardPresenter = new CardPresenter();
        if (listArray.size() > 0) {
            int rowSize = 10;
            int fixSize;
            if (listArray.size() <= 9) {
                rowSize = listArray.size();
            }
            fixSize = Math.min(listArray.size(), 9);
            int rowLimit = getRowLimit(listArray.size());
            int i = 0;
            for (int x = 0; x < rowLimit; x++) {
                ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(cardPresenter);
                for (int j = 0; j < rowSize; j++) {
                    listRowAdapter.add(listArray.get(i));
                    // After the last item both loops are forced to end, so no empty row is added.
                    if (++i == listArray.size()) {
                        x = listArray.size() / fixSize;
                        j = rowSize;
                    }
                }
                rowsAdapter.add(new ListRow(null, listRowAdapter));
            }
        }
        return rowsAdapter;
    }

    /**
     * Gives enough rows for every item; for example, 47 items give 5 and 9 items give 1. A size of
     * zero is never passed in from createRows.
     */
    private static int getRowLimit(int listSize) {
        int res;
        if (listSize < 100 && listSize > 10) {
            String valueString = String.valueOf(listSize);
            res = Integer.parseInt(valueString.substring(0, 1)) + 1;
        } else {
            int fixSi = Math.min(listSize, 9);
            res = listSize / fixSi;
        }
        return res;
    }
}
