/*
 * Binds a PAProInput to a RecyclerView row that shows only an icon chosen from the input's numeric
 * type. createFromXml inflates the row layout and looks up the ImageView, and setInput is then
 * called each time the row is bound. A holder built with the plain constructor has a null
 * imageView, so setInput would throw on it.
 */
package com.evvalia.tmapp.ui.adapter.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.papro.PAProInput;

public class PAProInputSingleViewHolder extends RecyclerView.ViewHolder {

    /**
     * Filled in by createFromXml and stays null otherwise.
     */
    public ImageView imageView = null;

    public PAProInputSingleViewHolder(View itemView) {
        super(itemView);
    }

    private Context getContext() {
        return this.itemView.getContext();
    }

    public void setInput(PAProInput input) {
        // Each type code from 1 to 7 maps to its own drawable, and the codes are checked in order,
        // so type 3 skips the first two branches and loads music_black. Drawables are resolved
        // through the item view's context on every bind.
        if (input.type == 1) {
            imageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.http_black));
        } else if (input.type == 2) {
            imageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.multicast_black));
        } else if (input.type == 3) {
            imageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.music_black));
        } else if (input.type == 4) {
            imageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.stream_black));
        } else if (input.type == 5) {
            imageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.text_black));
        } else if (input.type == 6) {
            imageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.microphone_black));
        } else if (input.type == 7) {
            imageView.setImageDrawable(ActivityCompat.getDrawable(getContext(), R.drawable.speaker_black));
        }
    }

    /**
     * Inflates with attachToRoot false so the RecyclerView, not the inflater, adds the view to
     * parent, while parent still supplies the layout params.
     */
    public static PAProInputSingleViewHolder createFromXml(Context context, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.vh_papro_input_single, parent, false);
        PAProInputSingleViewHolder vh = new PAProInputSingleViewHolder(itemView);
        vh.imageView = itemView.findViewById(R.id.imageview);
        return vh;
    }
}
