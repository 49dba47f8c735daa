/*
 * Shows sports categories as a RecyclerView of text items, inflating a phone or TV layout
 * depending on Configuraciones.getIsMobile. Clicking an item builds a new ListEventsFragment for
 * that LiveCatChannels entry. The fragment is passed, with the item's position, to
 * SportsTvActivity.updateCurrentEventFragment. The item view's context is cast to
 * SportsTvActivity, so the adapter must be hosted by that activity.
 */
package com.garledex.lam_dew.source.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Models.Configuraciones.Configuraciones;
import com.garledex.lam_dew.source.Models.LiveTV.LiveCatChannels;
import com.garledex.lam_dew.source.UI.SportsTv.ListEventsFragment;
import com.garledex.lam_dew.source.UI.SportsTv.SportsTvActivity;

import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public class RvCatsSportsAdapter extends RecyclerView.Adapter<RvCatsSportsAdapter.ViewHolder> {

    /**
     * Category list taken by reference from the constructor and read on every bind, click and
     * count.
     */
    private List<LiveCatChannels> list;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public ViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.tvCatSports);
        }

        TextView getTextView() {
            return textView;
        }
    }

    public RvCatsSportsAdapter(List<LiveCatChannels> list) {
        this.list = list;
    }


    @Override
    public RvCatsSportsAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView;
        if (Configuraciones.getIsMobile(viewGroup.getContext())) {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cat_sports, viewGroup, false);
        } else {
            itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cat_sports_tv, viewGroup, false);
        }
        return new RvCatsSportsAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RvCatsSportsAdapter.ViewHolder holder, final int position) {
        // Each time the first item is bound it requests focus, so key navigation starts at the
        // first category.
        if (position == 0) {
            holder.getTextView().requestFocus(View.FOCUS_UP);
        }
        holder.getTextView().setText(list.get(position).getCategoria());
        // The listener is replaced on every bind and captures the bound position, which is used
        // both to pick the category and to tell the activity which item was chosen.
        holder.getTextView().setOnClickListener(view -> {
            LiveCatChannels cats = list.get(position);
            ListEventsFragment eventsFragment = new ListEventsFragment();
            eventsFragment.setLiveCatChannels(cats);
            ((SportsTvActivity) Objects.requireNonNull(holder.itemView.getContext()))
                    .updateCurrentEventFragment(eventsFragment, position);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
