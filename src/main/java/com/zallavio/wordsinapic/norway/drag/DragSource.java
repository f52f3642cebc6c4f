package com.zallavio.wordsinapic.norway.drag;

import android.view.View;

/**
 * Interface implemented by a workspace or anything that can host draggable items.
 *
 */
public interface DragSource {
    /**
     * Lets this source refuse a drag before one begins.
     */
    boolean allowDrag();

    void setDragController(DragController dragger);

    void onDropCompleted (View target, boolean success);
}
