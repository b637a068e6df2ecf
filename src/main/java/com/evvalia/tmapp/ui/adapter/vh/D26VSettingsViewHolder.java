/*
 * Binds a settings entry's name and value to a RecyclerView row. createFromXml inflates the row
 * and caches its text, arrow and divider views. setSettings needs those fields set and writes only
 * the two texts, so the arrow and divider keep whatever state the layout or a caller gave them.
 */
package com.evvalia.tmapp.ui.adapter.vh;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.d26v.D26VSettings;

public class D26VSettingsViewHolder extends RecyclerView.ViewHolder {
    public AppCompatTextView nameTextView = null;
    public AppCompatTextView valueTextView = null;
    public ImageFilterView arrowImageView = null;
    public View divider = null;

    public D26VSettingsViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public void setSettings(D26VSettings settings) {
        this.nameTextView.setText(settings.name);
        this.valueTextView.setText(settings.value);
    }

    /**
     * Inflated without attaching, since RecyclerView adds the row itself; the arrow and divider
     * are looked up so callers can show or hide them.
     */
    public static D26VSettingsViewHolder createFromXml(Context context, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.vh_d26v_settings, parent, false);
        D26VSettingsViewHolder viewHolder = new D26VSettingsViewHolder(itemView);
        viewHolder.nameTextView = itemView.findViewById(R.id.name_textview);
        viewHolder.valueTextView = itemView.findViewById(R.id.value_textview);
        viewHolder.arrowImageView = itemView.findViewById(R.id.arrow_imageview);
        viewHolder.divider = itemView.findViewById(R.id.divider);
        return viewHolder;
    }
}
