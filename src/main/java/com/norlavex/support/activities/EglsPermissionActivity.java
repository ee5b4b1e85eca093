/*
 * Shows a screen with the app's icon, label and version name, plus a scrollable text taken from
 * the static EglsBase.permissionContent. The OK button is the only way the screen closes on its
 * own: it calls onInitOK on the static EglsBase.onEglsBaseListener, if one is set, and then
 * finishes. onCreate inflates the layout and then calls initViews, which binds the views before
 * changeUI fills them. The first press of Back is swallowed, so Back alone does not dismiss the
 * screen.
 */
package com.norlavex.support.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norlavex.support.R;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.utils.AppUtil;
import com.norlavex.support.utils.LogUtil;

public class EglsPermissionActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvPermissionAppName;
    private TextView tvPermissionAppVersion;
    private TextView tvPermissionContent;
    private ImageView ivPermissionAppIcon;
    private Button btnPermissionOK;

    /**
     * Needs every view field bound by initViews first, or the setters throw NullPointerException.
     * When permissionContent is null or empty, the content view keeps whatever text the layout
     * gives it.
     */
    private void changeUI() {
        ivPermissionAppIcon.setImageDrawable(AppUtil.getAppInfo(this).loadIcon(getPackageManager()));
        tvPermissionAppName.setText(AppUtil.getAppInfo(this).loadLabel(getPackageManager()));
        tvPermissionAppVersion.setText(AppUtil.getVersionName(this));

        if (!TextUtils.isEmpty(EglsBase.permissionContent)) {
            // Lets text longer than the view scroll inside the TextView itself.
            tvPermissionContent.setMovementMethod(ScrollingMovementMethod.getInstance());
            tvPermissionContent.setText(EglsBase.permissionContent);
        }
    }

    private void initViews() {
        tvPermissionAppName = findViewById(R.id.tv_permission_app_name);
        tvPermissionAppVersion = findViewById(R.id.tv_permission_app_version);
        tvPermissionContent = findViewById(R.id.tv_permission_content);
        ivPermissionAppIcon = findViewById(R.id.iv_permission_app_icon);
        btnPermissionOK = findViewById(R.id.btn_permission_ok);

        // Clicks on the OK button reach onClick below.
        btnPermissionOK.setOnClickListener(this);

        changeUI();
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view do nothing.
        if (v.equals(btnPermissionOK)) {
            if (EglsBase.onEglsBaseListener != null) {
                // The listener is told before finish(), and the screen still closes when no
                // listener is set.
                EglsBase.onEglsBaseListener.onInitOK();
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.debug("EglsPermissionActivity -> onCreate()");
        setContentView(R.layout.egls_support_permission_layout);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.debug("EglsPermissionActivity -> onDestroy()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the first Back press. Held-key repeats, which have a repeat
        // count above 0, go on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.debug("EglsPermissionActivity -> onPause()");
        // Passing 0 for both animations turns off the window transition when the screen is left.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.debug("EglsPermissionActivity -> onResume()");
    }
}
