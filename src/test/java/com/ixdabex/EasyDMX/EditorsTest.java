/*
 * End-to-end tests of the scene and chase editors. Each test starts the app with or without a
 * saved address and opens an editor through the Edit button and a scene or chase button. It then
 * drives sliders and buttons and compares the lines the controller script prints for live frames
 * (4spp), saved scenes (6esc), saved chases (8edt) and played scenes (5sse). The chase tests also
 * follow the current and total step counters through append, insert, delete and wrap-around, and
 * check how many datagrams a save uses.
 */
package com.ixdabex.EasyDMX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class EditorsTest extends ControllerCase {

	/**
	 * Edit mode is switched on in the Scene tab before the button is pressed; next() asserts that
	 * the scene editor was started.
	 */
	private ActivityController<EditSceneOneActivity> sceneEditor(ActivityController<LogicActivity> app,
			int button) {
		click(tab(app), R.id.edit);
		click(tab(app), button);
		return next(app, EditSceneOneActivity.class);
	}

	/**
	 * Switches to the Chase tab through radio_button2 first.
	 */
	private ActivityController<EditChaseOneActivity> chaseEditor(ActivityController<LogicActivity> app,
			int button) {
		click(app.get(), R.id.radio_button2);
		click(tab(app), R.id.edit);
		click(tab(app), button);
		return next(app, EditChaseOneActivity.class);
	}

	/**
	 * Reads the slider from a freshly built row of the editor's channel list.
	 */
	private static SeekBar level(Activity editor, int channel) {
		if (editor instanceof EditSceneOneActivity)
			return (SeekBar) channel(editor, R.id.editscenelist, channel).findViewById(R.id.edit_scene_item_seekbar);
		return (SeekBar) channel(editor, R.id.editchaselistview, channel).findViewById(R.id.edit_chase_item_seekbar);
	}

	private static SeekBar bar(Activity activity, int id) {
		return (SeekBar) activity.findViewById(id);
	}

	/**
	 * Matches how the script prints one stored step: hold, fade and the levels as percentages.
	 */
	private static String step(int n, int hold, int fade, String levels) {
		return "[" + n + ": hold " + hold + " fade " + fade + " levels% " + levels + "]";
	}

	@Test
	public void theSceneEditorSendsLiveLevelsAndSavesTheScene() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		ActivityController<EditSceneOneActivity> controller = sceneEditor(app, R.id.scenebutton3);
		EditSceneOneActivity editor = controller.get();
		assertEquals("Scene 3", text(editor, R.id.sceneeditname));

		click(editor, R.id.scenedaohang3);
		// The third jump button scrolls the channel list so that row 13 is the first one visible.
		assertEquals(13, ((ListView) editor.findViewById(R.id.editscenelist)).getFirstVisiblePosition());

		drag(level(editor, 5), 200);
		assertEquals(live(5, 200), line("4spp"));
		((EditText) editor.findViewById(R.id.sceneeditname)).setText("Blue");
		click(editor, R.id.edit_scene_item_save);
		// The third scene button is reported as scene 2. The stored levels are the raw 0–255
		// values.
		assertEquals("6esc scene 2 stored " + levels(5, 200), line("6esc"));
		waitFinishing(editor);

		back(controller, app);
		// After returning, the tab shows the new name on the third button. Pressing Edit and the
		// button again produces a play line with the stored levels rather than opening the editor.
		assertEquals("Blue", text(tab(app), R.id.scenebutton3));
		click(tab(app), R.id.edit);
		click(tab(app), R.id.scenebutton3);
		assertEquals("5sse scene 2 plays " + levels(5, 200), line("5sse"));
	}

	@Test
	public void theChaseEditorMovesBetweenStepsAndSavesThem() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		ActivityController<EditChaseOneActivity> controller = chaseEditor(app, R.id.chasebutton2);
		EditChaseOneActivity editor = controller.get();
		assertEquals("Chase 2", text(editor, R.id.edit_chase_name));
		// A chase that has never been edited starts with 0 steps in total.
		assertEquals("0", text(editor, R.id.hou));

		// Each click on bottom appends a step and shows it: after two clicks both qian (current)
		// and hou (total) read 2.
		click(editor, R.id.bottom);
		drag(level(editor, 1), 255);
		drag(bar(editor, R.id.holdtimeseekbar), 5);
		drag(bar(editor, R.id.fadetimeseekbar), 2);
		click(editor, R.id.bottom);
		drag(level(editor, 2), 128);
		assertEquals("2", text(editor, R.id.qian));
		assertEquals("2", text(editor, R.id.hou));

		settle();
		click(editor, R.id.before);
		assertEquals("1", text(editor, R.id.qian));
		// Moving to another step sends that step's stored levels as a live frame.
		assertEquals(live(1, 255), line("4spp"));
		settle();
		click(editor, R.id.after);
		assertEquals(live(2, 128), line("4spp"));

		((EditText) editor.findViewById(R.id.edit_chase_name)).setText("Run");
		click(editor, R.id.edit_chase_item_save);
		// The second chase is reported as chase 1. Levels are stored as percentages: 255 becomes
		// 100, and 128 * 100 / 255 = 50. Both steps report hold 5 and fade 2, although those were
		// dragged while step 1 was shown.
		assertEquals("8edt chase 1 from 1 datagram(s) stored 2 steps: " + step(1, 5, 2, levels(1, 100))
				+ " " + step(2, 5, 2, levels(2, 50)), line("8edt"));
		waitFinishing(editor);

		back(controller, app);
		assertEquals("Run", text(tab(app), R.id.chasebutton2));
		click(tab(app), R.id.chasebutton2);
		editor = next(app, EditChaseOneActivity.class).get();
		// After reopening, the chase has 2 steps, a 5s hold and the raw level 255 on step 1.
		assertEquals("2", text(editor, R.id.hou));
		assertEquals("5s", text(editor, R.id.holdtime));
		assertEquals(255, level(editor, 1).getProgress());
	}

	@Test
	public void middleInsertsABlankStepAndDeleteRemovesTheShownOne() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		EditChaseOneActivity editor = chaseEditor(app, R.id.chasebutton1).get();
		click(editor, R.id.bottom);
		drag(level(editor, 1), 255);
		click(editor, R.id.bottom);
		drag(level(editor, 2), 255);
		click(editor, R.id.before);

		// Middle inserts a blank step at the shown position and pushes the shown step one later:
		// the current step stays 1, the total becomes 3, a level of 0 shows, and after brings back
		// the old step 1.
		click(editor, R.id.middle);
		assertEquals("1", text(editor, R.id.qian));
		assertEquals("3", text(editor, R.id.hou));
		assertEquals(0, level(editor, 1).getProgress());
		click(editor, R.id.after);
		assertEquals(255, level(editor, 1).getProgress());

		// Delete removes the shown step, the old step 1. That leaves the blank step and the
		// channel-2 step, which is saved as 100%.
		click(editor, R.id.delete);
		assertEquals("1", text(editor, R.id.qian));
		assertEquals("2", text(editor, R.id.hou));
		click(editor, R.id.edit_chase_item_save);
		assertEquals("8edt chase 0 from 1 datagram(s) stored 2 steps: " + step(1, 0, 0, levels())
				+ " " + step(2, 0, 0, levels(2, 100)), line("8edt"));
	}

	@Test
	public void aLongPressOnDeleteAsksAndEmptiesTheChase() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		EditChaseOneActivity editor = chaseEditor(app, R.id.chasebutton3).get();
		click(editor, R.id.bottom);
		drag(level(editor, 1), 255);

		// A long press on delete opens a confirmation dialog. Its positive button clears every
		// step, so both counters read 0.
		editor.findViewById(R.id.delete).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Delete this chase all data ?", text(dialog, R.id.message));
		dialog.findViewById(R.id.positiveButton).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("0", text(editor, R.id.qian));
		assertEquals("0", text(editor, R.id.hou));

		click(editor, R.id.edit_chase_item_save);
		// Saving a chase left with no steps still stores one blank step.
		assertEquals("8edt chase 2 from 1 datagram(s) stored 1 steps: " + step(1, 0, 0, levels()), line("8edt"));
	}

	@Test
	public void aChaseOf30StepsOrMoreGoesOutInTwoDatagrams() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		ActivityController<EditChaseOneActivity> controller = chaseEditor(app, R.id.chasebutton1);
		EditChaseOneActivity editor = controller.get();
		// 35 appends make 35 steps. after on the last step wraps round to step 1.
		for (int i = 0; i < 35; i++)
			click(editor, R.id.bottom);
		click(editor, R.id.after);
		assertEquals("1", text(editor, R.id.qian));
		click(editor, R.id.edit_chase_item_save);
		// 35 steps are sent in 2 datagrams. After 6 deletes, the 29 steps that remain fit in 1.
		assertTrue(line("8edt").startsWith("8edt chase 0 from 2 datagram(s) stored 35 steps"));
		waitFinishing(editor);

		back(controller, app);
		click(tab(app), R.id.chasebutton1);
		editor = next(app, EditChaseOneActivity.class).get();
		for (int i = 0; i < 6; i++)
			click(editor, R.id.delete);
		click(editor, R.id.edit_chase_item_save);
		assertTrue(line("8edt").startsWith("8edt chase 0 from 1 datagram(s) stored 29 steps"));
	}

	@Test
	public void theChaseFrameKeepsLineBreaksAndSpacesOut() throws Exception {
		ActivityController<LogicActivity> app = app(CONTROLLER);
		EditChaseOneActivity editor = chaseEditor(app, R.id.chasebutton1).get();
		click(editor, R.id.bottom);
		// Expected percentages: 23 * 100 / 255 = 9, 31 * 100 / 255 = 12 and 80 * 100 / 255 = 31.
		// The hold of 9 and fade of 12 equal the first two levels.
		drag(bar(editor, R.id.holdtimeseekbar), 9);
		drag(bar(editor, R.id.fadetimeseekbar), 12);
		drag(level(editor, 1), 23);
		drag(level(editor, 2), 31);
		drag(level(editor, 3), 80);
		click(editor, R.id.edit_chase_item_save);
		assertEquals("8edt chase 0 from 1 datagram(s) stored 1 steps: " + step(1, 9, 12, levels(1, 9, 2, 12, 3, 31)),
				line("8edt"));
	}

	@Test
	public void withoutAnAddressTheEditorsToastAndSnapBack() throws Exception {
		// With no saved address, each editor shows a toast when it opens, snaps the dragged slider
		// back to 0 and refuses to save with another toast. quiet() confirms that nothing reached
		// the controller.
		ActivityController<LogicActivity> app = app(null);
		ActivityController<EditSceneOneActivity> scene = sceneEditor(app, R.id.scenebutton1);
		assertEquals("fail connected", toast());
		drag(level(scene.get(), 1), 100);
		assertEquals(0, level(scene.get(), 1).getProgress());
		click(scene.get(), R.id.edit_scene_item_save);
		assertEquals("not connection", toast());
		back(scene, app);

		EditChaseOneActivity chase = chaseEditor(app, R.id.chasebutton1).get();
		assertEquals("fail connected", toast());
		click(chase, R.id.bottom);
		drag(level(chase, 1), 100);
		assertEquals(0, level(chase, 1).getProgress());
		click(chase, R.id.edit_chase_item_save);
		assertEquals("not connection", toast());
		quiet();
	}
}
