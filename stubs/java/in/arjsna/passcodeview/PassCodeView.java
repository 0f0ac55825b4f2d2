/*
 * Stand-in for PassCodeView of the library in.arjsna:passcodeviewlib, which is not served here.
 * Only the members the app uses. A small working view: a row of digit slots above a numeric
 * keypad (a hardware keyboard's digits and Del work too). Each typed or deleted digit is
 * reported to the TextChangeListener with the whole code; typing stops at the number of digits
 * given by the layout attribute app:digits (4 when not given).
 */
package in.arjsna.passcodeview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PassCodeView extends LinearLayout {

    /** Told the whole code after every change. */
    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    private static final int DEFAULT_DIGITS = 4;
    private static final int COLOR_TEXT = 0xFF212121;
    private static final int COLOR_ERROR = 0xFFD32F2F;
    private static final String FILLED = "\u25CF";
    private static final String EMPTY = "\u25CB";
    private static final String DELETE = "\u232B";

    private final int digitLength;
    private final StringBuilder passCode = new StringBuilder();
    private final List<TextView> slots = new ArrayList<>();
    private final List<Button> keys = new ArrayList<>();
    private final LinearLayout slotRow;
    private TextChangeListener textChangeListener;
    private boolean error;

    public PassCodeView(Context context) {
        this(context, null);
    }

    public PassCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        digitLength = readDigits(attrs);
        setOrientation(VERTICAL);
        setFocusable(true);
        setFocusableInTouchMode(true);

        slotRow = new LinearLayout(context);
        slotRow.setGravity(Gravity.CENTER);
        int slotPadding = dp(8);
        for (int i = 0; i < digitLength; i++) {
            TextView slot = new TextView(context);
            slot.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            slot.setPadding(slotPadding, slotPadding, slotPadding, slotPadding);
            slots.add(slot);
            slotRow.addView(slot);
        }
        addView(slotRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", DELETE}};
        for (String[] labels : rows) {
            LinearLayout row = new LinearLayout(context);
            for (final String label : labels) {
                Button key = new Button(context, null, android.R.attr.borderlessButtonStyle);
                key.setText(label);
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                key.setTextColor(COLOR_TEXT);
                if (label.isEmpty()) {
                    key.setVisibility(INVISIBLE);
                } else {
                    key.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (label.equals(DELETE)) {
                                deleteDigit();
                            } else {
                                addDigit(label.charAt(0));
                            }
                        }
                    });
                }
                keys.add(key);
                row.addView(key, new LayoutParams(0, dp(56), 1f));
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        showSlots();
    }

    public void setOnTextChangeListener(TextChangeListener textChangeListener) {
        this.textChangeListener = textChangeListener;
    }

    /** The digits typed so far. */
    public String getPassCodeText() {
        return passCode.toString();
    }

    /**
     * Shows the code as wrong: the slots turn red and shake until the next key. With reset the
     * code is cleared too (and the listener told).
     */
    public void setError(boolean reset) {
        error = true;
        if (reset && passCode.length() > 0) {
            passCode.setLength(0);
            notifyChanged();
        }
        showSlots();
        float shift = dp(8);
        ObjectAnimator.ofFloat(slotRow, "translationX", 0, shift, -shift, shift, -shift, 0)
                .setDuration(400).start();
    }

    public void setTypeFace(Typeface typeface) {
        for (TextView slot : slots) {
            slot.setTypeface(typeface);
        }
        for (Button key : keys) {
            key.setTypeface(typeface);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            addDigit((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            deleteDigit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void addDigit(char digit) {
        if (passCode.length() >= digitLength) {
            return;
        }
        error = false;
        passCode.append(digit);
        showSlots();
        notifyChanged();
    }

    private void deleteDigit() {
        if (passCode.length() == 0) {
            return;
        }
        error = false;
        passCode.setLength(passCode.length() - 1);
        showSlots();
        notifyChanged();
    }

    private void notifyChanged() {
        if (textChangeListener != null) {
            textChangeListener.onTextChanged(passCode.toString());
        }
    }

    private void showSlots() {
        for (int i = 0; i < slots.size(); i++) {
            TextView slot = slots.get(i);
            slot.setText(i < passCode.length() ? FILLED : EMPTY);
            slot.setTextColor(error ? COLOR_ERROR : COLOR_TEXT);
        }
    }

    /** The app:digits value of the layout, or the default. */
    private static int readDigits(AttributeSet attrs) {
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                // app:digits, not a framework attribute of the same name
                if ("digits".equals(attrs.getAttributeName(i))
                        && (attrs.getAttributeNameResource(i) >>> 24) != 0x01) {
                    int digits = attrs.getAttributeIntValue(i, DEFAULT_DIGITS);
                    if (digits > 0) {
                        return digits;
                    }
                }
            }
        }
        return DEFAULT_DIGITS;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
