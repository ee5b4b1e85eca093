/*
 * Tracks a finger on the screen and, when moving is enabled, drags the layout so it follows the
 * finger, clamped to the display size stored in EglsBase. ACTION_DOWN saves the view's position
 * and the raw press point, ACTION_MOVE measures the finger against that press point, and ACTION_UP
 * clears the flag and offsets, so these fields only mean something within one gesture. isOnLeft
 * and isOnRight split the display at its middle by the view's center.
 */
package com.norlavex.support.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.norlavex.support.components.EglsBase;

public class EglsFloateLayout extends FrameLayout
{
    private float currentTouchX = 0;
    private float currentTouchY = 0;
    private float lastTouchX = 0;
    private float lastTouchY = 0;

    /**
     * Press point minus the view position, read by callers through the getters and zeroed on
     * release.
     */
    private float offsetTouchX = 0;
    private float offsetTouchY = 0;

    private float originalX;
    private float originalY;
    private float originalRawX;
    private float originalRawY;

    private boolean isMoving = false;
    private boolean isEnableMove = false;

    public EglsFloateLayout(Context context) {
        super(context);
        setClickable(true);
    }

    public EglsFloateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public EglsFloateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    public float getCurrentTouchX() {
        return currentTouchX;
    }


    public float getCurrentTouchY() {
        return currentTouchY;
    }


    public float getLastTouchX() {
        return lastTouchX;
    }


    public float getLastTouchY() {
        return lastTouchY;
    }


    public float getOffsetTouchX() {
        return offsetTouchX;
    }


    public float getOffsetTouchY() {
        return offsetTouchY;
    }

    public boolean isMoving() {
        return isMoving;
    }

    public boolean isOnLeft ()
    {

        // Example: x 100, width 80, display 1080: the center is 140, which is <= 540, so the view
        // is on the left; isOnRight is the exact opposite test.
        return getX () + getMeasuredWidth () / 2 <= EglsBase.deviceDisplayWidth / 2;
    }

    public boolean isOnRight ()
    {
        return getX () + getMeasuredWidth () / 2 > EglsBase.deviceDisplayWidth / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event == null) {
            return false;
        }

        currentTouchX = event.getRawX();
        currentTouchY = event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                originalX = getX();
                originalY = getY();
                originalRawX = event.getRawX();
                originalRawY = event.getRawY();

                lastTouchX = currentTouchX;
                lastTouchY = currentTouchY;


                offsetTouchX = lastTouchX - originalX;
                offsetTouchY = lastTouchY - originalY;
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                // lastTouch is only set on press, so this is the distance from the press point;
                // once either axis passes 16px, isMoving stays true until release.
                if (Math.abs(lastTouchX - currentTouchX) > 16 || Math.abs(lastTouchY - currentTouchY) > 16)
                {
                    isMoving = true;

                    if (isEnableMove)
                    {
                        // The new position is the start position plus the total finger travel, so
                        // the view jumps to catch up once the threshold is passed. Example: view
                        // at x 200, pressed at raw 500, finger at 520 gives 220.
                        float moveX = originalX + event.getRawX() - originalRawX;

                        // These two checks keep the left edge between 0 and the display width
                        // minus the view width.
                        moveX = moveX < 0 ? 0 : moveX;

                        moveX = moveX > EglsBase.deviceDisplayWidth - getWidth () ? EglsBase.deviceDisplayWidth - getWidth () : moveX ;

                        setX(moveX);

                        float moveY = originalY + event.getRawY() - originalRawY;

                        moveY = moveY < 0 ? 0 : moveY;

                        moveY = moveY > EglsBase.deviceDisplayHeight - getHeight () ? EglsBase.deviceDisplayHeight - getHeight () : moveY ;

                        setY (moveY);
                    }
                }

            }
            break;

            case MotionEvent.ACTION_UP:
            {
                isMoving = false;
                currentTouchX = 0;
                currentTouchY = 0;
                offsetTouchX = 0;
                offsetTouchY = 0;
            }
            break;

        }
        // A clickable view takes the press, so the rest of the gesture comes here too.
        return super.onTouchEvent(event);
    }

    public void setEnableMove (boolean isEnableMove)
    {
        this.isEnableMove = isEnableMove;
    }
}
