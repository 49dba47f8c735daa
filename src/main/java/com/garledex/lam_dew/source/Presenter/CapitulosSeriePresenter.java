/*
 * Leanback presenter whose view-holder creation loads the default and selected background colors
 * into static fields shared by every instance. It also builds a CardView that repaints itself
 * through updateCardBackgroundColor whenever its selection changes. Bind and unbind only log.
 */
package com.garledex.lam_dew.source.Presenter;

import android.util.Log;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.garledex.lam_dew.R;

public class CapitulosSeriePresenter extends Presenter {

    private static final String TAG = "CapitulosSeriePresenter";
    /**
     * Static, so each onCreateViewHolder call overwrites both colors for all instances.
     */
    private static int sDefaultBackgroundColor;
    private static int sSelectedBackgroundColor;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {

        Log.d(TAG, "onCreateViewHolder");
        sDefaultBackgroundColor = ContextCompat.getColor(viewGroup.getContext(), R.color.default_background);
        // Both colors come from the same resource, so a selected card is painted the same as an
        // unselected one.
        sSelectedBackgroundColor = ContextCompat.getColor(viewGroup.getContext(), R.color.default_background);

        CardView cardView = new CardView(viewGroup.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                // Repainting before super.setSelected puts the color in place before the selection
                // state changes.
                updateCardBackgroundColor(this, selected);
                super.setSelected(selected);
            }
        };
        return null;
    }



    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Log.d(TAG, "onBindViewHolder");

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        Log.d(TAG, "onUnbindViewHolder");
    }

    /**
     * Paints the card and its info_field child the same color; the card must contain a view with
     * that id, or findViewById returns null.
     */
    private void updateCardBackgroundColor(CardView view, boolean selected) {
        int color = selected ? sSelectedBackgroundColor : sDefaultBackgroundColor;
        view.setBackgroundColor(color);
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }
}
