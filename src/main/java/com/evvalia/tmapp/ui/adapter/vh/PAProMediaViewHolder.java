/*
 * Binds one PAProMedia entry to a list row that shows its position, name and duration, and
 * highlights the row when it is selected. createFromXml inflates the row and wires the three
 * TextViews that setMedia writes on every bind.
 */
package com.evvalia.tmapp.ui.adapter.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.papro.PAProMedia;

import java.util.Locale;

public class PAProMediaViewHolder extends RecyclerView.ViewHolder {

    public TextView noTextView = null;
    public TextView nameTextView = null;
    public TextView durationTextView = null;

    public PAProMediaViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Splits whole seconds into zero-padded minutes and seconds, so 125 gives "02:05". Minutes are
     * not wrapped into hours, so 3725 gives "62:05".
     */
    private String formatDuration(int duration) {
        int mins = duration/60;
        int secs = duration%60;
        return String.format(Locale.getDefault(), "%02d:%02d", mins, secs);
    }

    /**
     * position is printed as given with a trailing period, so the caller decides whether numbering
     * starts at 0 or 1.
     */
    public void setMedia(int position, boolean selected, PAProMedia media) {
        this.noTextView.setText(position + ".");
        this.nameTextView.setText(media.name);
        // Divides by 1000 to get whole seconds and drops the remainder, so 125999 becomes 125 and
        // shows "02:05".
        this.durationTextView.setText(formatDuration(media.duration/1000));
        // Every bind sets the color of all three views, either the fixed selected color or the
        // text_black resource, so a recycled row never keeps an earlier highlight.
        int textColor = selected ? 0xFF358D00 : ActivityCompat.getColor(this.itemView.getContext(), R.color.text_black);
        this.noTextView.setTextColor(textColor);
        this.nameTextView.setTextColor(textColor);
        this.durationTextView.setTextColor(textColor);
    }

    public static PAProMediaViewHolder createFromXml(Context context, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.vh_papro_media, parent, false);
        PAProMediaViewHolder vh = new PAProMediaViewHolder(itemView);
        vh.noTextView = itemView.findViewById(R.id.no_textview);
        vh.nameTextView = itemView.findViewById(R.id.name_textview);
        vh.durationTextView = itemView.findViewById(R.id.duration_textview);
        return vh;
    }
}
