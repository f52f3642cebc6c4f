package com.zallavio.wordsinapic.norway.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Runs a drag: startDrag makes a DragView of the grabbed view, the DragLayer's touch events move
 * it, and the drop target under the finger is told when the finger moves onto it, over it and off
 * it, and when the item is released over it. An item released over no target, or over one that
 * does not accept it, is shown again where it came from.
 */
public class DragController {
    /** The dragged view is hidden while its copy is dragged, and shown again if not dropped. */
    public static final int DRAG_ACTION_MOVE = 0;

    private Context mContext;
    private DragLayer mDragLayer;
    /**
     * Order matters: on overlap, a later target wins over an earlier one.
     */
    private ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();

    /**
     * True from startDrag until endDrag. Until then only ACTION_DOWN is recorded.
     */
    private boolean mDragging;
    // Screen point of the last ACTION_DOWN
    private float mMotionDownX;
    private float mMotionDownY;
    // Point within the dragged view where it was grabbed
    private int mTouchOffsetX;
    private int mTouchOffsetY;

    private View mOriginator;
    private DragSource mDragSource;
    private Object mDragInfo;
    private DragView mDragView;
    private DropTarget mLastDropTarget;

    private final int[] mCoordinatesTemp = new int[2];

    public DragController(Context context) {
        mContext = context;
    }

    /**
     * Called by the DragLayer that hands its touch events to this controller; the DragView is
     * shown on it.
     */
    void setDragLayer(DragLayer layer) {
        mDragLayer = layer;
    }

    public void addDropTarget(DropTarget target) {
        mDropTargets.add(target);
    }

    /**
     * Starts a drag of the view v, grabbed at the point of the current touch.
     *
     * @param v The view to drag
     * @param source Where the drag starts; told how it ended (onDropCompleted)
     * @param dragInfo Handed to the drop targets
     * @param dragAction DRAG_ACTION_MOVE
     */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        // A refused drag changes no state.
        if (!source.allowDrag()) {
            return;
        }
        int[] loc = mCoordinatesTemp;
        v.getLocationOnScreen(loc);
        // Offset of the touch within the view, from the last ACTION_DOWN. Example: a view at
        // screen (100, 200) touched at (130, 215) gives an offset of (30, 15).
        mTouchOffsetX = (int) mMotionDownX - loc[0];
        mTouchOffsetY = (int) mMotionDownY - loc[1];
        if (mTouchOffsetX < 0 || mTouchOffsetX >= v.getWidth() || mTouchOffsetY < 0 || mTouchOffsetY >= v.getHeight()) {
            // The touch is not on the view itself (a slot hands over the tile it holds): the copy
            // is grabbed at its middle.
            mTouchOffsetX = v.getWidth() / 2;
            mTouchOffsetY = v.getHeight() / 2;
        }

        mOriginator = v;
        mDragSource = source;
        mDragInfo = dragInfo;
        // Cleared so the first ACTION_MOVE over a target calls onDragEnter, not onDragOver.
        mLastDropTarget = null;
        mDragging = true;

        // Bitmap.createBitmap throws for a width or height of 0, so a view that is not laid out
        // yet still gets a 1x1 picture.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        mDragView = new DragView(mContext, b, mTouchOffsetX, mTouchOffsetY);
        // Placed at the down point. The first ACTION_MOVE brings it under the finger.
        mDragView.show(mDragLayer, (int) mMotionDownX, (int) mMotionDownY);

