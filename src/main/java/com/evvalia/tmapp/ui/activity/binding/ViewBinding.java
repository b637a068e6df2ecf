/*
 * Base for the screen bindings: holds the inflated root and looks up views inside it.
 */
package com.evvalia.tmapp.ui.activity.binding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.IdRes;

public class ViewBinding {
    public View root = null;

    public View getRoot() {
        return root;
    }
    /**
     * Searches only under root, so subclasses assign root first.
     */
    public final <T extends View> T findViewById(@IdRes int id) {
        return root.findViewById(id);
    }

    /**
     * Takes the largest getWidth() among the arguments, sets each to it and returns it; widths 80,
     * 120, 95 all become 120.
     */
    public int setTextViewToMaxWidth(TextView... array) {
        int maxWidth = 0;
        int width;
        for (int i = 0; i < array.length; i++) {
            width = array[i].getWidth();
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        for (int i = 0; i < array.length; i++) {
            array[i].setWidth(maxWidth);
        }
        return maxWidth;
    }

}
