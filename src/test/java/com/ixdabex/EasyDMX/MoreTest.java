/*
 * Drives the third tab of LogicActivity, which more() reaches by opening the app with the given
 * saved address and clicking radio_button3. From there the tests follow its buttons into
 * HomeActivity, MoreCheckActivity, MoreHelpActivity and MoreAboutActivity. Tests that check a
 * setting is kept destroy the activity with pause, stop and destroy, then call more() again, so
 * the value must come back from what the app saved. Expected lines such as "9sff scene time 5"
 * follow the text Controller.command prints for each command.
 */
package com.ixdabex.EasyDMX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class MoreTest extends ControllerCase {

	private ActivityController<LogicActivity> more(String saved) throws Exception {
		ActivityController<LogicActivity> app = app(saved);
		click(app.get(), R.id.radio_button3);
		return app;
	}

	/**
	 * Casts the background to ColorDrawable, so a view with any other kind of background makes
	 * this throw ClassCastException instead of failing an assertion.
	 */
	private static int color(MoreCheckActivity check, int id) {
		return ((ColorDrawable) check.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void theValueModeIsRememberedAndShownByTheEditors() throws Exception {
		ActivityController<LogicActivity> app = more(CONTROLLER);
		assertEquals(View.VISIBLE, tab(app).findViewById(R.id.dmximage).getVisibility());
		// Choosing percent mode here must hide dmximage and show baifenshuimage after re-creation.
		// The scene editor opened from the first tab must then show channel 1 as "0%".
		click(tab(app), R.id.baifenshu);

		app.pause().stop().destroy();
		app = more(CONTROLLER);
		assertEquals(View.VISIBLE, tab(app).findViewById(R.id.baifenshuimage).getVisibility());
		assertEquals(View.INVISIBLE, tab(app).findViewById(R.id.dmximage).getVisibility());
		click(app.get(), R.id.radio_button1);
		click(tab(app), R.id.edit);
		click(tab(app), R.id.scenebutton1);
		EditSceneOneActivity editor = next(app, EditSceneOneActivity.class).get();
		View row = channel(editor, R.id.editscenelist, 1);
		assertEquals("0%", ((android.widget.TextView) row.findViewById(R.id.edit_scene_item_value)).getText());
	}

	@Test
	public void theSceneTimeIsSavedAndSent() throws Exception {
		ActivityController<LogicActivity> app = more(CONTROLLER);
		// Dragging to 5 sends one 9sff command, and Controller.command takes its second word as
		// the time, which gives "9sff scene time 5". The label must read "5s" now and again after
		// re-creation.
		drag((SeekBar) tab(app).findViewById(R.id.more_time_seekbar), 5);
		assertEquals("9sff scene time 5", line("9sff"));
		assertEquals("5s", text(tab(app), R.id.more_time_text));

		app.pause().stop().destroy();
		app = more(CONTROLLER);
		assertEquals("5s", text(tab(app), R.id.more_time_text));
	}

	@Test
	public void homeFindsTheControllerAndTheChoiceIsKept() throws Exception {
		// the chosen controller wins over the address saved before
		ActivityController<LogicActivity> app = more("127.0.0.2");
		click(tab(app), R.id.homebutton);
		ActivityController<HomeActivity> home = next(app, HomeActivity.class);
		click(home.get(), R.id.search);
		line("1sch answered");
		ListView list = (ListView) home.get().findViewById(R.id.iplist);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(CONTROLLER, text(row, R.id.iptextview));
		list.performItemClick(row, 0, 0);
		assertEquals(CONTROLLER, HomeActivity.Home_bundle);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ipchoseimage).getVisibility());

		back(home, app);
		click(app.get(), R.id.radio_button1);
		click(tab(app), R.id.scenebutton1);
		line("5sse scene 0 ");

		// the app starts again in a new process
		app.pause().stop().destroy();
		// Home_bundle is static and would outlive the destroyed activity in this JVM, so it is
		// cleared. LogicActivity.Logic_Bundle still equal to CONTROLLER after the launcher start
		// shows the choice was saved, not only held in memory.
		HomeActivity.Home_bundle = null;
		app = open(StartApp.launch());
		assertEquals(CONTROLLER, LogicActivity.Logic_Bundle);
		click(tab(app), R.id.scenebutton2);
		line("5sse scene 1 ");
	}

	@Test
	public void homeSearchesOnlyOnWifi() throws Exception {
		ActivityController<LogicActivity> app = more(null);
		click(tab(app), R.id.homeimagebutton);
		HomeActivity home = next(app, HomeActivity.class).get();
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setWifiEnabled(false);
		// Wi-Fi is turned off only after HomeActivity opened, so the "wifi no open" toast comes
		// from the search button's own check.
		click(home, R.id.search);
		assertEquals("wifi no open", toast());
		quiet();
	}

	@Test
	public void theCheckLightsThePickedChannel() throws Exception {
		ActivityController<LogicActivity> app = more(CONTROLLER);
		click(tab(app), R.id.checkimageButton);
		ActivityController<MoreCheckActivity> controller = next(app, MoreCheckActivity.class);
		MoreCheckActivity check = controller.get();
		click(check, R.id.checkimageButton7);
		// Clicking 7 and then 5 must leave only 5 red and put 7 back to gray.
		click(check, R.id.checkimageButton5);
		assertEquals("5", text(check, R.id.idtext));
		assertEquals(Color.RED, color(check, R.id.checkimageButton5));
		assertEquals(Color.GRAY, color(check, R.id.checkimageButton7));
		drag((SeekBar) check.findViewById(R.id.check_seekbar), 128);
		// The 4spp line carries all 36 levels, which Controller.command reads from the bytes after
		// the four-letter head.
		assertEquals(live(5, 128), line("4spp"));
		assertEquals("128", text(check, R.id.seekbartext));

		back(controller, app);
		// Once percent mode is chosen, the same seek position 128 is shown as "50%" instead of
		// "128".
		click(tab(app), R.id.baifenshu);
		click(tab(app), R.id.checkimageButton);
		check = next(app, MoreCheckActivity.class).get();
		drag((SeekBar) check.findViewById(R.id.check_seekbar), 128);
		assertEquals("50%", text(check, R.id.seekbartext));
	}

	@Test
	public void helpShowsTwelvePages() throws Exception {
		ActivityController<LogicActivity> app = more(null);
		click(tab(app), R.id.helpimageButton);
		MoreHelpActivity help = next(app, MoreHelpActivity.class).get();
		ListView list = (ListView) help.findViewById(R.id.more_help_listview);
		assertEquals(12, list.getAdapter().getCount());
		View page = list.getAdapter().getView(11, null, list).findViewById(R.id.helpimageview);
		// Index 11 is the twelfth page, so its image must come from help_12, the resource the
		// shadow reports the drawable was created from.
		assertEquals(R.drawable.help_12, org.robolectric.Shadows.shadowOf(page.getBackground()).getCreatedFromResId());
		click(help, R.id.help_comeback);
		assertTrue(help.isFinishing());
	}

	@Test
	public void aboutShowsTheAboutText() throws Exception {
		ActivityController<LogicActivity> app = more(null);
		click(tab(app), R.id.aboutimageButton);
		MoreAboutActivity about = next(app, MoreAboutActivity.class).get();
		assertEquals("About", text(about, R.id.about_head_name));
		assertTrue(text(about, R.id.textView2).startsWith("Easy DMX 1.0"));
		click(about, R.id.about_comeback);
		assertTrue(about.isFinishing());
	}
}
