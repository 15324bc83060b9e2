/*
 * Turns the view into invisible touch zones and sends each hit as a numbered message to the
 * Handler given at construction. onMeasure scales the row height to the measured size and lays out
 * two top halves plus a bottom row of three or four buttons, chosen by the build flavor.
 * onTouchEvent maps each accepted touch-down to a code from 1 to 7 and then blocks touches until
 * TouchLockTimer clears the shared touchLocked flag. Before the first measure pass every zone is
 * empty, so any touch is reported as code 7.
 */
package com.zallerex.heatapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

public class HeatGridView extends View {

    Handler handler = null;

    public int baseRowHeight = 150;         // height of the button rows on a 1920 px tall reference screen
    public int viewWidth = 0;
    public int viewHeight = 0;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    /**
     * A value of 0 lets onTouchEvent accept a touch-down, and 1 is set after each accepted one;
     * only TouchLockTimer.onFinish sets it back to 0.
     */
    public int touchLocked = 0;

    public TouchLockTimer lockTimer;

    /**
     * The top zones keep top at 0, and onMeasure sets only their left, right and bottom.
     */
    Rect topLeftRect = new Rect(0, 0, 0, 0);
    Rect topRightRect = new Rect(0, 0, 0, 0);
    Rect buttonOneRect = new Rect(0, 0, 0, 0);
    Rect buttonTwoRect = new Rect(0, 0, 0, 0);
    Rect buttonThreeRect = new Rect(0, 0, 0, 0);
    Rect buttonFourRect = new Rect(0, 0, 0, 0);

    public HeatGridView(Context context, Handler handler) {
        super(context);
        this.handler = handler;
        // The total time and the interval are both 500 ms, so onFinish unlocks touches about half
        // a second after each start.
        lockTimer = new TouchLockTimer(500, 500);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        scaleX = viewWidth / 1080.0f;
        scaleY = viewHeight / 1920.0f;

        // Only the vertical scale sets the row height: a 960 px tall view gives scaleY 0.5 and a
        // 75 px row.
        int rowHeight = (int) (baseRowHeight * scaleY);

        topLeftRect.left = 0;
        topLeftRect.right = viewWidth / 2;
        topLeftRect.bottom = rowHeight;

        topRightRect.left = viewWidth / 2;
        topRightRect.right = viewWidth;
        topRightRect.bottom = rowHeight;

        if (BuildFlavor.isBasicBuild()) {
            layoutThreeButtons(rowHeight);
        } else {
            layoutFourButtons(rowHeight);
        }
    }

    /**
     * buttonThreeRect is left empty here, so it never matches a touch, and the third slot is
     * covered by buttonFourRect, which sends code 4.
     */
    private void layoutThreeButtons(int rowHeight) {
        int buttonWidth = viewWidth / 3;

        buttonOneRect.top = buttonTwoRect.top = buttonFourRect.top = viewHeight - rowHeight;
        buttonOneRect.bottom = buttonTwoRect.bottom = buttonFourRect.bottom = viewHeight;

        buttonOneRect.left = 0;
        buttonOneRect.right = buttonWidth;

        buttonTwoRect.left = buttonWidth;
        buttonTwoRect.right = buttonWidth * 2;

        buttonFourRect.left = buttonWidth * 2;
        // The last button ends at viewWidth and takes the division remainder: a 1000 px view gives
        // 333 px buttons and a last one from 666 to 1000.
        buttonFourRect.right = viewWidth;
    }

    private void layoutFourButtons(int rowHeight) {
        int buttonWidth = viewWidth / 4;

        buttonOneRect.top = buttonTwoRect.top = buttonThreeRect.top = buttonFourRect.top = viewHeight - rowHeight;
        buttonOneRect.bottom = buttonTwoRect.bottom = buttonThreeRect.bottom = buttonFourRect.bottom = viewHeight;

        buttonOneRect.left = 0;
        buttonOneRect.right = buttonWidth;

        // Each left edge continues from the previous right edge, so with 1080 px the buttons start
        // at 0, 270, 540 and 810.
        buttonTwoRect.left = buttonOneRect.right;
        buttonTwoRect.right = buttonTwoRect.left + buttonWidth;

        buttonThreeRect.left = buttonTwoRect.right;
        buttonThreeRect.right = buttonThreeRect.left + buttonWidth;

        buttonFourRect.left = buttonThreeRect.right;
        buttonFourRect.right = viewWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();
        boolean result = true;

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchLocked == 0) {
            // The bottom row is checked before the top halves. Rect.contains excludes the right
            // edge, so a point on a shared edge belongs to the zone on its right.
            if (buttonOneRect.contains((int) x, (int) y)) {
                handler.sendMessage(Message.obtain(handler, 1));
                touchLocked = 1;
                lockTimer.start();
            } else if (buttonTwoRect.contains((int) x, (int) y)) {
                handler.sendMessage(Message.obtain(handler, 2));
                touchLocked = 1;
                lockTimer.start();
            } else if (buttonThreeRect.contains((int) x, (int) y)) {
                handler.sendMessage(Message.obtain(handler, 3));
                touchLocked = 1;
                lockTimer.start();
            } else if (buttonFourRect.contains((int) x, (int) y)) {
                handler.sendMessage(Message.obtain(handler, 4));
                touchLocked = 1;
                lockTimer.start();
            } else if (topLeftRect.contains((int) x, (int) y)) {
                handler.sendMessage(Message.obtain(handler, 5));
                touchLocked = 1;
                lockTimer.start();
            } else if (topRightRect.contains((int) x, (int) y)) {
                handler.sendMessage(Message.obtain(handler, 6));
                touchLocked = 1;
                lockTimer.start();
            } else {
                // A miss sends code 7 with the touch position, still locks touches, and returns
                // false, so the view gets no more events from this gesture.
                Message msg = Message.obtain(handler, 7);
                msg.obj = new Point((int) x, (int) y);
                handler.sendMessage(msg);
                touchLocked = 1;
                lockTimer.start();
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    public class TouchLockTimer extends CountDownTimer {

        public TouchLockTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            touchLocked = 0;
        }
    }

}
