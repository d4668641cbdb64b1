/*
 * Shows eight scene buttons and either plays a scene or opens it for editing, depending on a mode
 * flag kept in the local database. On resume, getscenename reads the edit flag (dmx.issceneedit),
 * the last played index (one.scenedone) and the eight names (dimmer.scenename for sceneid 2 to 9),
 * then refresh paints the buttons. In play mode a tap highlights the button, sends the scene index
 * over UDP to port 6454 at the address in ipinfo, and writes the index back to one.scenedone. In
 * edit mode a tap starts EditSceneOneActivity with that button's sceneid. The UDP socket is opened
 * lazily, closed in onPause and reopened in onRestart.
 */
package com.ixdabex.EasyDMX;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Registers itself as the click listener of all eight scene buttons, so onClick below handles
 * every scene tap, while the Edit button has its own anonymous listener.
 */
public class SceneActivity extends Activity implements View.OnClickListener {

	private Button edit;
	private TextView scenetop;
	private float size;
	private Context context;
	/**
	 * Target address for scene commands; null whenever Wi-Fi was not connected at the last
	 * onCreate or onRestart, and donescenesend then sends nothing.
	 */
	private String ipinfo;
	/**
	 * Both address fields copy the static references once, when the activity object is built, so a
	 * later change to those statics is not seen here until a new instance is created.
	 */
	private String sqlipinfo = LogicActivity.Logic_Bundle;
	private String homeipinfo = HomeActivity.Home_bundle;
	private int p_width;
	private int p_height;

	/**
	 * 0 means play mode and 1 means edit mode; kept in step with dmx.issceneedit for dmx_id 1.
	 */
	private int isedit;
	private int scenedone;

	private Button button1;
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private Button button6;
	private Button button7;
	private Button button8;

	
	private TextView headName;
	
	/**
	 * Index 0 to 7 of the last played scene, read from one.scenedone; any other value leaves every
	 * button in the plain style.
	 */
	private int one_scene;
	
	private String name1;
	private String name2;
	private String name3;
	private String name4;
	private String name5;
	private String name6;
	private String name7;
	private String name8;

