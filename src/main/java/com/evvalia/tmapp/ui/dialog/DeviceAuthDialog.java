/*
 * Shows a login dialog that collects a username and a masked password and passes clicks on its
 * login and cancel text views to listeners the caller supplies. Every constructor runs init, which
 * binds the views, so the getters and setters work as soon as the dialog is built. The caller
 * reads the entered values with getUsername and getPassword, typically inside the login listener.
 * Nothing in this class dismisses the dialog, so the listeners must do it.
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

public class DeviceAuthDialog extends BaseDialog {

    // Variables
    private EditText mUsernameEditText = null;
    private EditText mPasswordEditText = null;
    private TextView mLoginTextView = null;
    private TextView mCancelTextView = null;

    // Construction
    public DeviceAuthDialog(@NonNull Context context) {
        super(context);
        init(context);
    }

    public DeviceAuthDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    protected DeviceAuthDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    /**
     * Inflates with a null root, so layout params on the XML root are not applied; the window
     * width is set explicitly below instead.
     */
    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_device_auth, null);
        setContentView(view);

        mUsernameEditText = view.findViewById(R.id.username_edittext);
        mPasswordEditText = view.findViewById(R.id.password_edittext);
        mLoginTextView = view.findViewById(R.id.login_textview);
        mCancelTextView = view.findViewById(R.id.cancel_textview);

        mUsernameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The password variation only masks input when combined with TYPE_CLASS_TEXT; without the
        // class bits the variation has no effect.
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Fixes the window at 90% of screen width, e.g. 1080 px gives 972 px; the int cast
        // truncates any fraction.
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.9);
        window.setAttributes(layoutParams);

        // Back presses and outside touches do not close the dialog, so only the login and cancel
        // listeners can end it.
        this.setCancelable(false);
    }

    public String getUsername() {
        return mUsernameEditText.getText().toString();
    }

    public String getPassword() {
        return mPasswordEditText.getText().toString();
    }

    /**
     * Moves the caret to the end of the pre-filled text; the null check keeps length() from being
     * called on null.
     */
    public void setUsername(String username) {
        mUsernameEditText.setText(username);
        if (username != null) {
            mUsernameEditText.setSelection(username.length());
        }
    }

    public void setPassword(String password) {
        mPasswordEditText.setText(password);
        if (password != null) {
            mPasswordEditText.setSelection(password.length());
        }
    }

    public void setLoginListener(View.OnClickListener listener) {
        mLoginTextView.setOnClickListener(listener);
    }

    public void setCancelListener(View.OnClickListener listener) {
        mCancelTextView.setOnClickListener(listener);
    }
}
