/*
 * Shows PAProInput entries in a single horizontal row, one PAProInputSingleViewHolder per input,
 * with no click handling. The caller hands over the list through setInputs and triggers redraws
 * itself, since the adapter sends no notify.
 */
package com.evvalia.tmapp.ui.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.data.papro.PAProInput;
import com.evvalia.tmapp.ui.adapter.vh.PAProInputSingleViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PAProInputsAdapter extends RecyclerView.Adapter<PAProInputSingleViewHolder> {
    private Context mContext = null;

    private ArrayList<PAProInput> mInputs = null;
    private WeakReference<RecyclerView> mRecyclerViewRef = null;
    private LinearLayoutManager mLayoutManager = null;

    public PAProInputsAdapter(Context context) {
        mContext = context;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // HORIZONTAL with reverseLayout false lays the inputs out from the start edge, in list
        // order.
        mLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(this);
    }

    @NonNull
    @Override
    public PAProInputSingleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return PAProInputSingleViewHolder.createFromXml(mContext, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull PAProInputSingleViewHolder holder, int position) {
        holder.setInput(getItem(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view can be attached before setInputs is called.
        return mInputs != null ? mInputs.size() : 0;
    }

    public PAProInput getItem(int pos) {
        return mInputs.get(pos);
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up on the next rebind.
     */
    public void setInputs(ArrayList<PAProInput> inputs) {
        mInputs = inputs;
    }
}
