package com.zallavio.wordsinapic.norway.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A copy (bitmap) of the dragged view that follows the finger. It is shown on top of the
 * DragLayer and keeps the point where the view was grabbed under the finger.
 */
public class DragView extends View {
    private Bitmap mBitmap;
    private Paint mPaint;
    private int mRegistrationX;
    private int mRegistrationY;
    private DragLayer mLayer;

    /**
     * @param bitmap The picture of the dragged view
     * @param registrationX The x of the grabbed point within the picture
     * @param registrationY The y of the grabbed point within the picture
     */
    public DragView(Context context, Bitmap bitmap, int registrationX, int registrationY) {
        super(context);
        mBitmap = bitmap;
        mRegistrationX = registrationX;
        mRegistrationY = registrationY;
        mPaint = new Paint();
        // A little see-through, so the slot under the finger shows.
        mPaint.setAlpha(200);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mBitmap.getWidth(), mBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0.0f, 0.0f, mPaint);
    }

    /**
     * Adds the copy to the layer with the grabbed point at the given screen point.
     */
    public void show(DragLayer layer, int touchX, int touchY) {
        mLayer = layer;
        // Left and top gravity make the margins count from the layer's top-left corner.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mBitmap.getWidth(), mBitmap.getHeight(), Gravity.LEFT | Gravity.TOP);
        setLayoutParams(lp);
        place(touchX, touchY);
        // Margins are set before the view is added, so the first layout already uses them.
        layer.addView(this);
    }

    /**
     * Moves the copy so the grabbed point is at the given screen point.
     */
    public void move(int touchX, int touchY) {
        place(touchX, touchY);
        // The margins were changed on the existing LayoutParams, so a new layout is needed for
        // them to apply.
        requestLayout();
    }

    private void place(int touchX, int touchY) {
        int[] layerOnScreen = new int[2];
        // Read on every call, so the copy stays under the finger if the layer itself moves.
        mLayer.getLocationOnScreen(layerOnScreen);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        // Example: layer at screen (0, 80), touch at (130, 215) and grabbed point (30, 15) give
        // margins (100, 120).
        lp.leftMargin = touchX - layerOnScreen[0] - mRegistrationX;
        lp.topMargin = touchY - layerOnScreen[1] - mRegistrationY;
    }

    public void remove() {
        // Does nothing before show or on a second call.
        if (mLayer != null) {
            mLayer.removeView(this);
            mLayer = null;
        }
    }
}
