/*
 * Fills a list with sports channels, one row per Canal. getView inflates a phone or TV row layout
 * depending on Configuraciones.getIsMobile, keeps the row's views in a ViewHolder stored as the
 * view tag, then binds an icon and a title. Icons are fetched with Glide and prefer the category
 * icon over the channel's own. Titles are plain for fixed channels; other channels get the
 * formatted event time in front, plus the category description when it is not empty.
 */
package com.garledex.lam_dew.source.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Models.Configuraciones.Configuraciones;
import com.garledex.lam_dew.source.Models.Sports.Canal;
import com.garledex.lam_dew.source.Utils.Utils;

import java.util.List;

@SuppressWarnings("unused")
public class ListSportsAdapter extends BaseAdapter {

    /**
     * Holds the icon and name views of one row, so a reused row skips the findViewById lookups.
     */
    public static class ViewHolder {
        ImageView ivIcono;
        TextView txtName;


        public ViewHolder(View v) {
            ivIcono = v.findViewById(R.id.ivIcono);
            txtName = v.findViewById(R.id.txtName);
        }
    }

    /**
     * Kept by reference from the constructor, so getCount, getItem and getItemId read whatever the
     * caller's list holds at that moment.
     */
    private final List<Canal> list;
    private final LayoutInflater layoutInflater;


    public ListSportsAdapter(Context context, List<Canal> channels) {
        list = channels;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Canal getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the channel's own id rather than the position.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no row to reuse, so one is inflated and its holder
        // attached as the tag. Otherwise the holder saved earlier is read back.
        if (convertView == null) {
            if (Configuraciones.getIsMobile(parent.getContext())) {
                convertView = layoutInflater.inflate(R.layout.item_sports, parent, false);
            } else {
                convertView = layoutInflater.inflate(R.layout.item_sports_tv, parent, false);
            }
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Canal canal = getItem(position);
        // A channel with a category shows the category's icon; only channels without one fall back
        // to their own icon.
        if (canal.getCategoria() != null) {
            loadImage(canal.getCategoria().getIcono(), parent.getContext(), holder.ivIcono);
        } else {
            loadImage(canal.getIcono(), parent.getContext(), holder.ivIcono);
        }
        holder.txtName.setText(getTitle(canal));
        return convertView;
    }

    /**
     * For a non-fixed channel with category description "Fútbol", this yields "<formatted time>  -
     * Fútbol  -  <title>". An empty description drops the middle part.
     */
    private String getTitle(Canal canal) {
        String title;
        if (canal.isEsFijo()) {
            title = canal.getTitle();
        } else {
            if (!canal.getCategoria().getDescripcion().isEmpty()) {
                title = Utils.formatDateEvent(canal.getAhora()) + "  -  " + canal.getCategoria().getDescripcion() + "  -  " + canal.getTitle();
            } else {
                title = Utils.formatDateEvent(canal.getAhora()) + "  -  " + canal.getTitle();
            }
        }
        return title;
    }

    /**
     * Loads the URL into the view with every disk cache strategy enabled, a 15000 ms timeout and
     * high priority.
     */
    private void loadImage(String url, Context context, ImageView imageView) {
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .timeout(15000)
                .priority(Priority.HIGH);
        Glide.with(context)
                .load(url)
                .apply(requestOptions)
                .into(imageView);
    }

}
