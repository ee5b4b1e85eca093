/*
 * Holds one shape's position and colour components for the animations: the constructor sets all
 * six values once and the class has no setters for them, so a shape's place and colour stay fixed.
 * Subclasses decide how to draw. Only the optional frame animation can be attached after
 * construction.
 */
package com.norlavex.support.anim.bean;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.norlavex.support.anim.components.DurationAnimation;
import com.norlavex.support.anim.components.FrameAnimation;
import com.norlavex.support.anim.components.ProgressAnimation;

/**
 * A shape at (x, y) in one ARGB colour that the animations move; it may carry bitmap frames
 * (skip animation) to draw instead of its fill.
 */
public abstract class Shape {
    private float x;
    private float y;
    private int red;
    private int green;
    private int blue;
    private int alpha;
    /**
     * Stays null until setSkipAnimation() is called; no other code in this class sets it.
     */
    private FrameAnimation skipAnimation;

    public Shape(float x, float y, int red, int green, int blue, int alpha) {
        this.x = x;
        this.y = y;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Implemented by each subclass, which reads its own position and colour through the getters
     * below.
     */
    public abstract void durationDraw(Canvas canvas, DurationAnimation shapeAni, Paint paint);

    /**
     * The caller supplies progress; this class puts no bound on it.
     */
    public abstract void progressDraw(Canvas canvas, ProgressAnimation shapeAni, Paint paint, int progress);

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public int getAlpha() {
        return alpha;
    }

    public FrameAnimation getSkipAnimation() {
        return skipAnimation;
    }

    public void setSkipAnimation(FrameAnimation skipAnimation) {
        this.skipAnimation = skipAnimation;
    }
}
