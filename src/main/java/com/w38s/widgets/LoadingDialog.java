/*
 * A loading dialog that is made only through LoadingDialogBuilder. The builder collects the
 * message and cancelability, build() passes them to the private constructor, and onCreate inflates
 * the layout when the dialog is first shown. A null or empty message hides the text view.
 */
package com.w38s.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import id.konter.R;

/**
 * A modal dialog with a spinner and a message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {
    private final String message;

    private LoadingDialog(Context context, String message, boolean cancelable) {
        super(context);
        this.message = message;
        // Cancelable covers both Back and touches outside the dialog. The builder defaults to
        // true, so a dialog that must block needs setCancelable(false).
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_dialog);
        // A transparent window background removes the default dialog frame behind the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView messageView = findViewById(R.id.loadingMessage);
        if (message == null || message.isEmpty()) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
    }

    public static class LoadingDialogBuilder {
        private final Context context;
        private String message;
        private boolean cancelable = true;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public LoadingDialog build() {
            return new LoadingDialog(context, message, cancelable);
        }
    }
}
