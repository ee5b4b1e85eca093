/*
 * Forwards its activity results to the shared Facebook helper so that SDK dialogs can report back.
 * It reads content extras when created and turns off transition animations when paused.
 */
package com.norlavex.socialization.facebook;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norlavex.socialization.components.AGSHelper;

public class FacebookPortraitActivity extends AppCompatActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Without this forwarding, callbacks registered on the helper's callback manager would not
		// fire.
		AGSHelper.getInstance().getFacebookHelper().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			String strContentTitle = getIntent().getStringExtra("contentTitle");
			String strContentText = getIntent().getStringExtra("contentText");
			String strContentImage = getIntent().getStringExtra("contentImage");
			String strContentUrl = getIntent().getStringExtra("contentUrl");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Zero resource ids turn off the enter and exit animations.
		overridePendingTransition(0, 0);
	}
}
