/*
 * Keeps one floating button, a full-size transparent mask and a guide panel, and attaches them to
 * the root FrameLayout that ViewUtil.getRoot returns for EglsBase.gameActivity. init must run
 * first: it builds the three views and the button's click handler, and other methods skip view
 * work while floatMenu is null. show and onResume attach the mask and button to the current root,
 * and first detach them from any older root. hide and onPause detach them. All methods share
 * rootLayout, visible, guideShowing and enabled, and every path that detaches the views while the
 * guide is open also closes the guide and resets the button.
 */
package com.norlavex.platform.components;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norlavex.platform.interfaces.AGPFloateMenuIconClickListener;
import com.norlavex.platform.views.AGPFloateMenuGuideView;
import com.norlavex.platform.views.FloatMenuIconView;
import com.norlavex.support.R;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.ViewUtil;

/**
 * FloatMenuManager是浮动窗口类，控制浮动窗口上所有元素的显示、点击事件等信息
 * FloatMenuManager是一个单例类
 */
public class FloatMenuManager {
	/**
	 * Holds the root the views were last attached to; show and onResume compare it with the
	 * current root to find views left on an older root, and hide and onPause set it to null only
	 * when it is that current root.
	 */
	private FrameLayout rootLayout;// 用于添加浮动窗口等内容的根布局
	private FloatMenuIconView floatMenu = null;// 主浮动按钮
	private AGPFloateMenuGuideView guideMenu = null;// 功能选项窗口
	private ImageView maskImage = null;
	
	/**
	 * Read only by show and onResume when they decide whether to add the button, so turning it off
	 * does not remove a button that is already attached.
	 */
	private boolean enabled = true;
	/**
	 * Set by show and cleared only by hide; onPause leaves it true, which is how onResume knows to
	 * put the button back.
	 */
	private boolean visible = false;
	/**
	 * True while guideMenu is a child of the root; each detach path sets it false and removes the
	 * guide, so the next click opens the guide rather than closing it.
	 */
	private boolean guideShowing = false;
	
	private static FloatMenuManager instance = null;
	/**
	 * 构造函数私有，单例模式
	 */
	private FloatMenuManager() {}
	
	/**
	 * 静态方法返回单例类唯一实例
	 */
	public static FloatMenuManager getInstance() {
		if (instance == null) {
			// Created on the first call, so every caller shares the same views and flags.
			instance = new FloatMenuManager();
		}
		return instance;
	}
	
	/**
	 * 外部设置主浮动按钮是否可用
	 * 
	 * @param isEnable
	 */
	public void setEnabled(boolean isEnable) {
		// Takes effect only on the next show or onResume.
		this.enabled = isEnable;
	}
	
	/**
	 * 构建主浮动按钮实例和主浮动按钮的功能选择窗口实例，并设置主浮动按钮点击事件<br>
	 * 
	 * 此步骤需要最先执行
	 */
	public void init()
	{
		AGPLogger.info("AGPFloateMenu -> init()");

		// 创建透明的遮罩视图
		maskImage = new ImageView(EglsBase.gameActivity);
		// A transparent background keeps the mask invisible; show and onResume add it at
		// FILL_PARENT size, just before the button.
		maskImage.setBackgroundColor(Color.TRANSPARENT);
		
		// 构建主浮动按钮的功能选项窗口实例
		guideMenu = new AGPFloateMenuGuideView(EglsBase.gameActivity);
		// 构建主浮动按钮实例
		floatMenu = new FloatMenuIconView(EglsBase.gameActivity);
		
		// 设置主浮动按钮的点击事件
		floatMenu.setAGPFloateMenuIconClickListener(new AGPFloateMenuIconClickListener() {
			// Opens or closes the guide; does nothing while rootLayout is null, that is before
			// show or after hide or onPause cleared it.
			@Override
			public void onClick() {
				// 判断浮动按钮是否存在于主UI中
				if (rootLayout != null) {
					// 如果已经打开了功能选项窗口，则关闭
					if (guideShowing) {
						// Closing reverses the open branch: removes the guide, restores the
						// button's plain background and allows dragging again.
						guideShowing = false;
						// 移除功能选择窗口
						rootLayout.removeView(guideMenu);
						
						floatMenu.setOpenFloateMenuGuide(guideShowing);
						floatMenu.clearBackground();
						floatMenu.setEnableMove(true);
					} 
					// 如果没有打开功能选择窗口，则打开
					else {
						guideShowing = true;
						
						floatMenu.setOpenFloateMenuGuide(guideShowing);
						// 如果主浮动窗口在空间中的位置是在空间的左边
						if (floatMenu.isOnLeft()) {
							// Places the guide flush against the button's right edge at the same
							// height; for example, a button at x=0 with display width 120 puts the
							// guide at x=120.
							guideMenu.setX(floatMenu.getX()+floatMenu.getDisplayWidth());
							guideMenu.setY(floatMenu.getY());
							floatMenu.setVisibility(View.VISIBLE);
							floatMenu.setBackground(R.drawable.egls_support_shape_floatemenu_guide_right_1);
							guideMenu.setBackground(R.drawable.egls_support_shape_floatemenu_guide_right_2);
						}
						// 如果主浮动窗口在空间中的位置是在空间的右边
						else if (floatMenu.isOnRight()) {
							// Places the guide so that its right edge meets the button; for
							// example, a button at x=960 and a guide 400 wide gives x=560. If
							// neither side test is true, the guide is added at its last position
							// with no background changed.
							guideMenu.setX(floatMenu.getX()-guideMenu.getDisplayWidth());
							guideMenu.setY(floatMenu.getY());
							floatMenu.setVisibility(View.VISIBLE);
							floatMenu.setBackground(R.drawable.egls_support_shape_floatemenu_guide_left_1);
							guideMenu.setBackground(R.drawable.egls_support_shape_floatemenu_guide_left_2);
						}
						// 添加功能选择窗口
						rootLayout.addView(guideMenu);
						// 禁止主浮动窗口移动位置
						floatMenu.setEnableMove(false);
					}
				}
			}
		});
		
		// Runs after the listener is set; savePoint in onDestroy is its counterpart.
		floatMenu.loadPoint();
	}
	
