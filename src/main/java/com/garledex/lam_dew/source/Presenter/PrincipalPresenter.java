/*
 * Leanback presenter for the main menu grid. It creates focusable, image-only ImageCardViews with
 * the trans color as background. On bind it sizes each card to 250 by 250 and loads the MenuItem's
 * image URL with Glide. Unbinding drops the images so that recycled cards hold no bitmaps.
 */
package com.garledex.lam_dew.source.Presenter;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Models.Menu.MenuItem;

public class PrincipalPresenter extends Presenter{

    private static final String TAG = "PrincipalPresenter";
    private static final int GRID_ITEM_WIDTH = 250;
    /**
     * Width and height are equal, so menu cards are square and are applied on every bind.
     */
    private static final int GRID_ITEM_HEIGHT = 250;
    private Context context;

    public PrincipalPresenter(Context ctx) {
        this.context = ctx;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        Log.d(TAG, "onCreateViewHolder");

        ImageCardView cardView = new ImageCardView(viewGroup.getContext());
        cardView.setCardType(BaseCardView.CARD_TYPE_MAIN_ONLY);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setBackgroundColor(viewGroup.getResources().getColor(R.color.trans));
        // Lets the image view keep the image's aspect ratio within the 250 by 250 bounds.
        cardView.setMainImageAdjustViewBounds(true);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // The cast expects every item in the row to be a MenuItem; any other type throws
        // ClassCastException.
        MenuItem menuItem = (MenuItem) item;
        cardView.setMainImageDimensions(GRID_ITEM_WIDTH,GRID_ITEM_HEIGHT);

        // No RequestOptions are applied, so Glide's defaults hold and no placeholder or error
        // image is set.
        Glide.with(viewHolder.view.getContext())
                .load(menuItem.getUrl())
                .into(cardView.getMainImageView());
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        Log.d(TAG, "onUnbindViewHolder");
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Remove references to images so that the garbage collector can free up memory
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
