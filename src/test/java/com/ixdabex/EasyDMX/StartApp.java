/*
 * Runs EasyDMX once under Robolectric on a 480 by 800 mdpi screen with native graphics, so that
 * drawing gives real pixels. The helpers are also used by the tests: wifi fakes a connected Wi-Fi
 * network with a given address, launch opens whatever activity the manifest names as launcher, and
 * png draws the window to a file. start calls them in that order, so the app already sees Wi-Fi
 * when it is created.
 */
package com.ixdabex.EasyDMX;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts EasyDMX under Robolectric, the host here: puts the phone on Wi-Fi (property wifi,
 * address/netmask), opens the manifest's launcher and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		wifi(System.getProperty("wifi", "127.0.0.1/255.0.0.0"));
		Activity activity = launch().get();
		png(activity, "start");
		System.out.println("EasyDMX started, screen in target/start.png");
	}

	/** Connects the phone's Wi-Fi with the given "address/netmask". */
	static void wifi(String setting) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// newInstance takes no type name, so the field is set by reflection for code that reads
		// getTypeName.
		ReflectionHelpers.setField(info, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		// The setting must contain a slash; without one, parts[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] parts = setting.split("/");
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = address(parts[0]);
		dhcp.netmask = address(parts[1]);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	// As DhcpInfo keeps it: the first byte in the lowest bits.
	private static int address(String dotted) throws Exception {
		byte[] b = InetAddress.getByName(dotted).getAddress();
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	/** Opens the activity of the manifest's launcher intent. */
	static ActivityController<? extends Activity> launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// If the manifest names no launcher activity, this is null and getComponent throws
		// NullPointerException.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	static void png(Activity activity, String name) throws Exception {
		// Runs the queued main-thread work first, so layout is done and the view has its size
		// before it is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and target must already exist. The stream
		// stays open if compress throws.
		FileOutputStream out = new FileOutputStream("target/" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
