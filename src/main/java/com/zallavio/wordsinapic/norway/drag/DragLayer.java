package com.zallavio.wordsinapic.norway.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The layer that holds the game board (the view with id drag_layer). It hands its touch events to
 * the DragController, shows the DragView on top of the board while a drag runs, and is the
 * DragSource of the drags started from its tiles and slots.
 */
public class DragLayer extends FrameLayout implements DragSource {
    private DragController mDragController;

    public DragLayer(Context context) {
        super(context);
    }

    /**
     * Used when the layer is inflated from a layout.
     */
    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setDragController(DragController controller) {
        mDragController = controller;
        // Set in both directions: the controller needs the layer to put the DragView on.
        controller.setDragLayer(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag has started, the events of the gesture come to this layer instead of the
        // tile that started it.
        return mDragController != null && mDragController.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A DragController that answers false for ACTION_DOWN lets a down that no child takes end
        // here. The rest of a drag arrives through onInterceptTouchEvent.
        return mDragController != null && mDragController.onTouchEvent(ev);
    }

    @Override
    public boolean allowDrag() {
        // Every tile on the board may be dragged; the slots decide themselves (locked or empty).
        return true;
    }

    @Override
    public void onDropCompleted(View target, boolean success) {
        // Nothing to do here: the target puts the tile in its slot (onDrop), and the controller
        // shows a tile that was dropped elsewhere in the pool again.
    }
}
