/*
 * Leanback presenter for search results. It creates focusable, image-only ImageCardViews. On bind
 * it sizes each card to 240 by 350 and, when the item is a Search, loads its poster with Glide.
 * Unbinding clears the images so that recycled cards hold no bitmaps. Items that are not Search
 * get a sized card with nothing loaded.
 */
package com.garledex.lam_dew.source.Presenter;

import android.util.Log;
import android.view.ViewGroup;

import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Models.Busquedas.Search;

public class ContenidoPresenter extends Presenter{

    private static final String TAG = "ContenidoPresenter";

    // Size of the cards
    private static final int CARD_WIDTH = 240;
    /**
     * Applied on every bind, so a recycled card is resized to the same values.
     */
    private static final int CARD_HEIGHT = 350;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        Log.d(TAG, "onCreateViewHolder");

        ImageCardView cardView = new ImageCardView(viewGroup.getContext());
        // CARD_TYPE_MAIN_ONLY shows only the poster area, with no title or content text below it.
        cardView.setCardType(BaseCardView.CARD_TYPE_MAIN_ONLY);
        // Focusable so that D-pad navigation can reach each result.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        return new ViewHolder(cardView);
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Log.d(TAG, "onBindViewHolder");

        ImageCardView cardView = (ImageCardView) viewHolder.view;
        cardView.setMainImageDimensions(CARD_WIDTH,CARD_HEIGHT);

        // Other item types are ignored, so their cards stay blank.
        if (item instanceof Search) {
          Search search = (Search) item;


            // A new option set is built on each bind: center-crop, no_poster on failure, a timeout
            // of 15 * 1000 = 15000 ms, disk caching of both source and result, and high priority.
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .error(R.drawable.no_poster)
                    .timeout(15 * 1000)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH);

            Glide.with(viewHolder.view.getContext())
                    .load(search.getPoster())
                    .apply(requestOptions)
                    .into(cardView.getMainImageView());
        }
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
