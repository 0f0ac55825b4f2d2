/*
 * Builds a styled toast but does not show it. make() maps the type to a colour resource, wraps the
 * text in a white, centred TextView on a rounded background sized from the screen density, and
 * sets that view on the toast. The caller must call show() on the result.
 */
package com.w38s.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import id.konter.R;

/**
 * Toasts drawn as a rounded bubble whose colour tells the kind of message.
 */
public class Toaster {
    /**
     * Any value other than SUCCESS, WARNING or ERROR falls through to the info colour in make().
     */
    public static final int INFO = 0;
    public static final int SUCCESS = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;

    /**
     * @param duration Toast.LENGTH_SHORT / Toast.LENGTH_LONG, or a time in milliseconds
     *                 (3500 or more shows it long)
     * @param type     INFO, SUCCESS, WARNING or ERROR
     */
    public static Toast make(Context context, String text, int duration, int type) {
        int color;
        switch (type) {
            case SUCCESS:
                color = R.color.toast_success;
                break;
            case WARNING:
                color = R.color.toast_warning;
                break;
            case ERROR:
                color = R.color.toast_error;
                break;
            default:
                color = R.color.toast_info;
        }

        // At density 3.0 the corner radius becomes 72 px and the padding 48 px by 30 px.
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, color));
        background.setCornerRadius(24 * density);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setBackground(background);
        int horizontal = (int) (16 * density);
        int vertical = (int) (10 * density);
        textView.setPadding(horizontal, vertical, horizontal, vertical);

        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(textView);
        // Toast takes only its two length constants, so a millisecond value is mapped: 2000 gives
        // short, while 3500 or 5000 gives long. LENGTH_SHORT (0) and LENGTH_LONG (1) pass through
        // unchanged.
        toast.setDuration(duration == Toast.LENGTH_LONG || duration >= 3500 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        return toast;
    }
}
