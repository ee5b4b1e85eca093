/*
 * Shows one of three promotion panels, chosen by the activityType intent extra: app rating, a
 * Facebook panel with a fans tab and a share tab, or a LINE promotion. initData reads the extra
 * and builds image adapters from the native activity images. changeUI shows the matching panel.
 * onClick switches the Facebook tab, pages images, or starts AGPBrowserAcitivity for a result with
 * the native link. The Action.Step ordinal is the request code, and the browser answers with the
 * matching _FINISH ordinal. onActivityResult then disables the confirm button, fires the
 * AgpManager callback if one is set, and closes. The share tab instead shares the visible image
 * through the Facebook helper.
 */
package com.norlavex.platform.others;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norlavex.agp.R;
import com.norlavex.platform.adapter.AGPSimpleUriPagerAdapter;
import com.norlavex.platform.components.AGPBaseActivity;
import com.norlavex.platform.components.AgpManager;
import com.norlavex.platform.components.AGPLogger;
import com.norlavex.platform.natives.AGPNativeHelper;
import com.norlavex.platform.net.AGPBrowserAcitivity;
import com.norlavex.platform.views.AGPAutoPlayViewPager;
import com.norlavex.socialization.components.AGSHelper;
import com.norlavex.socialization.components.AGSManager;
import com.norlavex.socialization.facebook.FacebookHelper;
import com.norlavex.support.base.Action;

public class AGPOperationActivity extends AGPBaseActivity implements View.OnClickListener {

    /**
     * Current panel key. initData rewrites FACEBOOK_OPERATION to FACEBOOK_FANS, and the Facebook
     * tab buttons switch it between FACEBOOK_FANS and FACEBOOK_SHARE. Every branch in changeUI and
     * onClick reads it.
     */
    private String activityType;

    /**
     * Whether the fans and share confirm buttons may be clicked; both come from intent extras and
     * default to false.
     */
    private boolean joinEnabled = false;
    private boolean shareEnabled = false;

    private AGPAutoPlayViewPager rateImagePager;
    private AGPSimpleUriPagerAdapter rateAdapter;
    private TextView rateTitle;
    private TextView rateDescription;
    private Button rateConfirmButton;
    private ImageButton closeButton;

    private ImageView fbHyphen;
    private Button fbJoinFansButton;
    private Button fbShareButton;
    private AGPAutoPlayViewPager fbImagePager;
    /**
     * The Facebook pager swaps between these two adapters on a tab change; both are built once in
     * initData, so switching tabs does not rebuild them.
     */
    private AGPSimpleUriPagerAdapter fbFansAdapter;
    private AGPSimpleUriPagerAdapter fbShareAdapter;
    private Button fbConfirmButton;
    private ImageButton fbLeftButton;
    private ImageButton fbRightButton;

    private TextView lineTitle;
    private AGPAutoPlayViewPager linePager;
    private AGPSimpleUriPagerAdapter lineAdapter;
    private Button lineConfirmButton;

    /**
     * Index of the share image on screen. onPageSelected keeps it in step with the pager, and a
     * switch to the share tab resets it to 0. onClick uses it to pick the bitmap to share.
     */
    private int currentImageIndex = 0;

    /**
     * Closing by the cross or the back key finishes without setting a result or running any
     * AgpManager callback.
     */
    @Override
    protected void onPressCross(boolean isKeyBack) {
        finish();
    }

