/*
 * Holds one slot of the answer word: a sized box with a centered label that takes letter buttons
 * dropped through the drag controller and hides each button it takes. A dropped or set button is
 * kept in currentLetter and its text is shown; touching the label drags it back out, and onDrop
 * calls the listener so the caller can check the word. The expected char in letter drives
 * isCorrect, flash and reveal. Once locked, the slot starts no drags, shows no hover and keeps no
 * drops. The background switches between empty, hover and filled drawables to mirror that state.
 */
package com.zallavio.wordsinapic.norway.drag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallavio.wordsinapic.norway.R;
import com.zallavio.wordsinapic.norway.application.WordsInAPic;

public class LetterTarget extends LinearLayout implements DropTarget {
    /**
     * Notified after each drop on an unlocked slot; stays null until setEventListener is called.
     */
    private LetterTargetListener listener;

    public interface LetterTargetListener {
        void checkCorrect();
    }

    private DragController mDragController;
    private DragLayer mDragLayer;
    private TextView letterTextView;

    /**
     * Button whose letter sits in this slot, hidden while it is here; null when the slot is empty.
     */
    public Button currentLetter;
    /**
     * Expected letter for this slot, compared with currentLetter's text in isCorrect.
     */
    public char letter;
    private Context context;

    /**
     * Set by lockLetter and never cleared in this class.
     */
    private boolean isLocked;

