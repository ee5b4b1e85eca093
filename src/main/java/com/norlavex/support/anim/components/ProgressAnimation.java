/*
 * Moves a Shape along a straight line or a circle by percentage. prepare divides each total change
 * by 100, so progress p gives start + step × p. play hands the progress to the shape's
 * progressDraw, which calls back the getters here for x, y, radius and alpha. No state moves
 * forward between calls, so the same progress always gives the same frame. Targets must be set
 * before prepare, because the steps are computed there. Progress outside 0–100 extrapolates past
 * the start or the target.
 */
package com.norlavex.support.anim.components;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.norlavex.support.anim.bean.Circle;
import com.norlavex.support.anim.bean.Shape;

/**
 * 进度动画(百分比)
 * Progress Animation
 *
 */
public class ProgressAnimation extends BaseAnimation {

    /**
     * The targets start at the shape's own values, from BaseAnimation.
     */
    public ProgressAnimation(Shape mShape) {
        super(mShape);
    }

    public float getNextAlpha(int progress) {
        // From alpha 255 to a target of 0, the step is -2.55, so progress 40 gives 153.
        return mShape.getAlpha() + stepAlpha * progress;
    }

    /**
     * 获取旋转角度（圆周运动）
     */
    public float getNextAngle(int progress) {
        // With the default toAngle of 360 the step is 3.6, so progress 25 turns 90°.
        return stepAngle * progress;
    }

    public float getNextR(int progress) {
        if (mShape instanceof Circle) {
            // A toScale of 2 gives a stepScale of 0.01, so progress 50 returns r × 1.5.
            return ((Circle) mShape).getR() * (stepScale * progress + 1);
        }
        return 0;
    }

    public float getNextX(int progress) {
        switch (type) {
            case TYPE_LINE:
                return mShape.getX() + stepX * progress;
            case TYPE_CIRCLE: {
                // Degrees become radians, and the orbit radius moves from cr toward toCR as
                // progress grows.
                return (float) (cx
                        + Math.cos((getNextAngle(progress) + offsetAngle) / 180.0F * Math.PI) * (cr + stepCR * progress));
            }
            default:
                break;
        }

        // An unknown type gives 0 for x.
        return 0;
    }

    public float getNextY(int progress) {
        switch (type) {
            case TYPE_LINE:
                // Y follows the line y = k*x + b set in prepare(); a vertical path moves y evenly.
                return mShape.getX() == toX ? mShape.getY() + (toY - mShape.getY()) * progress / 100 : k * getNextX(progress) + b;
            case TYPE_CIRCLE: {
                // Canvas y grows downward, so a growing angle moves the shape clockwise on screen.
                return (float) (cy
                        + Math.sin((getNextAngle(progress) + offsetAngle) / 180.0F * Math.PI) * (cr + stepCR * progress));
            }
            default:
                break;
        }

        return 0;
    }

    public void play(Canvas canvas, Paint paint, int progress) {
        // Only draws, and changes no state here.
        mShape.progressDraw(canvas, this, paint, progress);
    }

    public void prepare(int type) {
        this.type = type;
        switch (this.type) {
            case TYPE_LINE: {
                // Moving x from 0 to 200 gives a stepX of 2 per percent.
                this.stepX = (this.toX - mShape.getX()) / 100;
                this.stepAlpha = (this.toAlpha - mShape.getAlpha()) / 100;
                this.stepScale = (this.toScale - 1.0f) / 100;
                // The same start and target x (no move, or a vertical one) gives no slope; getNextY
                // then leaves the line aside, and no division by zero happens.
                if (mShape.getX() == toX) {
                    this.k = 0;
                    this.b = mShape.getY();
                } else {
                    // From (10,20) to (110,70), k is 0.5 and b is 15, so x = 110 gives 70.
                    this.k = (mShape.getY() - toY) / (mShape.getX() - toX);
                    this.b = mShape.getY() - mShape.getX() * (mShape.getY() - toY) / (mShape.getX() - toX);
                }
                break;
            }
            case TYPE_CIRCLE: {
                // offsetAngle is not scaled. It is added to this step's angle in the getters.
                this.stepAngle = toAngle / 100;
                this.stepAlpha = (this.toAlpha - mShape.getAlpha()) / 100;
                this.stepScale = (this.toScale - 1.0f) / 100;

                // A toCR of 0 counts as unset, so the orbit radius stays at cr throughout.
                if (toCR == 0.0f) {
                    toCR = cr;
                }
                // Uses cr as it is now, so setCR must come before prepare to change the step.
                this.stepCR = (toCR - cr) / 100;

                break;
            }
            default:
                break;
        }
    }

    /**
     * 设置圆周运动的半径
     */
    public ProgressAnimation setCR(float r) {
        // The getters read cr directly, so a later call also moves the path without a new prepare.
        this.cr = r;
        return this;
    }

    /**
     * 设置圆周运动的中心点X轴
     */
    public ProgressAnimation setCX(float x) {
        // Read directly by getNextX, so it takes effect even after prepare.
        this.cx = x;
        return this;
    }

    /**
     * 设置圆周运动的中心点Y轴
     */
    public ProgressAnimation setCY(float y) {
        this.cy = y;
        return this;
    }

    /**
     * 设置偏移角度(圆周运动)
     */
    public ProgressAnimation setOffsetAngle(float val) {
        this.offsetAngle = val;
        return this;
    }

    /**
     * 设置透明值。0为不可见，255为不透明
     *
     * @param alpha 透明值
     * @return this
     */
    public ProgressAnimation setToAlpha(int alpha) {
        // Clamped to 0–255.
        this.toAlpha = alpha;
        if (this.toAlpha > 255) {
            this.toAlpha = 255;
        } else if (this.toAlpha < 0) {
            this.toAlpha = 0;
        }
        return this;
    }

    /**
     * 设置指定旋转角度（圆周运动）
     *
     * @param angle 角度
     * @return this
     */
    public ProgressAnimation setToAngle(float angle) {
        this.toAngle = angle;
        return this;
    }

    /**
     * 设置动画的缩放比例
     *
     * @return this
     */
    public ProgressAnimation setToScale(float scale) {
        // A negative scale becomes 0, and 0 shrinks the radius to nothing at progress 100.
        this.toScale = scale;
        if (this.toScale < 0) {
            this.toScale = 0;
        }
        return this;
    }

    /**
     * 设置动画要到达的目标X坐标
     *
     * @param X 目标X坐标
     * @return this
     */
    public ProgressAnimation setToX(float X) {
        // Used by prepare for the steps and by getNextY to spot a vertical path.
        this.toX = X;
        return this;
    }

    /**
     * 设置动画要到达的目标Y坐标
     *
     * @param Y 目标Y坐标
     * @return this
     */
    public ProgressAnimation setToY(float Y) {
        this.toY = Y;
        return this;
    }
}