	/**
	 * Bound to local port 6454 when created, and shared by the send in donescenesend and by the
	 * reopen in onRestart.
	 */
	private DatagramSocket sceneudpSocket = null;
	private DatagramPacket udpSendPacket = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("scene create");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scene);
		// These display sizes drive both the button size and all text sizes below.
		p_width = this.getWindowManager().getDefaultDisplay().getWidth();
		p_height = this.getWindowManager().getDefaultDisplay().getHeight();
		// One LayoutParams object is shared by all eight buttons, so they always get the same
		// size.
		LinearLayout.LayoutParams sp_params = new LinearLayout.LayoutParams(
				p_width, p_height);
		// For example, on a 720 by 1280 display, height is 1280 / 8.5 = 150.58, cast to 150, and
		// width is 720 * 9.5 / 22 = 310.9, cast to 310.
		sp_params.height = (int) (p_height / 8.5);
		sp_params.width = (int) (p_width * 9.5 / 22);
		context = SceneActivity.this;
		// 去掉信息栏
		getWindow()
				.setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 查询当前IP
		if (!isWifiActive()) {
			Toast.makeText(this, "wifi no open", Toast.LENGTH_SHORT).show();
			ipinfo = null;
		} else {
			ipinfo = sqlipinfo;
			if (homeipinfo != null)
				ipinfo = homeipinfo;
		}

		// Integer division happens before widening to float, so a 720 pixel width gives 36 here,
		// 24 for the edit button and 18 for the rest, all in scaled pixels.
		size = p_width / 20;
		headName = (TextView) findViewById(R.id.head_name);
		headName.setText("Scene");
		headName.setTextSize(size);
		
		size = p_width / 30;
		edit = (Button) findViewById(R.id.edit);
		edit.setTextSize(size);
		
		size = p_width / 40;
		
		scenetop = (TextView) findViewById(R.id.scenetoptext);
		scenetop.setTextSize(size);

		button1 = (Button) findViewById(R.id.scenebutton1);
		button1.setLayoutParams(sp_params);
		button1.setTextSize(size);
		button2 = (Button) findViewById(R.id.scenebutton2);
		button2.setLayoutParams(sp_params);
		button2.setTextSize(size);
		button3 = (Button) findViewById(R.id.scenebutton3);
		button3.setLayoutParams(sp_params);
		button3.setTextSize(size);
		button4 = (Button) findViewById(R.id.scenebutton4);
		button4.setLayoutParams(sp_params);
		button4.setTextSize(size);
		button5 = (Button) findViewById(R.id.scenebutton5);
		button5.setLayoutParams(sp_params);
		button5.setTextSize(size);
		button6 = (Button) findViewById(R.id.scenebutton6);
		button6.setLayoutParams(sp_params);
		button6.setTextSize(size);
		button7 = (Button) findViewById(R.id.scenebutton7);
		button7.setLayoutParams(sp_params);
		button7.setTextSize(size);
		button8 = (Button) findViewById(R.id.scenebutton8);
		button8.setLayoutParams(sp_params);
		button8.setTextSize(size);

		// 切换编辑状态并存入数据库
		edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Flips between 0 and 1, repaints with the new mode, and only then stores the
				// value, so the screen changes even if the database write fails.
				if (isedit == 0) {
					isedit = 1;
				} else {
					isedit = 0;
				}
				refresh();
				String iseditchange = String.valueOf(isedit);
				String dmx_id = "1";
				DBHelper db = new DBHelper(context, "dmx");
				SQLiteDatabase sd = db.getWritableDatabase();
				final String sql = "update dmx set issceneedit=? where dmx_id=?";
				sd.execSQL(sql, new String[] { iseditchange, dmx_id });
				db.closeAll(db, sd, null);
			}
		});
		
		
		// The status text shows only when there is no target address.
		if (ipinfo != null)
			scenetop.setVisibility(View.INVISIBLE);
		else
			scenetop.setVisibility(View.VISIBLE);
		
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		button4.setOnClickListener(this);
		button5.setOnClickListener(this);
		button6.setOnClickListener(this);
		button7.setOnClickListener(this);
		button8.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("scene onresume");
		
		getscenename();
	}

	@Override
	protected void onPause() {
		System.out.println("scene onpause");
		// Closing releases local port 6454; donescenesend and onRestart both create a new socket
		// once they find this one closed.
		if (sceneudpSocket != null)
			sceneudpSocket.close();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		System.out.println("scene onrestart");
		if (!isWifiActive()) {
			Toast.makeText(this, "wifi no open", Toast.LENGTH_SHORT).show();
			ipinfo = null;
		} else {
			// Wi-Fi is on again: the address is taken as in onCreate.
			ipinfo = sqlipinfo;
			if (homeipinfo != null)
				ipinfo = homeipinfo;
		}
		if (ipinfo != null) {
			// Reopens only a socket that was created and then closed; if none was ever created,
			// donescenesend creates it on the first send. On failure the closed socket stays, and
			// the next send tries again.
			if (sceneudpSocket != null && sceneudpSocket.isClosed()) {
				try {
					sceneudpSocket = new DatagramSocket(6454);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}
		super.onRestart();
	}

	@Override
	protected void onStart() {
		System.out.println("scene onstart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		System.out.println("scene onstop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		System.out.println("scene ondestory");
		super.onDestroy();
	}
	
	/**
	 * Reads the mode and the selection before the names. If a query returns no row, the name field
	 * keeps its earlier value, which is null on first use. If several rows match, the last one
	 * wins.
	 */
	public void getscenename(){
		DBHelper db = new DBHelper(context, "dmx");
		SQLiteDatabase sd = db.getReadableDatabase();
		Cursor isEditCursor = sd.query("dmx", new String[] { "issceneedit" },
				"dmx_id=?", new String[] { "1" }, null, null, null);
		// Only the row with dmx_id 1 is read; with no such row, isedit keeps its current value.
		while (isEditCursor.moveToNext()) {
			isedit = isEditCursor.getInt(isEditCursor
					.getColumnIndex("issceneedit"));
		}
		isEditCursor.close();
		
		Cursor oneCursor = sd.query("one", new String[] { "scenedone" },
				"one_id=?", new String[] { "1" }, null, null, null);
		while (oneCursor.moveToNext()) {
			one_scene = oneCursor.getInt(oneCursor
					.getColumnIndex("scenedone"));
		}
		oneCursor.close();
		
		// Must follow both reads above, because refresh depends on isedit and one_scene.
		refresh();
		
		// Buttons 1 to 8 read sceneid 2 to 9, the same ids that onClick passes to the editor.
		Cursor nameCursor1 = sd.query("dimmer", new String[] { "scenename" },
				"sceneid=?", new String[] { "2" }, null, null, null);
		while (nameCursor1.moveToNext()) {
			name1 = nameCursor1.getString(nameCursor1
					.getColumnIndex("scenename"));
		}
		button1.setText(name1);
		nameCursor1.close();
		
		Cursor nameCursor2 = sd.query("dimmer", new String[] { "scenename" },
				"sceneid=?", new String[] { "3" }, null, null, null);
		while (nameCursor2.moveToNext()) {
			name2 = nameCursor2.getString(nameCursor2
					.getColumnIndex("scenename"));
		}
		button2.setText(name2);
		nameCursor2.close();
		
		Cursor nameCursor3 = sd.query("dimmer", new String[] { "scenename" },
				"sceneid=?", new String[] { "4" }, null, null, null);
		while (nameCursor3.moveToNext()) {
			name3 = nameCursor3.getString(nameCursor3
					.getColumnIndex("scenename"));
		}
		button3.setText(name3);
		nameCursor3.close();
		
		Cursor nameCursor4 = sd.query("dimmer", new String[] { "scenename" },
				"sceneid=?", new String[] { "5" }, null, null, null);
		while (nameCursor4.moveToNext()) {
			name4 = nameCursor4.getString(nameCursor4
					.getColumnIndex("scenename"));
		}
		button4.setText(name4);
		nameCursor4.close();
		
		Cursor nameCursor5 = sd.query("dimmer", new String[] { "scenename" },
				"sceneid=?", new String[] { "6" }, null, null, null);
		while (nameCursor5.moveToNext()) {
			name5 = nameCursor5.getString(nameCursor5
					.getColumnIndex("scenename"));
		}
		button5.setText(name5);
		nameCursor5.close();
		
		Cursor nameCursor6 = sd.query("dimmer", new String[] { "scenename" },
				"sceneid=?", new String[] { "7" }, null, null, null);
		while (nameCursor6.moveToNext()) {
			name6 = nameCursor6.getString(nameCursor6
					.getColumnIndex("scenename"));
		}
		button6.setText(name6);
		nameCursor6.close();
		
		Cursor nameCursor7 = sd.query("dimmer", new String[] { "scenename" },
				"sceneid=?", new String[] { "8" }, null, null, null);
		while (nameCursor7.moveToNext()) {
			name7 = nameCursor7.getString(nameCursor7
					.getColumnIndex("scenename"));
		}
		button7.setText(name7);
		nameCursor7.close();
		
		Cursor nameCursor8 = sd.query("dimmer", new String[] { "scenename" },
				"sceneid=?", new String[] { "9" }, null, null, null);
		while (nameCursor8.moveToNext()) {
			name8 = nameCursor8.getString(nameCursor8
					.getColumnIndex("scenename"));
		}
		button8.setText(name8);
		nameCursor8.close();
		
		db.closeAll(db, sd);
	}

	/**
	 * In play mode the plain style is set first, and buttonchosed then replaces all eight
	 * backgrounds with checked or unchecked images when one_scene is 0 to 7. For example,
	 * one_scene 2 marks only button 3 as checked. Edit mode uses the edit style with no selection
	 * marks.
	 */
	public void refresh() {
		if (isedit == 0) {
			edit.setText("Edit");

			button1.setBackgroundResource(R.drawable.scene_button_style);
			button2.setBackgroundResource(R.drawable.scene_button_style);
			button3.setBackgroundResource(R.drawable.scene_button_style);
			button4.setBackgroundResource(R.drawable.scene_button_style);
			button5.setBackgroundResource(R.drawable.scene_button_style);
			button6.setBackgroundResource(R.drawable.scene_button_style);
			button7.setBackgroundResource(R.drawable.scene_button_style);
			button8.setBackgroundResource(R.drawable.scene_button_style);

			System.out.println(scenedone + " =scenedone");
			switch (one_scene) {
			case 0: {
				buttonchosed(1, 0, 0, 0, 0, 0, 0, 0);
				break;
			}
			case 1: {
				buttonchosed(0, 1, 0, 0, 0, 0, 0, 0);
				break;
			}
			case 2: {
				buttonchosed(0, 0, 1, 0, 0, 0, 0, 0);
				break;
			}
			case 3: {
				buttonchosed(0, 0, 0, 1, 0, 0, 0, 0);
				break;
			}
			case 4: {
				buttonchosed(0, 0, 0, 0, 1, 0, 0, 0);
				break;
			}
			case 5: {
				buttonchosed(0, 0, 0, 0, 0, 1, 0, 0);
				break;
			}
			case 6: {
				buttonchosed(0, 0, 0, 0, 0, 0, 1, 0);
				break;
			}
			case 7: {
				buttonchosed(0, 0, 0, 0, 0, 0, 0, 1);
				break;
			}
			}
		} else {
			edit.setText("Done");
			button1.setBackgroundResource(R.drawable.scene_button_edit_style);
			button2.setBackgroundResource(R.drawable.scene_button_edit_style);
			button3.setBackgroundResource(R.drawable.scene_button_edit_style);
			button4.setBackgroundResource(R.drawable.scene_button_edit_style);
			button5.setBackgroundResource(R.drawable.scene_button_edit_style);
			button6.setBackgroundResource(R.drawable.scene_button_edit_style);
			button7.setBackgroundResource(R.drawable.scene_button_edit_style);
			button8.setBackgroundResource(R.drawable.scene_button_edit_style);
		}
	}

	// 8个按钮状态显示
	public void buttonchosed(int i1, int i2, int i3, int i4, int i5, int i6,
			int i7, int i8) {
		if (i1 == 1)
			button1.setBackgroundResource(R.drawable.scenecheckimage);
		else
			button1.setBackgroundResource(R.drawable.scenenocheckimage);
		if (i2 == 1)
			button2.setBackgroundResource(R.drawable.scenecheckimage);
		else
			button2.setBackgroundResource(R.drawable.scenenocheckimage);
		if (i3 == 1)
			button3.setBackgroundResource(R.drawable.scenecheckimage);
		else
			button3.setBackgroundResource(R.drawable.scenenocheckimage);
		if (i4 == 1)
			button4.setBackgroundResource(R.drawable.scenecheckimage);
		else
			button4.setBackgroundResource(R.drawable.scenenocheckimage);
		if (i5 == 1)
			button5.setBackgroundResource(R.drawable.scenecheckimage);
		else
			button5.setBackgroundResource(R.drawable.scenenocheckimage);
		if (i6 == 1)
			button6.setBackgroundResource(R.drawable.scenecheckimage);
		else
			button6.setBackgroundResource(R.drawable.scenenocheckimage);
		if (i7 == 1)
			button7.setBackgroundResource(R.drawable.scenecheckimage);
		else
			button7.setBackgroundResource(R.drawable.scenenocheckimage);
		if (i8 == 1)
			button8.setBackgroundResource(R.drawable.scenecheckimage);
		else
			button8.setBackgroundResource(R.drawable.scenenocheckimage);
	}

	// onclick事件
	public void onClick(View v) {
		// 若为编辑状态
		if (isedit == 1) {
			// isedit is not changed in this block, so this branch and the play branch below never
			// both run on one tap.
			Intent intent = new Intent();
			intent.setClass(SceneActivity.this, EditSceneOneActivity.class);
			Bundle bundle = new Bundle();
			// Button N is sent as sceneid N+1, for example button 1 opens "2", which matches the
			// dimmer rows that getscenename reads.
			switch (v.getId()) {
			case R.id.scenebutton1: {
				bundle.putString("sceneid", "2");
				break;
			}
			case R.id.scenebutton2: {
				bundle.putString("sceneid", "3");
				break;
			}
			case R.id.scenebutton3: {
				bundle.putString("sceneid", "4");
				break;
			}
			case R.id.scenebutton4: {
				bundle.putString("sceneid", "5");
				break;
			}
			case R.id.scenebutton5: {
				bundle.putString("sceneid", "6");
				break;
			}
			case R.id.scenebutton6: {
				bundle.putString("sceneid", "7");
				break;
			}
			case R.id.scenebutton7: {
				bundle.putString("sceneid", "8");
				break;
			}
			case R.id.scenebutton8: {

				bundle.putString("sceneid", "9");
				break;
			}
			}
			intent.putExtras(bundle);
			startActivity(intent);
		}

		if (isedit == 0) {
			String iseditone = null;
			String one_id = "1";
			DBHelper db = new DBHelper(context, "dmx");
			SQLiteDatabase sd = db.getWritableDatabase();
			// In play mode, button N is stored as scenedone N-1 (0 to 7) and the same index is
			// sent. Button 3 stores "2" and sends "5sse 2 \r\n". This must stay in step with the
			// one_scene switch in refresh.
			switch (v.getId()) {
			case R.id.scenebutton1: {
				buttonchosed(1, 0, 0, 0, 0, 0, 0, 0);
				iseditone = "0";
				donescenesend(0);
				break;
			}
			case R.id.scenebutton2: {
				buttonchosed(0, 1, 0, 0, 0, 0, 0, 0);
				iseditone = "1";
				donescenesend(1);
				break;
			}
			case R.id.scenebutton3: {
				buttonchosed(0, 0, 1, 0, 0, 0, 0, 0);
				iseditone = "2";
				donescenesend(2);
				break;
			}
			case R.id.scenebutton4: {
				buttonchosed(0, 0, 0, 1, 0, 0, 0, 0);
				iseditone = "3";
				donescenesend(3);
				break;
			}
			case R.id.scenebutton5: {
				buttonchosed(0, 0, 0, 0, 1, 0, 0, 0);
				iseditone = "4";
				donescenesend(4);
				break;
			}
			case R.id.scenebutton6: {
				buttonchosed(0, 0, 0, 0, 0, 1, 0, 0);
				iseditone = "5";
				donescenesend(5);
				break;
			}
			case R.id.scenebutton7: {
				buttonchosed(0, 0, 0, 0, 0, 0, 1, 0);
				iseditone = "6";
				donescenesend(6);
				break;
			}
			case R.id.scenebutton8: {
				buttonchosed(0, 0, 0, 0, 0, 0, 0, 1);
				iseditone = "7";
				donescenesend(7);
				break;
			}
			}
			// 将改变的灯光状态储存进数据库
			final String sql = "update one set scenedone=? where one_id=?";
			System.out.println(iseditone + " iseditone");
			sd.execSQL(sql, new String[] { iseditone, one_id });
			db.closeAll(db, sd);
		}
	}

	// 场景命令发送
	protected void donescenesend(int sceneid) {
		// The command is the ASCII text "5sse ", the index, a space and CRLF. The same packet is
		// sent twice, then the socket waits up to 100 ms for one reply. A timeout, a bind failure
		// or a send failure is only printed; the highlight and database write in onClick still
		// happen.
		if (ipinfo != null) {
			// 将IP地址 接收端口 发送命令 封装为一个DatagramPacket数据报
			String sendstring = "5sse " + sceneid + " \r\n"; // ascii
			byte[] buf = sendstring.getBytes();
			try {
				// 建立发送数据报UDP套接字
				if (sceneudpSocket == null || sceneudpSocket.isClosed())
					sceneudpSocket = new DatagramSocket(6454);
				if (ipinfo != null) {
					InetAddress addr = null;
					try {
						// If the name cannot be resolved, the error is printed and addr stays
						// null.
						addr = InetAddress.getByName(ipinfo);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					}
					udpSendPacket = new DatagramPacket(buf,
							buf.length, addr, 6454);
					// 数据包发送两次
					for (int i = 0; i < 2; i++) {
						sceneudpSocket.send(udpSendPacket);
					}
					// Hidden once both sends return without an exception, before any reply
					// arrives.
					scenetop
							.setVisibility(View.INVISIBLE);
					System.out.println("开始接收数据...");
					byte[] inBuf = new byte[1024];
					// receive replaces the address in this packet with the sender's, and a reply
					// longer than 1024 bytes is truncated.
					DatagramPacket inPacket = new DatagramPacket(inBuf,
							inBuf.length, addr, 6454);
					// The timeout stays set on the socket, so later receives also wait at most 100
					// ms; a SocketTimeoutException is not a SocketException and lands in the
					// general handler.
					sceneudpSocket.setSoTimeout(100);// 设置100ms
					sceneudpSocket.receive(inPacket);// 接受到数据
					String info = new String(inPacket.getData(), inPacket
							.getOffset(), inPacket.getLength());
					System.out.println("接收到的数据" + info);
					info.substring(0, 4);
					if (info.length() < 0) {
						scenetop.setText("Failed");
						scenetop
								.setVisibility(View.VISIBLE);
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// wifi是否打开
	public boolean isWifiActive() {
		ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivity != null) {
			NetworkInfo[] infos = mConnectivity.getAllNetworkInfo();
			if (infos != null) {
				for (NetworkInfo ni : infos) {
					if ("WIFI".equals(ni.getTypeName()) && ni.isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The dialog is built on the parent activity's context. Returning true consumes the back
		// key, so the default back action runs only for other keys.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(
					this.getParent());
			customBuilder
					.setMessage("Are you sure to exit the Easy DMX ?")
					.setTitle("Warning")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// OK finishes this activity and then ends the whole process
									// with System.exit(0).
									SceneActivity.this.finish();
									System.exit(0);
								}
							})

					.setNegativeButton("Cancle",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancel only dismisses the dialog and leaves the screen as it
									// was.
									dialog.cancel();
								}
							}).create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
