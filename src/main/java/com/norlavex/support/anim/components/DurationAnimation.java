package com.norlavex.support.anim.components;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.norlavex.support.anim.bean.Circle;
import com.norlavex.support.anim.bean.Shape;

/**
 * 持续动画
 * 按指定帧数匀速运动（直线或圆周运动）
 * Duration Animation
 *
 */
public class DurationAnimation extends BaseAnimation {
    private boolean isRepeat = false; // 是否重复. default:false
    private boolean isFinished = false;// 是否已经绘制完成
    // 当前动画需要多少帧数完成，数字越大，动画到达目的地所需时间越多，数字越小，速度越快。
    private int frame = 0;
    // 当前帧序
    private int frameIndex = 0;

    /**
     * 构造函数
     *
     * @param mShape 需要动画的shape
     */
    public DurationAnimation(Shape mShape) {
        super(mShape);

        // Default of 30 frames per run unless setFrame is called before prepare().
        this.frame = 30;
        this.frameIndex = 0;
        this.isFinished = false;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    /**
     * 获得当前透明值
     *
     * @return 下一个透明值
     */
    public float getNextAlpha() {
        // Linear interpolation, e.g. from alpha 255 to 0 over 30 frames the step is -8.5, so frame
        // 10 gives 170.
        return mShape.getAlpha() + stepAlpha * frameIndex;
    }

    /**
     * 获取旋转角度（圆周运动）
     */
    public float getNextAngle() {
        return stepAngle * frameIndex;
    }

    public float getNextR() {
        if (mShape instanceof Circle) {
            // Radius grows by a factor of (stepScale * frameIndex + 1); with toScale 2 over 30
            // frames it reaches 2x at the last frame.
            return ((Circle) mShape).getR() * (stepScale * frameIndex + 1);
        }
        return 0;
    }

    /**
     * 获得当前X轴值
     *
     * @return 下一个X轴值
     */
    public float getNextX() {
        switch (type) {
            case TYPE_LINE:
                return mShape.getX() + stepX * frameIndex;
            case TYPE_CIRCLE: {
                // Degrees are converted to radians; the orbit radius changes linearly from cr
                // toward toCR.
                return (float) (cx
                        + Math.cos((getNextAngle() + offsetAngle) / 180.0F * Math.PI) * (cr + stepCR * frameIndex));
            }
            default:
                break;
        }

        return 0;
    }

    /**
     * 获得当前Y轴值
     *
     * @return 下一个Y轴值
     */
    public float getNextY() {
        switch (type) {
            case TYPE_LINE:
                // Y comes from the line y = k*x + b found in prepare(); a vertical path moves y
                // evenly.
                return mShape.getX() == toX ? mShape.getY() + (toY - mShape.getY()) * frameIndex / frame : k * getNextX() + b;
            case TYPE_CIRCLE: {
                return (float) (cy
                        + Math.sin((getNextAngle() + offsetAngle) / 180.0F * Math.PI) * (cr + stepCR * frameIndex));
            }
            default:
                break;
        }

        return 0;
    }

    public boolean isFinished() {
        return isFinished;
    }

    /**
     * 绘制动画，此方法需要放在while循环中调用或者通过handler来调用
     *
     * @param canvas 画布对象
     * @param paint  画笔对象
     */
    public void play(Canvas canvas, Paint paint) {
        if (isFinished) {
            return;
        }
        // frameIndex rises from 1 to frame; on repeat it wraps to 1 rather than 0, so the starting
        // state is not drawn again.
        if (frameIndex < frame) {
            frameIndex++;
        } else if (isRepeat) {
            frameIndex = 1;
            isFinished = false;
        } else {
            // The last frame is drawn one more time on the call that marks the animation finished;
            // later calls draw nothing.
            isFinished = true;
        }
        mShape.durationDraw(canvas, this, paint);
    }

    /**
     * 为动画做准备，必须要在动画开始之前调用
     */
    public void prepare(int type) {
        // Steps divide by frame, so setFrame must come before this, and frame 0 gives infinite or
        // NaN steps.
        this.type = type;
        switch (this.type) {
            case TYPE_LINE: {
                this.stepX = (this.toX - mShape.getX()) / frame;
                this.stepAlpha = (this.toAlpha - mShape.getAlpha()) / frame;
                this.stepScale = (this.toScale - 1.0f) / frame;
                // With the same start and target x (no move, or a vertical one) there is no slope;
                // getNextY then leaves the line aside, and no division by zero happens.
                if (mShape.getX() == toX) {
                    this.k = 0;
                    this.b = mShape.getY();
                } else {
                    this.k = (mShape.getY() - toY) / (mShape.getX() - toX);
                    this.b = mShape.getY() - mShape.getX() * (mShape.getY() - toY) / (mShape.getX() - toX);
                }
                break;
            }
            case TYPE_CIRCLE: {
                this.stepAngle = toAngle / frame;
                this.stepAlpha = (this.toAlpha - mShape.getAlpha()) / frame;
                this.stepScale = (this.toScale - 1.0f) / frame;

                // 半径变化
                if (toCR == 0.0f) {
                    toCR = cr;
                }
                this.stepCR = (toCR - cr) / frame;

                break;
            }
            default:
                break;
        }
    }

    /**
     * 设置圆周运动的半径
     */
    public DurationAnimation setCR(float r) {
        this.cr = r;
        return this;
    }

    /**
     * 设置圆周运动的中心点X轴
     */
    public DurationAnimation setCX(float x) {
        this.cx = x;
        return this;
    }

    /**
     * 设置圆周运动的中心点Y轴
     */
    public DurationAnimation setCY(float y) {
        this.cy = y;
        return this;
    }

    /**
     * 设置完成动画所需的帧数
     *
     * @param val 帧数
     * @return this
     */
    public DurationAnimation setFrame(int val) {
        this.frame = val;
        return this;
    }

    /**
     * 设置偏移角度(圆周运动)
     */
    public DurationAnimation setOffsetAngle(float val) {
        this.offsetAngle = val;
        return this;
    }

    /**
     * 设置是否重复。如果设置为true，则动画在播放完一轮后开始新一轮的播放，即一个死循环。
     *
     * @param val 是否重复
     * @return this
     */
    public DurationAnimation setRepeat(boolean val) {
        this.isRepeat = val;
        return this;
    }

    /**
     * 设置透明值。0为不可见，255为不透明
     *
     * @param alpha 透明值
     * @return this
     */
    public DurationAnimation setToAlpha(int alpha) {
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
    public DurationAnimation setToAngle(float angle) {
        this.toAngle = angle;
        return this;
    }

    /**
     * 设置半径(圆周运动)
     *
     * @param r 半径
     */
    public DurationAnimation setToCR(float r) {
        this.toCR = r;
        return this;
    }

    /**
     * 设置动画的缩放比例
     *
     * @return this
     */
    public DurationAnimation setToScale(float scale) {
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
    public DurationAnimation setToX(float X) {
        this.toX = X;
        return this;
    }

    /**
     * 设置动画要到达的目标Y坐标
     *
     * @param Y 目标Y坐标
     * @return this
     */
    public DurationAnimation setToY(float Y) {
        this.toY = Y;
        return this;
    }
}
