/*
 * Base class for Robolectric tests that run the app against a controller script started from
 * stubs/. One script process runs per test class, and a daemon thread puts every line it prints
 * into a shared queue. Tests wait for a line with line(), drop stale lines with settle(), or
 * assert silence with quiet(). Before each test the static addresses are cleared and the phone's
 * Wi-Fi is configured. After each test, every controller that went through open() is paused,
 * stopped and destroyed, newest first. The other helpers open screens, click, read texts, drag
 * sliders and build the expected level strings.
 */
package com.ixdabex.EasyDMX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app against the controller stand-in of stubs/, on the phone's Wi-Fi 169.254.64.1/30;
 * each test reads what the stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ControllerCase {

	/**
	 * The address the tests save as the controller. It lies in the subnet that phoneOnWifi sets
	 * up.
	 */
	static final String CONTROLLER = "169.254.64.2";

	/**
	 * Shared by every test in the class; started in startController and ended in stopController.
	 */
	private static Process controller;
	/**
	 * Static because the reader thread fills it for the whole class; tests drain it.
	 */
	private static final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	/**
	 * Per test instance, kept in the order the screens were opened.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@BeforeClass
	public static void startController() throws Exception {
		// Error output is merged into standard output, so script errors also reach the queue.
		controller = new ProcessBuilder("bash", "stubs/controller.sh").redirectErrorStream(true).start();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(controller.getInputStream()));
					for (String line = in.readLine(); line != null; line = in.readLine())
						lines.add(line);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// A daemon thread does not keep the JVM alive after the tests end.
		reader.setDaemon(true);
		reader.start();
		// Blocks until the script reports that it is ready, or fails after 15 seconds.
		line("controller listening");
	}

	@AfterClass
	public static void stopController() throws Exception {
		// Waits for the process to exit so the next class can start a new script.
		controller.destroy();
		controller.waitFor();
	}

	@Before
	public void phoneOnWifi() throws Exception {
		// These statics outlive a single test, so each test starts with no address chosen.
		LogicActivity.Logic_Bundle = null;
		HomeActivity.Home_bundle = null;
		StartApp.wifi("169.254.64.1/255.255.255.252");
	}

	@After
	public void closeScreens() {
		// Closes in reverse order, so a covering screen goes before the one below it. A screen
		// already destroyed by the test throws, and that exception is ignored.
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				opened.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// already closed
			}
		}
	}

	/** The next line the stand-in prints that starts with prefix. */
	static String line(String prefix) throws InterruptedException {
		// One 15-second deadline covers the whole search, and lines that do not match the prefix
		// are thrown away. Once the time is up, poll gets a zero or negative wait and returns null
		// at once.
		long end = System.currentTimeMillis() + 15000;
		for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (line.startsWith(prefix))
				return line;
		}
		fail("the controller printed no line " + prefix);
		// Unreachable after fail; it is there only so the method compiles.
		return null;
	}

	/** Forgets what the stand-in printed so far. */
	static void settle() throws InterruptedException {
		// The pause lets lines still in flight arrive before they are discarded.
		Thread.sleep(300);
		lines.clear();
	}

	/** Asserts the stand-in gets nothing for a while. */
	static void quiet() throws InterruptedException {
		// Passes only if no line arrives within 700 ms.
		assertNull(lines.poll(700, TimeUnit.MILLISECONDS));
	}

	static void noWifi() {
		// A disconnected Wi-Fi state that the screens then see through ConnectivityManager.
		NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, off);
	}

	/** Starts the app with this controller address saved (null: none saved). */
	ActivityController<LogicActivity> app(String saved) throws Exception {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication(), "dmx");
		// A null saved value is bound as NULL. It is written before launch so that LogicActivity
		// reads it.
		db.getWritableDatabase().execSQL("update dmx set ip=? where dmx_id=1", new Object[] { saved });
		db.close();
		// Lines printed before launch cannot be mistaken for this test's output.
		lines.clear();
		return open(StartApp.launch());
	}

	@SuppressWarnings("unchecked")
	<T extends ActivityController<?>> T open(ActivityController<?> controller) {
		opened.add(controller);
		return (T) controller;
	}

	/** Opens the activity that the screen started, which covers it, as Android does. */
	<T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> cls) {
		// Takes the intent the screen just started and checks its class. It then pauses and stops
		// the starting screen and sets up the new one, as Android orders these steps.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		from.pause().stop();
		return open(Robolectric.buildActivity(cls, intent).setup());
	}

	/** Closes the screen on top and shows the one below again. */
	static void back(ActivityController<?> top, ActivityController<?> below) {
		// Pausing the top screen, resuming the one below, then stopping and destroying the top
		// follows Android's order for a Back press.
		top.pause();
		below.restart().resume();
		top.stop().destroy();
	}

	static Activity tab(ActivityController<LogicActivity> app) {
		return app.get().getCurrentActivity();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static int background(Activity activity, int id) {
		// Gives the resource id the view's background drawable was created from, so tests can
		// compare it with an R.drawable id.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void idle() {
		// Runs the tasks waiting on the main looper, so work posted by a click has finished before
		// the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row of channel n in an editor's list, made as the list makes it. */
	static View channel(Activity editor, int listId, int n) {
		ListView list = (ListView) editor.findViewById(listId);
		// The list's adapter is wrapped in a HeaderViewListAdapter, so the inner adapter is used.
		// Calling getView with a null convertView builds a new row for position n-1.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(n - 1, null, list);
	}

	/** A user's drag of the slider to value. */
	static void drag(SeekBar bar, int value) {
		// Replays a drag through the listener in order: start, progress with fromUser true, stop.
		// The fromUser flag is what makes the screens send.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(value);
		listener.onProgressChanged(bar, value, true);
		listener.onStopTrackingTouch(bar);
	}

	/** Lets the save's progress run until the screen closes and the progress threads end. */
	static void waitFinishing(Activity activity) throws InterruptedException {
		// Waits up to 100 rounds of 100 ms, about 10 seconds, idling the looper each round so
		// posted steps can run.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(activity.isFinishing());
		// Then joins every running save thread of either editor, allowing 5 seconds each, and
		// asserts each has ended.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof EditSceneOneActivity.saveThread || thread instanceof EditChaseOneActivity.saveThread) {
				thread.join(5000);
				assertFalse(thread.isAlive());
			}
		}
	}

	/** The 36 levels as the stand-in prints them, with these channels set (channel, level, ...). */
	static String levels(int... set) {
		// Takes (channel, level) pairs. levels(5, 200) gives four 0s, then 200, then thirty-one
		// 0s, separated by spaces.
		int[] levels = new int[36];
		for (int i = 0; i < set.length; i += 2)
			levels[set[i] - 1] = set[i + 1];
		StringBuilder s = new StringBuilder();
		for (int level : levels)
			s.append(s.length() == 0 ? "" : " ").append(level);
		return s.toString();
	}

	static String live(int... set) {
		// The line the script prints for a live frame carrying these levels.
		return "4spp live " + levels(set);
	}
}
