/*
 * Shows an action-sheet style dialog that lists caller-supplied rows in a RecyclerView, with a
 * cancel row always appended last, and reports the tapped row to an OnItemClickListener before
 * dismissing. init builds the layout, the adapter and a default cancel item. Every setItems
 * overload funnels into the ArrayList version, which appends that cancel item and refreshes the
 * adapter. The adapter passes raw row taps to an inner listener, which turns the last row into
 * POSITION_CANCEL. The title and message stay hidden until they are set.
 */
package com.evvalia.tmapp.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvalia.tmapp.R;
import com.evvalia.tmapp.ui.view.MHRecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class RDAlertDialog extends BaseDialog {

    // Constants
    public static final int POSITION_CANCEL = -1;


    // Variables
    private ConstraintLayout topLayout = null;
    private TextView titleTextView = null;
    private TextView messageTextView = null;
    private MHRecyclerView recyclerView = null;
    /**
     * One item object is reused by every setItems call, so setCancel and setCancelColor change the
     * row in place; an already bound row only shows the change after it is rebound.
     */
    private RDAlertDialogItem mCancelItem = null;
    private RDAlertDialogAdapter mAdapter = null;

    private OnItemClickListener mOnItemClickListener = null;

    // Construction
    public RDAlertDialog(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RDAlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected RDAlertDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        this.setContentView(R.layout.dialog_rdalert);
        // The default cancel label comes from resources, drawn in the opaque ARGB color
        // 0xFF007AFF.
        this.mCancelItem = new RDAlertDialogItem(context.getString(R.string.cancel), 0xFF007AFF);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Width is 80% of screen width, e.g. 1080 px gives 864 px.
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.8);
        window.setAttributes(layoutParams);

        topLayout = findViewById(R.id.top_layout);
        titleTextView = findViewById(R.id.title_textview);
        messageTextView = findViewById(R.id.message_textview);
        recyclerView = findViewById(R.id.recyclerview);

        titleTextView.setVisibility(View.GONE);
        messageTextView.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        mAdapter = new RDAlertDialogAdapter(context);
        recyclerView.setAdapter(mAdapter);
        // Caps the list at 80% of screen height, e.g. 2400 px gives 1920 px.
        recyclerView.setMaxHeight((int) (displayMetrics.heightPixels * 0.8));

        // Translates adapter positions before forwarding them. With three caller items the count
        // is 4, so tapping index 3 reports -1, while indices 0 to 2 pass through unchanged.
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onClickItem(int position) {
                // The cancel item is always the last row
                if (position >= mAdapter.getItemCount() - 1) {
                    position = POSITION_CANCEL;
                }
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onClickItem(position);
                }
                // Runs after every tap, even when no listener is set, so any choice closes the
                // dialog.
                dismiss();
            }
        });
    }

    /**
     * Each string becomes an item with the default white color; a null array would throw in the
     * loop.
     */
    public void setItems(String[] strings) {
        ArrayList<RDAlertDialogItem> items = new ArrayList<>();
        for (String string : strings) {
            items.add(new RDAlertDialogItem(string));
        }
        this.setItems(items);
    }

    /**
     * Copies the varargs into a fresh list so the ArrayList overload can append the cancel item
     * without touching the caller's array.
     */
    public void setItems(RDAlertDialogItem ... items) {
        ArrayList<RDAlertDialogItem> itemList = new ArrayList<>();
        Collections.addAll(itemList, items);
        this.setItems(itemList);
    }

    /**
     * Adds the cancel item to the passed list itself and gives that same list to the adapter,
     * which keeps the reference rather than a copy.
     */
    public void setItems(ArrayList<RDAlertDialogItem> items) {
        items.add(this.mCancelItem);
        mAdapter.setItems(items);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The title starts out GONE, so setting it also makes it visible; setMessage works the same
     * way.
     */
    public void setTitle(String title) {
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(title);
    }

    public void setMessage(String message) {
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(message);
    }

    /**
     * Only updates the shared cancel item; see its field for when the change shows.
     */
    public void setCancel(String cancel) {
        this.mCancelItem.text = cancel;
    }

    public void setCancelColor(int color) {
        this.mCancelItem.color = color;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getMessageTextView() {
        return messageTextView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }


    // Classes
    public static class RDAlertDialogItem {
        /**
         * The text stays null with the no-argument constructor, and the color defaults to white
         * unless one is passed.
         */
        public String text = null;
        public int color = Color.WHITE;

        public RDAlertDialogItem() {}
        public RDAlertDialogItem(String text) {
            this.text = text;
        }
        public RDAlertDialogItem(String text, int color) {
            this.text = text;
            this.color = color;
        }
    }

    /**
     * Holds the list given by setItems and forwards raw row taps; it does not know which row is
     * cancel.
     */
    public static class RDAlertDialogAdapter extends RecyclerView.Adapter<RDAlertDialogViewHolder> {

        private Context mContext = null;
        private ArrayList<RDAlertDialogItem> mItems = null;

        private OnItemClickListener mOnItemClickListener = null;

        public RDAlertDialogAdapter(Context context) {
            this.mContext = context;
        }

        @NonNull
        @Override
        public RDAlertDialogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Attaches one click listener per holder when it is created; it reads
            // getLayoutPosition at click time, so a recycled holder reports the row it currently
            // shows.
            RDAlertDialogViewHolder vh = RDAlertDialogViewHolder.createFromXml(mContext, parent);
            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClickItem(vh.getLayoutPosition());
                    }
                }
            });

            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull RDAlertDialogViewHolder holder, int position) {
            holder.setItem(getItem(position));
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until setItems has supplied a list.
            return mItems != null ? mItems.size() : 0;
        }

        /**
         * setItems must have been called first, since the list is read directly.
         */
        public RDAlertDialogItem getItem(int position) {
            return mItems.get(position);
        }

        public void setItems(ArrayList<RDAlertDialogItem> items) {
            this.mItems = items;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.mOnItemClickListener = listener;
        }

    }

    public static class RDAlertDialogViewHolder extends RecyclerView.ViewHolder {

        /**
         * Assigned by createFromXml rather than by the constructor, so a holder built through the
         * constructor alone has no TextView until this field is set.
         */
        public TextView textView = null;


        public RDAlertDialogViewHolder(View itemView) {
            super(itemView);
        }

        public void setItem(RDAlertDialogItem item) {
            this.textView.setText(item.text);
            this.textView.setTextColor(item.color);
        }

        public static RDAlertDialogViewHolder createFromXml(Context context, ViewGroup parent) {
            // Inflates with the parent but attachToRoot false, so the RecyclerView's layout params
            // apply while the RecyclerView attaches the row itself.
            View itemView = LayoutInflater.from(context).inflate(R.layout.vh_rdalert, parent, false);
            RDAlertDialogViewHolder vh = new RDAlertDialogViewHolder(itemView);
            vh.textView = itemView.findViewById(R.id.textview);
            return vh;
        }
    }


    private static class DialogRecyclerView extends RecyclerView {

        public DialogRecyclerView(Context context) {
            super(context);
        }

        public DialogRecyclerView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public DialogRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            super.onMeasure(widthSpec, heightSpec);
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            int maxHeight = (int) (displayMetrics.heightPixels * 0.8);
            int height = heightSpec > maxHeight ? maxHeight : heightSpec;

            setMeasuredDimension(widthSpec, height);
        }
    }


    // Interfaces
    public interface OnItemClickListener {
        /**
         * From the dialog, pos is the tapped row index, or POSITION_CANCEL for the cancel row.
         */
        public void onClickItem(int pos);
    }
}
