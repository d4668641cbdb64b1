/*
 * Exercises LogicActivity's tab screen, where radio_button1 to radio_button3 switch between
 * SceneActivity, ChaseActivity and MoreActivity, each reached through tab(app). Tests press scene
 * and chase buttons and compare the command line that follows. They re-create the activity to
 * check that the played item and the edit mode are kept. They use noWifi and StartApp.wifi to
 * check that nothing is sent without Wi-Fi and that sending resumes once Wi-Fi returns. Button n
 * goes out as index n - 1, so scenebutton3 sends scene 2 and chasebutton5 sends chase 4.
 */
package com.ixdabex.EasyDMX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TabsTest extends ControllerCase {

	@Test
	public void startLoadsTheSavedAddressAndShowsTheTabs() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		assertEquals(CONTROLLER, LogicActivity.Logic_Bundle);
		Activity scene = tab(app);
		assertTrue(scene instanceof SceneActivity);
		assertEquals("Scene 1", text(scene, R.id.scenebutton1));
		assertEquals("Scene 8", text(scene, R.id.scenebutton8));
		// scenetoptext stays hidden while Wi-Fi is connected; withoutWifiTheTabsSendNothing
		// expects it to be visible when Wi-Fi is missing.
		assertEquals(View.INVISIBLE, scene.findViewById(R.id.scenetoptext).getVisibility());

		click(app.get(), R.id.radio_button2);
		assertTrue(tab(app) instanceof ChaseActivity);
		assertEquals("Chase 6", text(tab(app), R.id.chasebutton6));
		click(app.get(), R.id.radio_button3);
		assertTrue(tab(app) instanceof MoreActivity);
	}

	@Test
	public void aPlayedSceneIsSentAndStaysMarked() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		click(tab(app), R.id.scenebutton3);
		line("5sse scene 2 ");
		assertEquals(R.drawable.scenecheckimage, background(tab(app), R.id.scenebutton3));

		// After destroy and a new app(CONTROLLER), only the played button keeps the checked image,
		// so the mark comes back from saved state.
		app.pause().stop().destroy();
		app = app(CONTROLLER);
		assertEquals(R.drawable.scenecheckimage, background(tab(app), R.id.scenebutton3));
		assertEquals(R.drawable.scenenocheckimage, background(tab(app), R.id.scenebutton1));
	}

	@Test
	public void theSceneTabSendsAgainAfterTheChaseTabShowed() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		click(tab(app), R.id.scenebutton1);
		line("5sse scene 0 ");
		// Showing the chase tab and coming back must not stop the scene tab from sending.
		click(app.get(), R.id.radio_button2);
		click(app.get(), R.id.radio_button1);
		click(tab(app), R.id.scenebutton2);
		line("5sse scene 1 ");
	}

	@Test
	public void theTabsSendAgainAfterTheAppWasPausedWithoutStopping() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		click(tab(app), R.id.scenebutton1);
		line("5sse scene 0 ");
		// A pause and resume with no stop in between; both tabs must still send afterwards.
		app.pause().resume();
		click(tab(app), R.id.scenebutton2);
		line("5sse scene 1 ");

		click(app.get(), R.id.radio_button2);
		click(tab(app), R.id.chasebutton1);
		line("7sae chase 0 ");
		app.pause().resume();
		click(tab(app), R.id.chasebutton2);
		line("7sae chase 1 ");
	}

	@Test
	public void sceneEditModeIsRememberedAndOpensTheEditor() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		click(tab(app), R.id.edit);
		assertEquals("Done", text(tab(app), R.id.edit));

		app.pause().stop().destroy();
		app = app(CONTROLLER);
		assertEquals("Done", text(tab(app), R.id.edit));
		assertEquals(R.drawable.scene_button_edit_style, background(tab(app), R.id.scenebutton3));
		click(tab(app), R.id.scenebutton3);
		// peekNextStartedActivity reads the intent the click recorded without launching the
		// editor, which leaves its class and extra to compare.
		Intent editor = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(EditSceneOneActivity.class.getName(), editor.getComponent().getClassName());
		// The scene id travels as a string extra, so it is compared as text.
		assertEquals("4", editor.getStringExtra("sceneid"));
		quiet();
	}

	@Test
	public void aPlayedChaseIsSentAndStaysMarked() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		click(app.get(), R.id.radio_button2);
		click(tab(app), R.id.chasebutton5);
		line("7sae chase 4 ");
		assertEquals(R.drawable.chasecheckimage, background(tab(app), R.id.chasebutton5));

		app.pause().stop().destroy();
		app = app(CONTROLLER);
		click(app.get(), R.id.radio_button2);
		assertEquals(R.drawable.chasecheckimage, background(tab(app), R.id.chasebutton5));
		assertEquals(R.drawable.chasenocheckimage, background(tab(app), R.id.chasebutton1));
	}

	@Test
	public void chaseEditModeIsRememberedAndOpensTheEditor() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		click(app.get(), R.id.radio_button2);
		click(tab(app), R.id.edit);

		app.pause().stop().destroy();
		app = app(CONTROLLER);
		click(app.get(), R.id.radio_button2);
		assertEquals("Done", text(tab(app), R.id.edit));
		click(tab(app), R.id.chasebutton2);
		Intent editor = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(EditChaseOneActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("2", editor.getStringExtra("chase_id"));

		// Clicking edit a second time leaves edit mode: the label returns to "Edit" and the button
		// gets its normal style again.
		click(tab(app), R.id.edit);
		assertEquals("Edit", text(tab(app), R.id.edit));
		assertEquals(R.drawable.chase_button_style, background(tab(app), R.id.chasebutton2));
	}

	@Test
	public void backOnEachTabAsksBeforeTheAppExits() throws Exception {
		ActivityController<LogicActivity> app = app(null);
		// The same back key is sent on each of the three tabs. Each time the warning dialog must
		// show, and its negative button must close it without finishing the app.
		for (int radio : new int[] { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3 }) {
			click(app.get(), radio);
			app.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Warning", ((android.widget.TextView) dialog.findViewById(R.id.title)).getText());
			assertEquals("Are you sure to exit the Easy DMX ?",
					((android.widget.TextView) dialog.findViewById(R.id.message)).getText());
			assertEquals("OK", ((android.widget.Button) dialog.findViewById(R.id.positiveButton)).getText());
			dialog.findViewById(R.id.negativeButton).performClick();
			assertFalse(dialog.isShowing());
			assertFalse(app.get().isFinishing());
		}
	}

	@Test
	public void withoutWifiTheTabsSendNothing() throws Exception {
		// noWifi runs before the app starts, so the check at start gives the toast and both tabs
		// show their top text.
		noWifi();
		ActivityController<LogicActivity> app = app(CONTROLLER);
		assertEquals("wifi no open", toast());
		assertEquals(View.VISIBLE, tab(app).findViewById(R.id.scenetoptext).getVisibility());
		click(tab(app), R.id.scenebutton1);
		click(app.get(), R.id.radio_button2);
		assertEquals(View.VISIBLE, tab(app).findViewById(R.id.chasetoptext).getVisibility());
		click(tab(app), R.id.chasebutton1);
		quiet();
	}

	@Test
	public void wifiTurnedOnWhileAwayLetsTheTabsSendOnReturn() throws Exception {
		noWifi();
		ActivityController<LogicActivity> app = app(CONTROLLER);
		StartApp.wifi("169.254.64.1/255.255.255.252");
		// Wi-Fi returns while the app is away; the app is then stopped and restarted, and the
		// scene tab must send afterwards.
		app.pause().stop();
		app.restart().resume();
		click(tab(app), R.id.scenebutton1);
		line("5sse scene 0 ");

		// The second round repeats this with the chase tab showing when the app stops, so that tab
		// must pick Wi-Fi up on return as well.
		noWifi();
		click(app.get(), R.id.radio_button2);
		StartApp.wifi("169.254.64.1/255.255.255.252");
		app.pause().stop();
		app.restart().resume();
		click(tab(app), R.id.chasebutton1);
		line("7sae chase 0 ");
	}
}
