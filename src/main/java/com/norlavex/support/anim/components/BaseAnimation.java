/*
 * Keeps the state shared by DurationAnimation and ProgressAnimation: targets, per-step increments,
 * line slope and intercept, and the centre, radius and angles of circular motion. The constructor
 * sets the targets to the shape's current x, y and alpha, scale 1 and a full 360° turn, so any
 * target left unset causes no change.
 */
package com.norlavex.support.anim.components;

import com.norlavex.support.anim.bean.Circle;
import com.norlavex.support.anim.bean.Shape;

public class BaseAnimation {

    public static final int TYPE_CIRCLE = 1;
    public static final int TYPE_LINE = 0;

    //要定位的目标x,y坐标和旋转角度（圆周运动）
    protected float toX;
    protected float toY;
    protected float toAngle;
    protected float cx;//X轴中心点
    protected float cy;//Y轴中心点
    protected float cr;//圆半径

    protected float offsetAngle; //偏移角度

    //目标透明度和缩放比例
    protected float toAlpha;
    protected float toScale;

    // X坐标每次移动的长度  直线方式
    protected float stepX;

    // 透明度每次变换的大小
    protected float stepAlpha;

    // 缩放比例的每次变换的大小
    protected float stepScale;

    protected float k; //斜率  直线方式
    protected float b; //截距

    //每次旋转角度的变换大小（圆周运动）
    protected float stepAngle;
    //圆半径每次变换的大小（圆周运动）
    protected float stepCR;
    //圆周运动的圆半径目标值
    protected float toCR;

    protected Shape mShape;
    /**
     * Stays TYPE_LINE until a subclass's prepare(type) replaces it.
     */
    protected int type = TYPE_LINE;

    public BaseAnimation(Shape shape) {
        this.mShape = shape;
        this.toX = mShape.getX();
        this.toY = mShape.getY();
        this.toAlpha = mShape.getAlpha();
        this.toScale = 1.0f;
        this.toAngle = 360.0f; //圆周运动
        this.offsetAngle = 0.0f; //圆周运动
        if (mShape instanceof Circle) {
            // The centre sits one radius left of the shape, so angle 0 starts on the shape itself.
            // For x 50 and r 10, cx is 40, and 40 + cos 0 × 10 = 50.
            this.cx = mShape.getX() - ((Circle) mShape).getR();
            this.cy = mShape.getY();
            this.cr = ((Circle) mShape).getR();
        }
    }

}
