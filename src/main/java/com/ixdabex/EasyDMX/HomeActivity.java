/*
 * Lets the user find controllers on the Wi-Fi subnet and pick one. search() broadcasts a probe
 * datagram on port 6454 and collects, for one second, the distinct addresses that reply into
 * iplist, then refreshes the list. Tapping an entry stores it in the static Home_bundle, which
 * other screens read, and in the ip column of the settings row, so the next start loads it. The
 * adapter marks the row equal to Home_bundle. The socket is kept between searches and closed in
 * onPause.
 */
package com.ixdabex.EasyDMX;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the Wi-Fi network for controllers and chooses the one the app sends to.
 */
public class HomeActivity extends Activity {

	/** The controller address chosen here, or null until one is chosen. */
	public static String Home_bundle;

	/**
	 * Holds the addresses from the latest search in order of reply, without duplicates. The
	 * adapter reads this list directly.
	 */
	private List<String> iplist = new ArrayList<String>();
	private IpAdapter adapter;
	private Context context;
	/**
	 * Bound to local port 6454 on the first search, reused by later ones and closed on pause.
	 */
	private DatagramSocket udpSocket = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = this;

		findViewById(R.id.home_comeback).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				search();
			}
		});

		ListView listview = (ListView) findViewById(R.id.iplist);
		adapter = new IpAdapter();
		listview.setAdapter(adapter);
		// 选中控制器，存入数据库供下次启动使用
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes iplist directly because the adapter shows iplist in the same
				// order.
				Home_bundle = iplist.get(position);
				DBHelper db = new DBHelper(context, "dmx");
				SQLiteDatabase sd = db.getWritableDatabase();
				// Only row 1 exists, so this updates the one saved address.
				sd.execSQL("update dmx set ip=? where dmx_id=?", new String[] { Home_bundle, "1" });
				db.closeAll(db, sd);
				// Redraws the rows so that the chosen marker moves to the new entry.
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onPause() {
		// Closing the socket releases port 6454; MoreCheckActivity binds the same port.
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		super.onPause();
	}

	/**
	 * Sends "1sch" to the broadcast address of the Wi-Fi network and lists, for about a second,
	 * each address that answers, leaving out the phone's own.
	 */
	private void search() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		// An ipAddress of 0 means the phone has no address on the network yet.
		if (!wifi.isWifiEnabled() || dhcp == null || dhcp.ipAddress == 0) {
			Toast.makeText(this, "wifi no open", Toast.LENGTH_SHORT).show();
			return;
		}
		String own = address(dhcp.ipAddress);
		// The broadcast address keeps the network bits and sets every host bit. Both ints come in
		// the same DhcpInfo byte order, so the bit operations work byte by byte. For a last byte
		// of 1 with a mask byte of 252: (1 & 252) | 3 = 3.
		String broadcast = address((dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask);
		// Old results are dropped before the new search starts.
		iplist.clear();
		byte[] buf = "1sch \r\n".getBytes();
		try {
			if (udpSocket == null)
				udpSocket = new DatagramSocket(6454);
			// Broadcast must be enabled on the socket before it can send to the broadcast address.
			udpSocket.setBroadcast(true);
			DatagramPacket packet = new DatagramPacket(buf, buf.length,
					InetAddress.getByName(broadcast), 6454);
			// The probe goes out twice. Replies are deduplicated below, so a controller that
			// answers both still appears only once.
			for (int i = 0; i < 2; i++) {
				udpSocket.send(packet);
			}
			// The deadline bounds the whole collection loop to about one second.
			long end = System.currentTimeMillis() + 1000;
			byte[] inBuf = new byte[1024];
			while (System.currentTimeMillis() < end) {
				DatagramPacket inPacket = new DatagramPacket(inBuf, inBuf.length);
				// The timeout is the time left, but at least 1 ms, because a timeout of 0 would
				// block forever. When it runs out, receive throws SocketTimeoutException, which
				// ends the loop.
				udpSocket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
				udpSocket.receive(inPacket);
				// Only the sender's address is used; the reply's payload is ignored.
				String ip = inPacket.getAddress().getHostAddress();
				// The phone's own address is skipped because a broadcast can come back to the
				// sending host.
				if (!ip.equals(own) && !iplist.contains(ip))
					iplist.add(ip);
			}
		} catch (SocketTimeoutException e) {
			// the second is over
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs after a timeout or an error alike, so the list shows whatever arrived before then.
		adapter.notifyDataSetChanged();
	}

	// DhcpInfo keeps the first byte of an address in the lowest bits.
	private String address(int ip) {
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "."
				+ (ip >> 24 & 0xff);
	}

	private class IpAdapter extends BaseAdapter {

		public int getCount() {
			return iplist.size();
		}

		public Object getItem(int position) {
			return iplist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when one is given. The check image is visible only on the row equal
		 * to Home_bundle.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.homeitem, null);
			}
			String ip = iplist.get(position);
			((TextView) convertView.findViewById(R.id.iptextview)).setText(ip);
			convertView.findViewById(R.id.ipchoseimage).setVisibility(
					ip.equals(Home_bundle) ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
