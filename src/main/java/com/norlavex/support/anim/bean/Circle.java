/*
 * Holds a circle with base radius r, which the animation classes scale, and knows how to draw
 * itself for them. durationDraw takes position, radius and alpha from a DurationAnimation at its
 * current frame. It draws either a filled circle or, when a skip FrameAnimation is set, that
 * animation's current bitmap scaled to the circle's diameter. progressDraw draws a filled circle
 * from a ProgressAnimation at a given progress.
 */
package com.norlavex.support.anim.bean;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.norlavex.support.anim.components.DurationAnimation;
import com.norlavex.support.anim.components.FrameAnimation;
import com.norlavex.support.anim.components.ProgressAnimation;

public class Circle extends Shape {
    private float r;
    private Bitmap skipBitmap;

    public Circle(float x, float y, float r, int red, int green, int blue, int alpha) {
        super(x, y, red, green, blue, alpha);
        this.r = r;
    }

    /**
     * With a skip animation set, durationDraw draws bitmaps instead of a plain circle.
     */
    public Circle(float x, float y, float r, int red, int green, int blue, int alpha, FrameAnimation skipAnimation) {
        super(x, y, red, green, blue, alpha);
        this.r = r;
        this.setSkipAnimation(skipAnimation);
    }

    @Override
    public void durationDraw(Canvas canvas, DurationAnimation shapeAni, Paint paint) {
        // The float alpha is cut to an int, so 127.9 becomes 127.
        paint.setARGB((int) shapeAni.getNextAlpha(), this.getRed(), this.getGreen(), this.getBlue());
        paint.setAntiAlias(true);

        if (this.getSkipAnimation() != null) {
            paint.setAlpha((int) shapeAni.getNextAlpha());
            // nextFrame() returns null once a non-repeating frame animation has finished, and a
            // diameter that rounds to 0 gives no bitmap: nothing is drawn then.
            skipBitmap = this.getSkipAnimation().nextFrame();
            if (skipBitmap == null || Math.round(shapeAni.getNextR() * 2) <= 0) {
                return;
            }
            int srcWidth = skipBitmap.getWidth();
            int srcHeight = skipBitmap.getHeight();
            Matrix mx = new Matrix();
            // Width and height are scaled separately so the frame fills a square one diameter
            // wide, stretching frames that are not square. For example, r 20 with an 80×40 frame
            // gives scales of 0.5 and 1.0.
            mx.setScale(shapeAni.getNextR() * 2 / srcWidth, shapeAni.getNextR() * 2 / srcHeight);
            // A new scaled bitmap is made on every call, with filtering on.
            skipBitmap = Bitmap.createBitmap(skipBitmap, 0, 0, srcWidth, srcHeight, mx, true);

            // Moving left and up by r centres the bitmap on the circle's centre. A centre of
            // (100,100) with r 20 draws at (80,80).
            canvas.drawBitmap(skipBitmap, shapeAni.getNextX() - shapeAni.getNextR(), shapeAni.getNextY() - shapeAni.getNextR(), paint);

            if (skipBitmap != null && !skipBitmap.isRecycled()) {
                skipBitmap = null;
            }
        } else {
            canvas.drawCircle(shapeAni.getNextX(), shapeAni.getNextY(), shapeAni.getNextR(), paint);
        }
    }

    public float getR() {
        return r;
    }

    @Override
    public void progressDraw(Canvas canvas, ProgressAnimation shapeAni, Paint paint, int progress) {
        paint.setARGB((int) shapeAni.getNextAlpha(progress), this.getRed(), this.getGreen(), this.getBlue());
        paint.setAntiAlias(true);
        // Has no bitmap branch, so a skip animation is ignored here.
        canvas.drawCircle(shapeAni.getNextX(progress), shapeAni.getNextY(progress), shapeAni.getNextR(progress), paint);
    }

    public void setR(float r) {
        this.r = r;
    }
}