	/**
	 * 展示主浮动窗口
	 */
	public void show()
	{
		// 首先先获得当前activity
		if (EglsBase.gameActivity != null)
		{
			// The root can differ from rootLayout when the current activity or its content view
			// has changed since the last attach.
			FrameLayout root = ViewUtil.getRoot(EglsBase.gameActivity);
			AGPLogger.info("AGPFloateMenu -> show()");
			
			if(root != null && floatMenu != null)
			{
				if(floatMenu.getParent() == root)
				{
					// Already on the current root; adding it again would make ViewGroup.addView
					// throw, because the view already has a parent.
					return;
				}

				// 判断是否之前已经存在于界面中
				if(rootLayout != null)
				{
					if(floatMenu.getParent() == rootLayout)
					{
						// Detaches from the older root first, for the same reason: addView rejects
						// a child that still has a parent.
						rootLayout.removeView(floatMenu);
						rootLayout.removeView(maskImage);
						if(guideShowing){
							guideShowing = false;
							floatMenu.setOpenFloateMenuGuide(guideShowing);
							floatMenu.reset();
							rootLayout.removeView(guideMenu);
						}
					}
				}

				// The root is recorded even if the button is then not added, so the click handler
				// and hide work against it.
				rootLayout = root;
				AGPLogger.debug("isEnable = " + enabled);
				AGPLogger.debug("isVisibility = " + visible);
				// The mask goes in before the button, so the button is drawn on top of the
				// full-size transparent mask. A shown button moved off the old root goes in again.
				if (enabled && (!visible || floatMenu.getParent() == null))
				{
					// Covers the first show (visible false) and a button that onPause removed
					// while visible stayed true (parent null); a button still attached elsewhere
					// with visible true is not added.
					rootLayout.addView(maskImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
					rootLayout.addView(floatMenu);
					visible = true;
				}
			}
			else
			{
				// With no root or no button, only the root is recorded and no view is added.
				rootLayout = root;
			}
		}
	}
	
	/**
	 * 隐藏主浮动窗口
	 */
	public void hide() {

		if(EglsBase.gameActivity != null)
		{
			FrameLayout root = ViewUtil.getRoot(EglsBase.gameActivity);
			AGPLogger.info("AGPFloateMenu -> hide()");
			if (visible && floatMenu != null && root != null) {

				//将主浮动按钮删除掉
				root.removeView(floatMenu);

				root.removeView(maskImage);
				if(guideShowing)
				{
					guideShowing = false;
					floatMenu.setOpenFloateMenuGuide(guideShowing);
					floatMenu.reset();
					root.removeView(guideMenu);
				}
			}
			// Cleared even when nothing was removed, so the next show adds the button again.
			visible = false;
			if (rootLayout == root){
				// Setting this to null also makes the click handler ignore clicks until show or
				// onResume sets a root again.
				rootLayout = null;
			}
		}
	}
	
	/**
	 * 在Activity的onResume()中调用此方法
	 */
	public void onResume()
	{
		if(EglsBase.gameActivity != null)
		{
			AGPLogger.info("AGPFloateMenu -> onResume()");
			FrameLayout root = ViewUtil.getRoot(EglsBase.gameActivity);
			
			if(root != null && floatMenu != null)
			{
				if(floatMenu.getParent() == root)
				{
					return;
				}
				// 判断是否之前已经存在于界面中
				if(rootLayout != null)
				{
					if(floatMenu.getParent() == rootLayout)
					{						
						rootLayout.removeView(floatMenu);							
						rootLayout.removeView(maskImage);
					}
				}
				rootLayout = root;

				// Unlike show, this adds the button only if show had run and hide has not run
				// since; it leaves visible unchanged.
				if (enabled && visible)
				{
					rootLayout.addView(maskImage, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
					rootLayout.addView(floatMenu);
				}
			}
			else
			{
				rootLayout = root;
			}
		}
	}
	
	/**
	 * 在Activity的onPause()中调用此方法
	 */
	public void onPause()
	{
		if(EglsBase.gameActivity != null)
		{
			AGPLogger.info("AGPFloateMenu -> onPause()");
			FrameLayout root = ViewUtil.getRoot(EglsBase.gameActivity);

			if(root != null && floatMenu != null && visible)
			{
				// visible is left true here so that onResume can put the button back.
				root.removeView(floatMenu);
				root.removeView(maskImage);
				if(guideShowing){
					guideShowing = false;
					floatMenu.setOpenFloateMenuGuide(guideShowing);
					floatMenu.reset();
					root.removeView(guideMenu);
				}
			}
			if(rootLayout == root)
			{
				rootLayout = null;
			}
		}
	}
	
	/**
	 * 在Activity的onDestroy()中调用此方法
	 */
	public void onDestroy()
	{
		if(EglsBase.gameActivity != null)
		{
			AGPLogger.info("AGPFloateMenu -> onDestroy()");
			if (floatMenu != null) {
				// After this, floatMenu is null, so show, hide, onResume and onPause do no view
				// work until init runs again.
				floatMenu.savePoint();
				floatMenu = null;
			}
		}
	}
}
