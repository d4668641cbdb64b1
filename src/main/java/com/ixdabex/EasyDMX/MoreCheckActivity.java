/*
 * Lets the user test one channel at a time. Each of the 36 buttons selects its channel, turning it
 * red and the previous one gray. The slider shows the level as a raw 0–255 number or as a
 * percentage, depending on the isdmx setting. A user drag sends one datagram frame with that level
 * in the selected channel and 0 in all others. The target address is fixed in onCreate, and the
 * socket lives from the first send until onPause.
 */
package com.ixdabex.EasyDMX;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The channel check: picks one of the 36 channels and sets its level live, all others at 0.
 */
public class MoreCheckActivity extends Activity {

	/**
	 * Index i holds the button for channel i+1.
	 */
	private Button[] buttons = new Button[36];
	private TextView idtext;
	private TextView seekbartext;
	private int channel = 0; // 选中的通道，0为未选
	private int isdmx;

	/**
	 * These are read when the activity object is constructed, so an address chosen later in
	 * HomeActivity only reaches a newly created check screen.
	 */
	private String sqlipinfo = LogicActivity.Logic_Bundle;
	private String homeipinfo = HomeActivity.Home_bundle;
	private String ipinfo;
	private DatagramSocket udpSocket = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_check);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A controller chosen on the Home screen wins over the saved one. When Wi-Fi is not
		// connected, ipinfo is set to null, which makes checkSend do nothing.
		ipinfo = sqlipinfo;
		if (homeipinfo != null)
			ipinfo = homeipinfo;
		NetworkInfo wifi = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi == null || !wifi.isConnected())
			ipinfo = null;
		if (ipinfo == null)
			Toast.makeText(getApplicationContext(), "fail connected", Toast.LENGTH_SHORT).show();

		DBHelper db = new DBHelper(this, "dmx");
		SQLiteDatabase sd = db.getReadableDatabase();
		Cursor cursor = sd.query("dmx", new String[] { "isdmx" }, "dmx_id=?",
				new String[] { "1" }, null, null, null);
		while (cursor.moveToNext()) {
			// Only row 1 exists. isdmx 0 selects the raw 0–255 display.
			isdmx = cursor.getInt(cursor.getColumnIndex("isdmx"));
		}
		db.closeAll(db, sd, cursor);

		findViewById(R.id.check_comeback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		idtext = (TextView) findViewById(R.id.idtext);
		seekbartext = (TextView) findViewById(R.id.seekbartext);

		for (int i = 0; i < 36; i++) {
			final int number = i + 1;
			// Looks up the ids checkimageButton1 to checkimageButton36 by name at runtime.
			buttons[i] = (Button) findViewById(getResources().getIdentifier(
					"checkimageButton" + number, "id", getPackageName()));
			buttons[i].setBackgroundColor(Color.GRAY);
			buttons[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A channel of 0 means nothing is selected yet, so there is no previous button
					// to gray.
					if (channel > 0)
						buttons[channel - 1].setBackgroundColor(Color.GRAY);
					channel = number;
					buttons[channel - 1].setBackgroundColor(Color.RED);
					idtext.setText(String.valueOf(channel));
				}
			});
		}

		SeekBar seekbar = (SeekBar) findViewById(R.id.check_seekbar);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (isdmx == 0)
					seekbartext.setText(String.valueOf(progress));
				else
					seekbartext.setText(progress * 100 / 255 + "%");
				// Only user drags send a frame; setting the progress from code only updates the
				// text.
				if (fromUser)
					checkSend(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	protected void onPause() {
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		super.onPause();
	}

	// The editors' live frame: "4spp", the 36 levels, a space; only the picked channel is lit.
	private void checkSend(int level) {
		if (ipinfo == null)
			return;
		// The frame is 41 bytes: 4 header bytes, then bytes 4 to 39 for channels 1 to 36, then
		// byte 40. Channel n sits at index 3+n, so channel 1 is at 4 and channel 36 at 39. Unset
		// bytes stay 0.
		byte[] buf = new byte[41];
		System.arraycopy("4spp".getBytes(), 0, buf, 0, 4);
		// With no channel selected, every level in the frame is 0. A level above 127 becomes a
		// negative Java byte but goes out as the same unsigned 8-bit value; 200 is sent as 200.
		if (channel > 0)
			buf[3 + channel] = (byte) level;
		buf[40] = ' ';
		try {
			if (udpSocket == null)
				udpSocket = new DatagramSocket(6454);
			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(ipinfo), 6454);
			// Each frame is sent twice.
			for (int i = 0; i < 2; i++) {
				udpSocket.send(packet);
			}
		} catch (IOException e) {
			// Send failures are only printed; the slider and text keep the new value.
			e.printStackTrace();
		}
	}
}
