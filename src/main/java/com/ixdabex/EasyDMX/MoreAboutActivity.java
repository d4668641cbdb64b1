/*
 * Shows the About layout in portrait, full screen and without a title bar. Its back control
 * finishes the activity, which returns to the screen below.
 */
package com.ixdabex.EasyDMX;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The About screen: the app's name and version.
 */
public class MoreAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(R.id.about_comeback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
