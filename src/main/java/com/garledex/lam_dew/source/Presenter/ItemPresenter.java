/*
 * Leanback presenter for a series' chapter list. Each Capitulo is shown in the item_capitulo_serie
 * layout with its poster, loaded by Picasso, its title and its description. The background is
 * tinted from the user's stored progress records for the series. setCveSerie must be given a
 * numeric string before any bind, because each bind parses it to query UserContent.
 */
package com.garledex.lam_dew.source.Presenter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.garledex.lam_dew.R;
import com.garledex.lam_dew.source.Models.DataUser.UserContent;
import com.garledex.lam_dew.source.Models.Series.Capitulo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ItemPresenter extends Presenter {

    /**
     * Series key as text; it is parsed with Long.parseLong on each bind, so a null or non-numeric
     * value throws NumberFormatException.
     */
    private String cveSerie;

    public void setCveSerie(String cveSerie) {
        this.cveSerie = cveSerie;
    }

    private static final String TAG = "ItemPresenter";
    /**
     * Context passed to UserContent for its query; the layout itself uses the parent's context.
     */
    private Context context;

    public ItemPresenter(Context contexto){
        this.context = contexto;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        Log.d(TAG, "onCreateViewHolder");
        Context context = viewGroup.getContext();
        LayoutInflater inflater = (LayoutInflater)
                context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Create the actual view for the item and the ViewHolder
        // for the item to contain and act on it
        View view = inflater.inflate(R.layout.item_capitulo_serie,
               null);

        // Focusable so that the remote can move between chapters.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        Log.d(TAG, "onBindViewHolder");
        Capitulo capitulo = (Capitulo) item;
        View view = viewHolder.view;
        // Each bind first resets to the neutral tint, so a recycled view does not keep the color
        // of an earlier chapter.
        view.setBackgroundColor(view.getContext().getResources().getColor(R.color.transparent_menu_series));

        // Runs one UserContent query per bind and reads all records stored for this series.
        UserContent userContent = new UserContent(context);
        userContent.setCveContent(Long.parseLong(this.cveSerie));
        List<UserContent> landmarks = userContent.contentList();
        // A matching record with status 1 tints green and one with status 0 tints yellow; other
        // statuses keep the neutral tint. If several records match the chapter, the last one in
        // the list decides the color.
        for (UserContent landmark : landmarks) {

            if(landmark.getCveSubContent()==capitulo.getCve() && landmark.getStatus()==1){
                view.setBackgroundColor(view.getContext().getResources().getColor(R.color.green_transparent));
            }else if(landmark.getCveSubContent()==capitulo.getCve() && landmark.getStatus()==0){
                view.setBackgroundColor(view.getContext().getResources().getColor(R.color.yellow_transparent));
            }
        }

        ImageView poster = view.findViewById(R.id.img_portada);
        TextView nombre = view.findViewById(R.id.title);
        TextView descripcion = view.findViewById(R.id.sinopsis);



        // Picasso fetches the poster in the background and sets it on img_portada when it arrives.
        Picasso.with(view.getContext())
                .load(Uri.parse(capitulo.getPoster() ))
                .into(poster);


        nombre.setText(capitulo.getTitulo());
        descripcion.setText(capitulo.getDescripcion());

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        Log.d(TAG, "onUnbindViewHolder");
    }
}