    public LetterTarget(final Context context, DragController _mDragController,
            DragLayer _mDragLayer) {
        super (context);

        this.context = context;
        mDragController = _mDragController;
        mDragLayer = _mDragLayer;
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg));

        // Fits ten slots across with 30 px to spare, rounded to the nearest pixel: a 1080 px wide
        // screen gives 1050 / 10 + 0.5 = 105.5, so 105 px wide and 105 * 1.17 = 122 px high.
        int w = (int) ((getResources().getDisplayMetrics().widthPixels - 30) / 10.0f + 0.5f);

        setLayoutParams(new LayoutParams(w, (int) (w * 1.17)));    

        Typeface typefaceHeader = Typeface.createFromAsset(context.getAssets(), "fonts/LilitaOne-Regular.ttf");  
        letterTextView = new TextView(context);

        letterTextView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT));
        letterTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        letterTextView.setTypeface(typefaceHeader);
        letterTextView.setGravity(Gravity.CENTER);
        letterTextView.setTextColor(Color.BLACK);
        letterTextView.setShadowLayer(1, 1, 1, Color.WHITE);
        letterTextView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                boolean result = false;
                int action = event.getAction();

                // Disallow drag start if no letter is currently associated with this target. Disallow drag if 
                // target is locked.
                if (action == MotionEvent.ACTION_DOWN && !isLocked && currentLetter != null) {
                    // Empties the slot before dragging: the button is shown again and passed as
                    // both drag view and drag info, so whichever target receives the drop gets the
                    // button itself.
                    letterTextView.setText("");
                    currentLetter.setVisibility(View.VISIBLE);
                    setDefaultBg();

                    mDragController.startDrag(currentLetter, mDragLayer, currentLetter, DragController.DRAG_ACTION_MOVE);
                    result = true;

                    // Cleared only after startDrag has used the reference, so isSet is false while
                    // the drag is in flight.
                    currentLetter = null;
                }

                return result;
            }
        });

        addView(letterTextView);
    }

    private void setDefaultBg() {
        setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg));                    
    }

    public void setEventListener(LetterTargetListener listener) {
        this.listener = listener;
    }

    public boolean isSet() {
        return currentLetter != null;
    }

    /**
     * Shows the expected letter in green for 1300 ms, then restores the text and background from
     * whatever currentLetter holds at that moment, so a drop made during the wait is kept.
     */
    public void flash() {
        if (!isLocked) {
            letterTextView.setText(""+letter);
            letterTextView.setTextColor(0xFF0EB50E);
            setBackgroundDrawable(context.getResources().getDrawable(R.drawable.target_letter_bg_contains));

            // Waits off the UI thread and posts the restore back to it; the context must be an
            // Activity or the cast fails.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1300);
                        ((Activity)LetterTarget.this.context).runOnUiThread(new Runnable() {
                            public void run() {
                                letterTextView.setTextColor(Color.BLACK);

                                if (currentLetter == null) {
                                    LetterTarget.this.setBackgroundDrawable(context.getResources()
                                            .getDrawable(R.drawable.target_letter_bg));                        
                                } else {
                                    LetterTarget.this.setBackgroundDrawable(context.getResources()
                                            .getDrawable(R.drawable.target_letter_bg_contains));
                                }
                                letterTextView.setText(currentLetter == null ? "" : currentLetter.getText());
                            }
                        });
                    } catch (InterruptedException e) {
                    }
                }
            }).start();            
        }
    }

    /**
     * True only when a button is held and its text equals the expected letter as a one-character
     * string, e.g. letter 'A' with button text "A".
     */
    public boolean isCorrect() {
        return currentLetter != null && 
                currentLetter.getText().equals(""+letter);
    }

    /**
     * Swaps in b, making the old button visible again and hiding the new one; null empties the
     * slot. Unlike onDrop, it ignores the lock and notifies no listener.
     */
    public void setButton(Button b) {
        try {
            if (currentLetter != null) {
                currentLetter.setVisibility(View.VISIBLE);
            }
            currentLetter = b;
            if (currentLetter == null) {
                letterTextView.setText("");
                setDefaultBg();
            } else {
                currentLetter.setVisibility(View.GONE);
                letterTextView.setText(currentLetter.getText());
                setBackgroundDrawable(context.getResources()
                        .getDrawable(R.drawable.target_letter_bg_contains));
            }
        } catch (Exception e) { }
    }

    public void setLetter(char letter) {
        this.letter = letter;
    }

    /**
     * Shows the expected letter without changing currentLetter, so isCorrect still depends on the
     * held button.
     */
    public void reveal() {
        letterTextView.setText(""+letter);

        lockLetter();
    }

    public void lockLetter() {
        isLocked = true;

        letterTextView.setTextColor(0xFF0EB50E);
        setBackgroundDrawable(context.getResources()
                .getDrawable(R.drawable.target_letter_bg_contains));
    }
    
    public boolean isLocked() {
        return isLocked;
    }

    /**
     * A locked slot still receives drops, because acceptDrop always returns true; it only shows
     * the dragged button again so it reappears.
     */
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        if (isLocked) {
            ((Button)dragInfo).setVisibility(View.VISIBLE);
        } else {
            // An occupied slot gives its old button back by making it visible before taking the
            // new one.
            if (currentLetter != null) {
                currentLetter.setVisibility(View.VISIBLE);
            }
            currentLetter = (Button)dragInfo;
            currentLetter.setVisibility(View.GONE);
            letterTextView.setText(currentLetter.getText());
            if (((WordsInAPic)context.getApplicationContext()).getGameSounds(context)) {
                ((WordsInAPic)context.getApplicationContext()).playDrop();
            }

            // Called after currentLetter and the label are updated, so the listener sees the new
            // letter.
            if (listener != null) {
                listener.checkCorrect();
            }

            setBackgroundDrawable(context.getResources()
                    .getDrawable(R.drawable.target_letter_bg_contains));
        }
    }

    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        if (!isLocked) {
            setBackgroundDrawable(context.getResources()
                    .getDrawable(R.drawable.target_letter_bg_hover));
        }

    }

    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
    }

    /**
     * Restores the empty or filled background that onDragEnter replaced with the hover one.
     */
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        if (!isLocked) {
            if (currentLetter == null) {
                setBackgroundDrawable(context.getResources()
                        .getDrawable(R.drawable.target_letter_bg));
            } else {
                setBackgroundDrawable(context.getResources()
                        .getDrawable(R.drawable.target_letter_bg_contains));
            }
        }
    }

    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        return true;
    }

    /**
     * Gives no location estimate and always returns null.
     */
    public Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo, Rect recycle) {
        return null;
    }

}
