/*
 * The entry activity. It reads the saved controller address from the settings row into the static
 * Logic_Bundle, then builds the Scene, Chase and More tabs and switches between them when the
 * bottom radio group changes. Screens such as MoreCheckActivity use Logic_Bundle unless
 * HomeActivity.Home_bundle has been set. Back presses that reach this activity are handed to the
 * activity of the current tab.
 */
package com.ixdabex.EasyDMX;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TabHost;

/**
 * The app's start: loads the saved controller address and hosts the Scene, Chase and More tabs,
 * switched by the radio buttons at the bottom.
 */
public class LogicActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {

	/** The controller address saved in the database, or null when none is saved. */
	public static String Logic_Bundle;

	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The screens send their datagrams on the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		setContentView(R.layout.activity_main);

		// Reset first, so that a NULL ip column leaves the value null.
		Logic_Bundle = null;
		DBHelper db = new DBHelper(this, "dmx");
		SQLiteDatabase sd = db.getReadableDatabase();
		Cursor cursor = sd.query("dmx", new String[] { "ip" }, "dmx_id=?",
				new String[] { "1" }, null, null, null);
		// There is only one settings row; the loop keeps the value from the last row read.
		while (cursor.moveToNext()) {
			Logic_Bundle = cursor.getString(cursor.getColumnIndex("ip"));
		}
		// The cursor is closed before the database and the helper.
		db.closeAll(db, sd, cursor);

		tabHost = getTabHost();
		// The tags "scene", "chase" and "more" are the ones onCheckedChanged selects by. The first
		// tab added, Scene, is the one shown at start.
		tabHost.addTab(tabHost.newTabSpec("scene").setIndicator("Scene")
				.setContent(tab(SceneActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("chase").setIndicator("Chase")
				.setContent(tab(ChaseActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("more").setIndicator("More")
				.setContent(tab(MoreActivity.class)));
		((RadioGroup) findViewById(R.id.main_tab)).setOnCheckedChangeListener(this);
	}

	// A tab is created anew each time it shows, so it copies the current controller address.
	private Intent tab(Class<?> cls) {
		return new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	// Back that no tab took, as when the tab host has the focus, goes to the tab that shows.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns whatever the current tab's activity returns, so that tab decides whether Back is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return getCurrentActivity().onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any id other than the three radio buttons leaves the current tab unchanged.
		switch (checkedId) {
		case R.id.radio_button1:
			tabHost.setCurrentTabByTag("scene");
			break;
		case R.id.radio_button2:
			tabHost.setCurrentTabByTag("chase");
			break;
		case R.id.radio_button3:
			tabHost.setCurrentTabByTag("more");
			break;
		}
	}
}
