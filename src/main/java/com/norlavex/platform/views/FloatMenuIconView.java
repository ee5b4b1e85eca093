/*
 * Shows a draggable floating menu icon that tucks half of itself past the left or right screen
 * edge at half opacity when released near that edge, and pops fully back into view when tapped
 * while tucked. Touch events set isDownIcon for a press inside the icon and clear it once a drag
 * starts. On release, changeUI decides the snap from that flag and the snapped state, and the
 * click listener fires only for a tap. The position is kept as "left"/"top" text in the shared
 * EglsBase.gamePropData map, written by savePoint and restored by loadPoint.
 */
package com.norlavex.platform.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norlavex.agp.R;
import com.norlavex.platform.components.AGPLogger;
import com.norlavex.platform.interfaces.AGPFloateMenuIconClickListener;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.FileUtil;
import com.norlavex.support.utils.FormatUtil;
import com.norlavex.support.views.EglsFloateLayout;

public class FloatMenuIconView extends EglsFloateLayout {
	private ImageView iconImage;
	
	private int iconWidth;
	private int iconHeight;
	/**
	 * Half the icon width in pixels; the icon snaps once its gap to a side edge is at most this,
	 * and a snapped icon keeps this much on screen.
	 */
	private int edgeThreshold;
	
	/**
	 * While true, a release that is not a tap leaves position, opacity and snapped untouched.
	 */
	private boolean openFloateMenuGuide = false; // 開啟新手指引
	
	/**
	 * True from a press inside the icon's box until a drag starts or the release is handled; it
	 * marks the gesture as a tap.
	 */
	private boolean isDownIcon = false;
	/**
	 * True while the icon sits half off an edge, so a tap on it brings it fully back instead of
	 * snapping again.
	 */
	private boolean snapped = false;
	
	private AGPFloateMenuIconClickListener clickListener;
	
	public FloatMenuIconView(Context context) {
		super(context);
		
		inflate(context, R.layout.egls_agp_floatemenu_icon_layout, this);
		iconImage = findViewById(R.id.iv_floatemenu_icon_img);
		iconWidth = context.getResources().getDimensionPixelSize(com.norlavex.support.R.dimen.egls_support_dp_36);
		iconHeight = context.getResources().getDimensionPixelSize(com.norlavex.support.R.dimen.egls_support_dp_42);
		edgeThreshold = iconWidth / 2;

		// Top-start gravity makes the X and Y set later offsets from the parent's top-left corner.
		setLayoutParams(getParams());
		setEnableMove(true);
	}
	
	// 靠近左右邊緣時收起一半並半透明，否則完整顯示
	private void changeUI(){
		AGPLogger.log("AGPFloateMenuIcon -> changeUI():isDownIcon = " + isDownIcon);
		if (isDownIcon) {
			// A tap on a tucked icon pulls it fully inside the nearest edge at full opacity, and
			// snapped is cleared at the end of the method.
			if (snapped) {
				if (isOnLeft()) {
					setX(0);
					setAlpha(1.0f);
				} else if (isOnRight()) {
					setX(EglsBase.deviceDisplayWidth - iconWidth);
					setAlpha(1.0f);
				}
			} else {
				if (isOnLeft()) {
					// With a 36 px icon the threshold is 18, so an icon at x = 10 moves to x = -18
					// and leaves 18 px visible.
					if (getX() <= edgeThreshold) {
						setX(-iconWidth/2);
						setAlpha(0.5f);
						
						snapped = true;
						return;
					}
				} else if (isOnRight()) {
					// Gap from the icon's right side to the screen edge: on a 1080 px screen a 36
					// px icon at x = 1030 gives 14, within 18, so it moves to x = 1062.
					if (EglsBase.deviceDisplayWidth - getX() - getDisplayWidth() <= edgeThreshold) {
						setX(EglsBase.deviceDisplayWidth - iconWidth/2);
						setAlpha(0.5f);
						
						snapped = true;
						return;
					}
				} else {
					// On neither side the method returns early, keeping alpha and snapped as they
					// were.
					return;
				}
				// Reached only when the icon is on a side but beyond the threshold, so it shows
				// fully and falls through to clear snapped.
				setAlpha(1.0f);
			}
		} else {
			// 開啟新手指引下
			if(openFloateMenuGuide){
				return;
			}
			if (isOnLeft()) {
				if (getX() <= edgeThreshold) {
					setX(-iconWidth/2);
					setAlpha(0.5f);
					
					snapped = true;
					return;
				}
			} else if (isOnRight()) {
				if (EglsBase.deviceDisplayWidth - getX() - getDisplayWidth() <= edgeThreshold) {
					setX(EglsBase.deviceDisplayWidth - iconWidth/2);
					setAlpha(0.5f);
					
					snapped = true;
					return;
				}
			} else {
				return;
			}
			setAlpha(1.0f);
		}
		
		snapped = false;
	}