        if (dragAction == DRAG_ACTION_MOVE) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * From the DragLayer: notes where a touch starts, and takes the rest of the gesture once a
     * drag has started.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mMotionDownX = ev.getRawX();
            mMotionDownY = ev.getRawY();
            return false;
        }
        if (mDragging) {
            // The event that the layer takes over is not passed on to its onTouchEvent, so it is
            // handled here.
            onTouchEvent(ev);
            // Taking the event makes the layer own the rest of the gesture, and the child that had
            // it gets ACTION_CANCEL.
            return true;
        }
        return false;
    }

    /**
     * From the DragLayer: moves the DragView, tells the targets, and drops on release.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int screenX = (int) ev.getRawX();
        final int screenY = (int) ev.getRawY();

        if (action == MotionEvent.ACTION_DOWN) {
            mMotionDownX = screenX;
            mMotionDownY = screenY;
            return false;
        }
        if (!mDragging) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                mDragView.move(screenX, screenY);
                final int[] coordinates = mCoordinatesTemp;
                DropTarget dropTarget = findDropTarget(screenX, screenY, coordinates);
                if (dropTarget != null) {
                    if (mLastDropTarget == dropTarget) {
                        dropTarget.onDragOver(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                    } else {
                        if (mLastDropTarget != null) {
                            mLastDropTarget.onDragExit(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                        }
                        dropTarget.onDragEnter(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                    }
                } else if (mLastDropTarget != null) {
                    mLastDropTarget.onDragExit(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                }
                // Kept even when null, so coming back onto a target calls onDragEnter again.
                mLastDropTarget = dropTarget;
                break;
            case MotionEvent.ACTION_UP:
                endDrag(drop(screenX, screenY));
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mLastDropTarget != null) {
                    // A cancel has no point, so the target gets 0, 0.
                    mLastDropTarget.onDragExit(mDragSource, 0, 0, mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                }
                endDrag(false);
                break;
        }
        return true;
    }

    /**
     * Hands the item to the target under the point. Answers whether a target took it.
     */
    private boolean drop(int x, int y) {
        final int[] coordinates = mCoordinatesTemp;
        DropTarget dropTarget = findDropTarget(x, y, coordinates);
        // Order on release: the last target is told onDragExit if the finger is no longer on it,
        // then the target under the finger gets onDragExit, acceptDrop and onDrop.
        if (mLastDropTarget != null && mLastDropTarget != dropTarget) {
            mLastDropTarget.onDragExit(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
        }
        boolean accepted = false;
        if (dropTarget != null) {
            dropTarget.onDragExit(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
            if (dropTarget.acceptDrop(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo)) {
                // The target takes the view: it hides it in a free slot, or shows it in the pool
                // again when the slot is locked.
                dropTarget.onDrop(mDragSource, coordinates[0], coordinates[1], mTouchOffsetX, mTouchOffsetY, mDragView, mDragInfo);
                accepted = true;
            }
        }
        // The target is null when the item is released over no target.
        mDragSource.onDropCompleted((View) dropTarget, accepted);
        return accepted;
    }

    private void endDrag(boolean dropped) {
        mDragging = false;
        if (!dropped) {
            // Only a refused or cancelled drag shows the view again. When a drop is accepted, the
            // target decides whether it stays hidden.
            mOriginator.setVisibility(View.VISIBLE);
        }
        mDragView.remove();
        mDragView = null;
        mOriginator = null;
        mDragInfo = null;
        mLastDropTarget = null;
    }

    /**
     * The last added target under the screen point that is on screen; coordinates gets the point
     * within that target.
     */
    private DropTarget findDropTarget(int x, int y, int[] coordinates) {
        // A local array rather than mCoordinatesTemp, because callers pass mCoordinatesTemp as
        // coordinates and it must not be overwritten by the target's screen position.
        final int[] loc = new int[2];
        // Walks backwards, so when targets overlap the one added last wins.
        for (int i = mDropTargets.size() - 1; i >= 0; i--) {
            DropTarget target = mDropTargets.get(i);
            if (!target.isShown()) {
                continue;
            }
            target.getLocationOnScreen(loc);
            // Right and bottom edges are excluded. A target at x 100 with width 50 covers x 100 to
            // 149.
            if (x >= loc[0] && x < loc[0] + target.getWidth() && y >= loc[1] && y < loc[1] + target.getHeight()) {
                coordinates[0] = x - loc[0];
                coordinates[1] = y - loc[1];
                return target;
            }
        }
        return null;
    }
}
