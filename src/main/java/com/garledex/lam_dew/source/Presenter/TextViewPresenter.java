/*
 * Row-header presenter that shows each header as the item's toString() text in the item_header
 * layout. onSelectLevelChanged is overridden with an empty body, so RowHeaderPresenter's handling
 * of selection levels does not run for these headers.
 */
package com.garledex.lam_dew.source.Presenter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;

import com.garledex.lam_dew.R;

public class TextViewPresenter extends RowHeaderPresenter {

    private static final String TAG = "TextViewPresenter";
    private float unselectAlpha;

    /**
     * The empty body replaces RowHeaderPresenter's own response to the row's select level.
     */
    @Override
    protected void onSelectLevelChanged(ViewHolder holder) {
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // Reads the Leanback unselected-header alpha resource as a fraction with base 1, again on
        // every holder creation.
        unselectAlpha = viewGroup.getResources().getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);
        Context context = viewGroup.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so the root layout parameters in item_header are not applied.
        View view = inflater.inflate(R.layout.item_header, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        View view = viewHolder.view;
        TextView title = view.findViewById(R.id.textHeader);
        // The header text is the item's toString(), so any item type is accepted and a null item
        // throws NullPointerException.
        title.setText(item.toString());
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder holder) {

    }
}