    @Override
    protected void initViews() {

        setContentView(R.layout.egls_agp_operation_layout);

        closeButton = this.findViewById(R.id.ib_operation_close);
        closeButton.setOnClickListener(this);

        rateTitle = this.findViewById(R.id.tv_rate_title);
        rateImagePager = this.findViewById(R.id.apvp_rate_image);
        rateConfirmButton = this.findViewById(R.id.btn_rate_confirm);
        rateConfirmButton.setOnClickListener(this);
        rateDescription = this.findViewById(R.id.tv_rate_description);

        fbHyphen = this.findViewById(R.id.iv_fb_hyphen);
        fbJoinFansButton = this.findViewById(R.id.btn_fb_joinfans);
        fbJoinFansButton.setOnClickListener(this);
        fbShareButton = this.findViewById(R.id.btn_fb_dailyshare);
        fbShareButton.setOnClickListener(this);
        fbImagePager = this.findViewById(R.id.apvp_fb_image);
        // Runs on every page change, including those started by the arrow buttons, so the arrows
        // follow the visible image.
        fbImagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateFbShareArrows(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        fbConfirmButton = this.findViewById(R.id.btn_fb_confirm);
        fbConfirmButton.setOnClickListener(this);
        fbLeftButton = this.findViewById(R.id.ib_fb_left);
        fbLeftButton.setOnClickListener(this);
        fbRightButton = this.findViewById(R.id.ib_fb_right);
        fbRightButton.setOnClickListener(this);

        lineTitle = this.findViewById(R.id.tv_line_title);
        linePager = this.findViewById(R.id.apvp_line_image);
        lineConfirmButton = this.findViewById(R.id.btn_line_confirm);
        lineConfirmButton.setOnClickListener(this);

    }

    /**
     * Called from the share success callback in onClick to close this screen.
     */
    private void closeActivity() {
        finish();
    }

    /**
     * Sets the share tab's arrows: the first image hides left, the last hides right, any other
     * shows both, and no images hides both. Example with 3 images: position 0 shows only right, 1
     * shows both, and 2 shows only left. The image array is fetched from native code again on each
     * check.
     */
    private void updateFbShareArrows(int position) {

        if (activityType != "FACEBOOK_SHARE") {
            return;
        }

        // Stored before the arrow checks so that a confirm tap shares the image now shown.
        currentImageIndex = position;

        if (AGPNativeHelper.getActivityImages(activityType).length != 0) {
            if (currentImageIndex == 0) {
                fbLeftButton.setVisibility(View.GONE);
                fbRightButton.setVisibility(View.VISIBLE);
                return;
            }
            if (currentImageIndex == (AGPNativeHelper.getActivityImages(activityType).length - 1)) {
                fbLeftButton.setVisibility(View.VISIBLE);
                fbRightButton.setVisibility(View.GONE);
                return;
            }
            fbLeftButton.setVisibility(View.VISIBLE);
            fbRightButton.setVisibility(View.VISIBLE);
        } else {
            fbLeftButton.setVisibility(View.GONE);
            fbRightButton.setVisibility(View.GONE);
        }

    }

    @Override
    protected void initData() {

        // The extra is required, since equals is called on it directly; a missing activityType
        // throws here.
        activityType = getIntent().getStringExtra("activityType");
        if (activityType.equals("APP_RATING")) {
            rateAdapter = new AGPSimpleUriPagerAdapter(this, AGPNativeHelper.getActivityImages("APP_RATING"));
        } else if (activityType.equals("FACEBOOK_OPERATION")) {
            // FACEBOOK_OPERATION has no panel key of its own. It opens on the fans tab, and both
            // tab adapters are built now because the user can switch tabs.
            activityType = "FACEBOOK_FANS";

            fbFansAdapter = new AGPSimpleUriPagerAdapter(this,
                    AGPNativeHelper.getActivityImages("FACEBOOK_FANS"));
            fbShareAdapter = new AGPSimpleUriPagerAdapter(this,
                    AGPNativeHelper.getActivityImages("FACEBOOK_SHARE"));
        } else if (activityType.equals("LINE_PROMOTION")) {
            lineAdapter = new AGPSimpleUriPagerAdapter(this, AGPNativeHelper.getActivityImages("LINE_PROMOTION"));
        }

        // Read for every type but used only by the Facebook confirm button.
        joinEnabled = getIntent().getBooleanExtra("isEnableJoin", false);
        shareEnabled = getIntent().getBooleanExtra("isEnableShare", false);

    }

    @Override
    protected void changeUI(View v) {
        if (!activityType.equals("APP_RATING")) {
            if (activityType.equals("FACEBOOK_FANS")) {
                fbHyphen.setVisibility(View.VISIBLE);
                fbJoinFansButton.setVisibility(View.VISIBLE);
                fbShareButton.setVisibility(View.VISIBLE);
                fbImagePager.setVisibility(View.VISIBLE);
                fbConfirmButton.setVisibility(View.VISIBLE);
                fbLeftButton.setVisibility(View.GONE);
                fbRightButton.setVisibility(View.GONE);
                // The active tab's label gets the darker colour and the other tab the lighter one;
                // the share branch swaps them.
                fbJoinFansButton.setTextColor(Color.parseColor("#464646"));
                fbShareButton.setTextColor(Color.parseColor("#9f9f9f"));
                // On the fans tab the images auto-play and cannot be swiped, and no arrows show;
                // the share tab reverses all three.
                fbImagePager.setAutoPlay(true);
                fbImagePager.setEnableSlide(false);
                fbImagePager.setAdapter(fbFansAdapter);
                fbConfirmButton.setText(getString(R.string.egls_agp_operation_text_5));
                // When joining is off the button is made unclickable and given the grey shape, so
                // its state and its look match.
                fbConfirmButton.setClickable(joinEnabled);
                if (!joinEnabled) {
                    fbConfirmButton.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_shape_r12_666666);
                } else {
                    fbConfirmButton.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_selector_common_button_r12);
                }
            } else if (activityType.equals("FACEBOOK_SHARE")) {
                fbHyphen.setVisibility(View.VISIBLE);
                fbJoinFansButton.setVisibility(View.VISIBLE);
                fbShareButton.setVisibility(View.VISIBLE);
                fbImagePager.setVisibility(View.VISIBLE);
                fbConfirmButton.setVisibility(View.VISIBLE);
                // Same arrow rule as updateFbShareArrows, applied to currentImageIndex. onClick
                // has just reset that index to 0, so after a tab switch only the right arrow shows
                // when images exist.
                if (AGPNativeHelper.getActivityImages(activityType).length != 0) {
                    if (currentImageIndex == 0) {
                        fbLeftButton.setVisibility(View.GONE);
                        fbRightButton.setVisibility(View.VISIBLE);
                    } else if (currentImageIndex == (AGPNativeHelper.getActivityImages(activityType).length - 1)) {
                        fbLeftButton.setVisibility(View.VISIBLE);
                        fbRightButton.setVisibility(View.GONE);
                    } else {
                        fbLeftButton.setVisibility(View.VISIBLE);
                        fbRightButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    fbLeftButton.setVisibility(View.GONE);
                    fbRightButton.setVisibility(View.GONE);
                }

                fbJoinFansButton.setTextColor(Color.parseColor("#9f9f9f"));
                fbShareButton.setTextColor(Color.parseColor("#464646"));
                fbImagePager.setAutoPlay(false);
                fbImagePager.setEnableSlide(true);
                fbImagePager.setAdapter(fbShareAdapter);
                fbConfirmButton.setText(getString(R.string.egls_agp_operation_text_7));
                // Clickability follows shareEnabled; the share callbacks in onClick restore this
                // same value after a cancel or an error.
                fbConfirmButton.setClickable(shareEnabled);
                if (!shareEnabled) {
                    fbConfirmButton.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_shape_r12_666666);
                } else {
                    fbConfirmButton.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_selector_common_button_r12);
                }
            } else if (activityType.equals("LINE_PROMOTION")) {
                lineTitle.setVisibility(View.VISIBLE);
                linePager.setVisibility(View.VISIBLE);
                lineConfirmButton.setVisibility(View.VISIBLE);

                // LINE title text comes from native code; this confirm button is always clickable,
                // unlike the Facebook one.
                lineTitle.setText(AGPNativeHelper.getActivityTitle(activityType));
                linePager.setAdapter(lineAdapter);
                lineConfirmButton.setClickable(true);
                lineConfirmButton.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_selector_common_button_r12);
            }
        } else {
            rateTitle.setVisibility(View.VISIBLE);
            rateImagePager.setVisibility(View.VISIBLE);
            rateConfirmButton.setVisibility(View.VISIBLE);
            rateDescription.setVisibility(View.VISIBLE);

            // Title and description for the rating panel come from native code, keyed by
            // APP_RATING.
            rateTitle.setText(AGPNativeHelper.getActivityTitle(activityType));
            rateDescription.setText(AGPNativeHelper.getActivityDescription(activityType));
            rateImagePager.setAdapter(rateAdapter);
            rateConfirmButton.setClickable(true);
            rateConfirmButton.setBackgroundResource(com.norlavex.support.R.drawable.egls_support_selector_common_button_r12);
        }
    }

    @Override
    protected void handleResultFromPlatform(int state, int requestAction, int responseAction, String msg) {}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        AGPLogger.log("AGPOperationActivity -> requestCode = " + requestCode);
        AGPLogger.log("AGPOperationActivity -> resultCode = " + resultCode);

        // requestCode is the Step ordinal that onClick passed to startActivityForResult. A
        // matching _FINISH result disables that confirm button, runs the AgpManager callback if
        // one is set, and falls through to finish(). Any other result returns and keeps this
        // screen open.
        if (requestCode == Action.Step.APP_RATING.ordinal()) {
            if (resultCode == Action.Step.APP_RATING_FINISH.ordinal()) {
                rateConfirmButton.setClickable(false);

                if (AgpManager.getInstance().getRatingCallback() != null) {
                    AgpManager.getInstance().getRatingCallback().onFinish();
                }

            } else {
                return;
            }
        } else if (requestCode == Action.Step.FACEBOOK_JOIN_FANS.ordinal()) {
            if (resultCode == Action.Step.FACEBOOK_JOIN_FANS_FINISH.ordinal()) {
                fbConfirmButton.setClickable(false);

                if (AgpManager.getInstance().getJoinFansCallback() != null) {
                    AgpManager.getInstance().getJoinFansCallback().onFinish();
                }
            } else {
                return;
            }
        } else if (requestCode == 64207) {

            // Result of the Facebook share dialog, handed on to the Facebook helper
            fbConfirmButton.setClickable(false);
            // This branch does not finish; in onClick's share flow, closing is left to the
            // callback's onSuccess.
            AGSManager.getFacebookHelper().onActivityResult(requestCode, resultCode, data);
            return;

        } else if (requestCode == Action.Step.LINE_PROMOTION.ordinal()) {

            if (resultCode == Action.Step.LINE_PROMOTION_FINISH.ordinal()) {
                lineConfirmButton.setClickable(false);
                if (AgpManager.getInstance().getLinePromotionCallback() != null) {
                    AgpManager.getInstance().getLinePromotionCallback().onFinish();
                }
            } else {
                return;
            }
        } else {
            // Request codes not handled above are ignored.
            return;
        }

        // Reached only from the three browser branches, each with its _FINISH result.
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

        // One listener serves every button; they are told apart by identity against the fields set
        // in initViews.
        if (v.equals(closeButton)) {
            finish();
        } else if (v.equals(rateConfirmButton)) {
            Intent rateIntent = new Intent(this, AGPBrowserAcitivity.class);
            rateIntent.putExtra("url", AGPNativeHelper.getActivityLink(activityType));
            rateIntent.putExtra("clientAction", Action.Step.APP_RATING.ordinal());
            // The same ordinal is sent as both the request code and the clientAction, so the
            // browser's result can be matched in onActivityResult.
            this.startActivityForResult(rateIntent, Action.Step.APP_RATING.ordinal());
        } else if (v.equals(fbJoinFansButton)) {

            // Switching tabs only changes activityType and redraws the panel; no browser is
            // opened.
            activityType = "FACEBOOK_FANS";
            changeUI(null);

        } else if (v.equals(fbShareButton)) {

            activityType = "FACEBOOK_SHARE";
            currentImageIndex = 0; // setAdapter in changeUI shows the first image again
            changeUI(null);

        } else if (v.equals(fbConfirmButton)) {

            if (activityType.equals("FACEBOOK_FANS")) {
                Intent joinFBIntent = new Intent(this, AGPBrowserAcitivity.class);
                joinFBIntent.putExtra("url", AGPNativeHelper.getActivityLink(activityType));
                joinFBIntent.putExtra("clientAction", Action.Step.FACEBOOK_JOIN_FANS.ordinal());
                this.startActivityForResult(joinFBIntent, Action.Step.FACEBOOK_JOIN_FANS.ordinal());
            } else if (activityType.equals("FACEBOOK_SHARE")) {
                try {
                    // Takes the bitmap for the visible page from the share adapter. A bad index or
                    // a missing provider throws, and the catch below logs it.
                    Bitmap bitmap = fbShareAdapter.getBitmapProvider().getBitmaps()[currentImageIndex];

                    // With no bitmap for that page the tap does nothing, and the button stays
                    // clickable.
                    if (bitmap == null) {
                        return;
                    }

                    // Disabled before sharing, so a second tap cannot start another share while
                    // one is in progress.
                    fbConfirmButton.setClickable(false);

                    AGSHelper.getInstance().getFacebookHelper().shareImage(this, bitmap, new FacebookHelper.FacebookShareCallback() {

                        @Override
                        public void onSuccess() {
                            if (AgpManager.getInstance().getDailyShareCallback() != null) {
                                AgpManager.getInstance().getDailyShareCallback().onFinish();
                            }
                            closeActivity();
                        }

                        @Override
                        public void onCancel() {
                            // Cancel and error restore clickability from shareEnabled so the user
                            // can try again; only success closes the screen.
                            fbConfirmButton.setClickable(shareEnabled);
                        }

                        @Override
                        public void onError(int code, String message) {
                            fbConfirmButton.setClickable(shareEnabled);
                        }

                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } else if (v.equals(lineConfirmButton)) {
            // Same pattern as the rating branch, using LINE_PROMOTION as both the request code and
            // the clientAction.
            Intent lineIntent = new Intent(this, AGPBrowserAcitivity.class);
            lineIntent.putExtra("url", AGPNativeHelper.getActivityLink(activityType));
            lineIntent.putExtra("clientAction", Action.Step.LINE_PROMOTION.ordinal());
            this.startActivityForResult(lineIntent, Action.Step.LINE_PROMOTION.ordinal());
        } else if (v.equals(fbLeftButton)) {
            // Moves the pager one page; the page change then runs updateFbShareArrows through
            // onPageSelected.
            fbImagePager.arrowScroll(View.FOCUS_BACKWARD);
        } else if (v.equals(fbRightButton)) {
            fbImagePager.arrowScroll(View.FOCUS_FORWARD);
        }

    }

}
