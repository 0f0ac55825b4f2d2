/*
 * Stand-in for ZXingScannerView of the barcode scanner library me.dm7.barcodescanner:zxing, which
 * is not served here. Only the members the app uses. It is a plain view: the camera part (preview
 * frames decoded into a com.google.zxing.Result) belongs to the host and cannot run, so while the
 * "camera" is started the view only shows an empty viewfinder, and a result is handed to the
 * app's own ResultHandler.handleResult by the host (a test) instead.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.Result;

public class ZXingScannerView extends FrameLayout {

    /** Receives the scanned code, on the main thread. */
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean cameraStarted;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ZXingScannerView(Context context) {
        this(context, null);
    }

    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setWillNotDraw(false);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Starts the preview: the view turns into a dark viewfinder and keeps the screen on. */
    public void startCamera() {
        // Opens no camera and decodes nothing, so nothing here calls the stored handler; the
        // library view starts the camera and calls it with each decoded code.
        cameraStarted = true;
        setBackgroundColor(Color.BLACK);
        setKeepScreenOn(true);
        invalidate();
    }

    /** Stops the preview. */
    public void stopCamera() {
        cameraStarted = false;
        setBackground(null);
        setKeepScreenOn(false);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cameraStarted) {
            return;
        }
        // The viewfinder: a centred square of 5/8 of the shorter side.
        int side = Math.min(getWidth(), getHeight()) * 5 / 8;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        canvas.drawRect(left, top, left + side, top + side, framePaint);
    }
}
