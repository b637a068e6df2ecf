/*
 * Read-only list of PAPro inputs. It inflates view_papro_inputs and binds a plain RecyclerView to
 * a PAProInputsAdapter. No item click listener and no container click relay are wired, unlike the
 * device and playlist views. setInputs is the only way data gets in.
 */
package com.evvalia.tmapp.ui.activity.paproview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.data.papro.PAProInput;
import com.evvalia.tmapp.ui.adapter.PAProInputsAdapter;

import java.util.ArrayList;

public class PAProInputsView extends FrameLayout {

    private RecyclerView mRecyclerView = null;
    private PAProInputsAdapter mAdapter = null;

    public PAProInputsView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public PAProInputsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PAProInputsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PAProInputsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_papro_inputs, this, false);
        addView(view);

        // A plain RecyclerView rather than RDRecyclerView, so no setSupportClick call applies
        // here.
        mRecyclerView = view.findViewById(R.id.recyclerview);
        mAdapter = new PAProInputsAdapter(context);
        mAdapter.setRecyclerView(mRecyclerView);
    }

    /**
     * Replaces the input list and forces a full rebind of every row with notifyDataSetChanged.
     */
    public void setInputs(ArrayList<PAProInput> inputs) {
        mAdapter.setInputs(inputs);
        mAdapter.notifyDataSetChanged();
    }
}
