package com.zallavio.wordsinapic.norway.drag;

import android.graphics.Rect;

/**
 * Interface implemented by a view that can take a dragged item. The DragController finds the
 * target under the finger by its place on screen and size, so an implementing view gets the last
 * four methods from View.
 */
public interface DropTarget {

    /**
     * The item was released over this target and acceptDrop answered true. x and y are the point
     * of the finger within the target; xOffset and yOffset the point where the item was grabbed.
     */
    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /** The finger carried the item onto this target. */
    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /** The finger moved while over this target. */
    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /** The finger left this target, or released the item over it (before acceptDrop and onDrop). */
    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /** Whether an item released here is taken. */
    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * Where the item would land if released now, or null when the target does not say.
     */
    Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle);

    // From View
    void getLocationOnScreen(int[] location);
    /**
     * Together with getLocationOnScreen, these give the bounds findDropTarget tests: the right and
     * bottom edges are excluded. The signatures match View's, so a View subclass needs no code for
     * them.
     */
    int getWidth();
    int getHeight();
    /**
     * A target that is not shown is skipped even when its bounds hold the point.
     */
    boolean isShown();
}
