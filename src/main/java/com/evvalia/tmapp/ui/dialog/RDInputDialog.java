/*
 * Shows a single-field input dialog with a title, a label, one EditText, and OK and cancel text
 * views whose clicks go to listeners the caller supplies. Every constructor runs init, which binds
 * the views and sets plain-text input, so the setters work right after construction. setInputType
 * can change the field's keyboard and masking afterwards. The caller reads the value with
 * getEditText, typically in the OK listener. Nothing here dismisses the dialog.
 */
package com.evvalia.tmapp.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evvalia.tmapp.R;

public class RDInputDialog extends BaseDialog {

    private TextView mTextView = null;
    private EditText mEditText = null;
    private TextView mTitleTextView = null;
    private TextView mOkTextView = null;
    private TextView mCancelTextView = null;

    public RDInputDialog(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RDInputDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected RDInputDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_rdinput, null);
        setContentView(view);

        mTextView = view.findViewById(R.id.textview);
        mEditText = view.findViewById(R.id.edittext);
        mTitleTextView = view.findViewById(R.id.title_textview);
        mOkTextView = view.findViewById(R.id.ok_textview);
        mCancelTextView = view.findViewById(R.id.cancel_textview);

        // Plain text is only the default; a later setInputType call replaces the whole type value.
        setInputType(InputType.TYPE_CLASS_TEXT);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Fixes the window at 90% of screen width, e.g. 720 px gives 648 px.
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.9);
        window.setAttributes(layoutParams);

        // Back presses and outside touches cannot close it, so the OK and cancel listeners must.
        this.setCancelable(false);
    }

    public void setInputType(int type) {
        mEditText.setInputType(type);
    }

    public void setTitle(String title) {
        mTitleTextView.setText(title);
    }

    /**
     * Sets the label TextView, not the editable field; setEditText fills the field itself.
     */
    public void setInputText(String text) {
        mTextView.setText(text);
    }

    public void setEditText(String text) {
        mEditText.setText(text);
    }

    public void setEditTextHint(String hint) {
        mEditText.setHint(hint);
    }

    /**
     * Returns the field's current contents as a new String, which is empty when nothing has been
     * typed.
     */
    public String getEditText() {
        return mEditText.getText().toString();
    }

    public void setOkText(String text) {
        mOkTextView.setText(text);
    }

    public void setCancelText(String text) {
        mCancelTextView.setText(text);
    }

    /**
     * Replaces any earlier OK listener, since a view holds only one click listener.
     */
    public void setOkListener(View.OnClickListener listener) {
        mOkTextView.setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        mCancelTextView.setOnClickListener(listener);
    }
}