	private FrameLayout.LayoutParams getParams(){
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.START | Gravity.TOP;

		return params;
	}
	
	@SuppressWarnings("deprecation")
	public void clearBackground(){
		iconImage.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Clearing the tap flag first makes changeUI take the drag path, so the icon may tuck against
	 * an edge again.
	 */
	public void reset() {
		isDownIcon = false;
		
		clearBackground();
		setEnableMove(true);
		
		changeUI();
	}

	public void savePoint() {
		// Nothing is written when the shared map is absent; otherwise the whole map, not just the
		// two keys, is saved back to the file.
		if (EglsBase.gamePropData != null) {
			float desX = getX();
			float desY = getY();
			
			AGPLogger.log("AGPFloateMenuIcon -> savePoint():desX = " + desX);
			AGPLogger.log("AGPFloateMenuIcon -> savePoint():desY = " + desY);
			
			EglsBase.gamePropData.put("left", "" + desX);
			EglsBase.gamePropData.put("top", "" + desY);
			
			FileUtil.savePropFile(EglsBase.gamePropFile, EglsBase.gamePropData);
		}
	}

	public void loadPoint() {
		// The file is read into the shared map before the check, and the icon stays put if the map
		// ends up empty.
		FileUtil.loadPropFile(EglsBase.gamePropFile, EglsBase.gamePropData);
		if (EglsBase.gamePropData != null
				&& EglsBase.gamePropData.size() > 0) {
			String tempDesX = EglsBase.gamePropData.get("left");
			String tempDesY = EglsBase.gamePropData.get("top");
			// A missing or empty key places the icon at 0 on that axis.
			if (FormatUtil.isEmpty(tempDesX)) {
				tempDesX = "0";
			}
			if (FormatUtil.isEmpty(tempDesY)) {
				tempDesY = "0";
			}
			float desX = Float.parseFloat(tempDesX);
			float desY = Float.parseFloat(tempDesY);

			AGPLogger.log("AGPFloateMenuIcon -> loadPoint():desX = " + desX);
			AGPLogger.log("AGPFloateMenuIcon -> loadPoint():desY = " + desY);
			
			setX(desX);
			setY(desY);
			// Restored coordinates go through the snapping rules, so an icon saved near an edge
			// comes back tucked.
			changeUI();
		}
	}
	
	public int getDisplayHeight() {
		return iconHeight;
	}

	public int getDisplayWidth() {
		return iconWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);  
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		if(event != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press counts as a tap only inside the icon's own box; x beyond iconWidth or y
				// beyond iconHeight is outside it.
				if (!(event.getX() > iconWidth
						|| event.getY() > iconHeight)) {
					isDownIcon = true;
					
					break;
				}
				
				isDownIcon = false;
				
				break;
			case MotionEvent.ACTION_MOVE:
				// Only moves that isMoving reports as a drag clear the tap flag; other moves keep
				// a pending tap.
				if (!isMoving()) {
					break;
				}
				
				isDownIcon = false;
				
				break;
			case MotionEvent.ACTION_UP:
				// The snap decision runs before isDownIcon is cleared, because changeUI needs to
				// know whether this release was a tap.
				changeUI();
				if (isDownIcon) {
					isDownIcon = false;
					if (clickListener != null) {
						clickListener.onClick();
					}
				}
				
				break;
			}
		}
		
		// Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
		return true;
	}

	public void setAGPFloateMenuIconClickListener(AGPFloateMenuIconClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	public void setBackground(int resId) {
		iconImage.setBackgroundResource(resId);
	}
	
	// 是否開啟新手指引
	public void setOpenFloateMenuGuide(boolean openFloateMenuGuide) {
		this.openFloateMenuGuide = openFloateMenuGuide;
	}
}
