/*
 * A floating row of shortcut buttons, pinned top-left in its parent frame. The constructor always
 * shows the user-centre button; when EglsBase.isKRPublishment() is true it also shows agreement
 * and policy buttons, plus a cafe button once the social helper reports ready. It records a
 * display width and height from dimension resources that match the number of buttons shown.
 * onClick opens the matching screen on EglsBase.gameActivity, and the user-centre path reads the
 * last account type from the database so guests go to the bind screen instead.
 */
package com.norlavex.platform.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norlavex.agp.R;
import com.norlavex.platform.account.AGPAgreementActivity;
import com.norlavex.platform.account.AGPGuestBindActivity;
import com.norlavex.platform.account.AGPPolicyActivity;
import com.norlavex.platform.database.DatabaseManager;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.usercenter.AGPUserCenterActivity;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.views.EglsAutoScaleMinSizeTextView;
import com.norlavex.support.views.EglsFloateLayout;

/**
 * 引导菜单
 */
public class AGPFloateMenuGuideView extends EglsFloateLayout implements View.OnClickListener {
    private ConstraintLayout rootLayout;
    private ImageButton usercenterButton;
    private EglsAutoScaleMinSizeTextView usercenterText;
    private ImageButton agreementButton;
    private EglsAutoScaleMinSizeTextView agreementText;
    private ImageButton policyButton;
    private EglsAutoScaleMinSizeTextView policyText;
    private ImageButton cafeButton;
    private EglsAutoScaleMinSizeTextView cafeText;
    private int displayWidth;
    private int displayHeight;

    public AGPFloateMenuGuideView(Context context) {
        super(context);

        inflate(context, R.layout.egls_agp_floatemenu_guide_layout, this);

        rootLayout = findViewById(R.id.cl_floatemenu_guide);

        usercenterButton = findViewById(R.id.ib_floatemenu_guide_usercenter);
        usercenterButton.setOnClickListener(this);
        usercenterText = findViewById(R.id.asmstv_floatemenu_guide_usercenter);
        usercenterText.setVisibility(View.VISIBLE);

		// Buttons outside this branch keep their layout visibility and their fields stay null, so
		// onClick's equals checks against them never match.
		if (EglsBase.isKRPublishment()) {
			agreementButton = findViewById(R.id.ib_floatemenu_guide_agreement);
			agreementButton.setVisibility(View.VISIBLE);
			agreementButton.setOnClickListener(this);
			agreementText = findViewById(R.id.asmstv_floatemenu_guide_agreement);
			agreementText.setVisibility(View.VISIBLE);

			policyButton = findViewById(R.id.ib_floatemenu_guide_op);
			policyButton.setVisibility(View.VISIBLE);
			policyButton.setOnClickListener(this);
			policyText = findViewById(R.id.asmstv_floatemenu_guide_op);
			policyText.setVisibility(View.VISIBLE);

			// The cafe button appears only together with agreement and policy, which is why its
			// check is nested in the publishment branch.
			if (AGSHelper.getInstance().getNaverHelper().isReady()) {
				cafeButton = findViewById(R.id.ib_floatemenu_guide_navercafe);
				cafeButton.setVisibility(View.VISIBLE);
				cafeButton.setOnClickListener(this);
				cafeText = findViewById(R.id.asmstv_floatemenu_guide_navercafe);
				cafeText.setVisibility(View.VISIBLE);
				// The width follows the button count at 50 dp each: four buttons give the dp_200
				// dimension, three give dp_150, and one alone gives dp_50.
				displayWidth = context.getResources().getDimensionPixelSize(com.norlavex.support.R.dimen.egls_support_dp_200);
			} else {
				displayWidth = context.getResources().getDimensionPixelSize(com.norlavex.support.R.dimen.egls_support_dp_150);
			}
		} else {
			displayWidth = context.getResources().getDimensionPixelSize(com.norlavex.support.R.dimen.egls_support_dp_50);
		}
		// The height is the same in every branch.
		displayHeight = context.getResources().getDimensionPixelSize(com.norlavex.support.R.dimen.egls_support_dp_42);

        setLayoutParams(getParams());
        setEnableMove(false);
    }

    private void openUserCenter(final Activity activity) {
        // The cursor and database are both closed before the activity starts, whether or not a row
        // was found.
        DatabaseManager databaseManager = new DatabaseManager(activity);
        Cursor cursor = databaseManager.queryPlayerJoinLast();
        String accountType = null;
        // Only the first row is read; an empty result leaves accountType null.
        if (cursor != null && cursor.moveToFirst()) {
            accountType = cursor.getString(cursor.getColumnIndex("account_type"));
        }
        if (cursor != null) {
            cursor.close();
        }
        databaseManager.close();

        // 客户中心
        Intent intent = null;
        // Putting the literal first means a null type, when no row was stored, leads to the user
        // centre instead of throwing.
        if ("0".equals(accountType)) {
            // 访客账号进入绑定页面
            intent = new Intent(activity, AGPGuestBindActivity.class);
        } else {
            intent = new Intent(activity, AGPUserCenterActivity.class);
        }

        activity.startActivity(intent);
    }

    private void openAgreement(final Activity activity) {
        Intent intent = new Intent(activity, AGPAgreementActivity.class);

        activity.startActivity(intent);
    }

    private void openPolicy(final Activity activity) {
        Intent intent = new Intent(activity, AGPPolicyActivity.class);

        activity.startActivity(intent);
    }

    private void openNaverCafe(final Activity activity) {
        // Calls the static helper on AGSManager, while the constructor checked readiness through
        // AGSHelper.getInstance(); the logged-in passport account id goes with the request.
        AGSManager.getNaverHelper().requestNaverCafe(activity, 0, AGPNativeHelper.getLoginPassportAccountId(), false, false);
    }

    /**
     * 参数设置
     *
     * @return the params
     */
    private FrameLayout.LayoutParams getParams() {
        // With wrap-content sizing, the measured size comes from the inflated layout; displayWidth
        // and displayHeight are only reported to callers.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        // 居上
        params.gravity = Gravity.TOP | Gravity.START;

        return params;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    @Override
    public void onClick(View v) {
        // Every open method receives EglsBase.gameActivity, so that static must be set before any
        // tap.
        if (v.equals(usercenterButton)) {
            openUserCenter(EglsBase.gameActivity);
        } else if (v.equals(agreementButton)) {
            openAgreement(EglsBase.gameActivity);
        } else if (v.equals(policyButton)) {
            openPolicy(EglsBase.gameActivity);
        } else if (v.equals(cafeButton)) {
            openNaverCafe(EglsBase.gameActivity);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handler runs first and a move calls isMoving(); returning true consumes every
        // touch that reaches this view, so views beneath the menu never get it.
        super.onTouchEvent(event);

        if (event != null) {
            int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:

                    break;
                case MotionEvent.ACTION_MOVE:
                    isMoving();
                    break;
            }
        }

        return true;
    }

    /**
     * Sets background.
     * 设置背景
     */
    public void setBackground(int rid) {
        // This int overload sits beside View.setBackground(Drawable) without replacing it, and it
        // changes only the inner root layout's background, not this view's.
        rootLayout.setBackgroundResource(rid);
    }
}
