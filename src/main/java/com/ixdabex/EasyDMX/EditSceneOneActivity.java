/*
 * Lets the user edit one stored lighting scene of 36 channel values and send it to a controller
 * over UDP. onCreate reads the scene id from the launching intent, loads the name and values from
 * the dimmer table into the zhiN fields, copies them into the zhi array and builds one Scene per
 * channel in list, which the adapter's seekbars share. Dragging a seekbar sends the whole
 * 36-channel set as a binary packet so the controller shows the change live, and releasing it
 * stores the value back into list. Save replaces the dimmer row from list, sends a text command
 * with every value, and runs a progress dialog fed by saveThread that finishes the activity when
 * the count reaches 110. Both send paths share one UDP socket, created on first use and closed in
 * onPause.
 */
package com.ixdabex.EasyDMX;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class EditSceneOneActivity extends Activity {
	private EditText name;

	private DBHelper db;
	private SQLiteDatabase sd;
	private String idscene;
	/**
	 * Read from the dmx row with dmx_id 1; 0 shows channel values raw, any other value shows them
	 * as value * 100 / 255 percent.
	 */
	private int isdmx;

	/**
	 * Channel values for columns zhi1 to zhi36: filled from the dimmer row in onCreate, then
	 * overwritten from list just before save inserts and sends them; they stay 0 when no row
	 * matches the scene id.
	 */
	private int zhi1;
	private int zhi2;
	private int zhi3;
	private int zhi4;
	private int zhi5;
	private int zhi6;
	private int zhi7;
	private int zhi8;
	private int zhi9;
	private int zhi10;

	private int zhi11;
	private int zhi12;
	private int zhi13;
	private int zhi14;
	private int zhi15;
	private int zhi16;
	private int zhi17;
	private int zhi18;
	private int zhi19;
	private int zhi20;

	private int zhi21;
	private int zhi22;
	private int zhi23;
	private int zhi24;
	private int zhi25;
	private int zhi26;
	private int zhi27;
	private int zhi28;
	private int zhi29;
	private int zhi30;

	private int zhi31;
	private int zhi32;
	private int zhi33;
	private int zhi34;
	private int zhi35;
	private int zhi36;

	private ListView morelist;
	/**
	 * One Scene per channel in column order; the adapter holds this same instance, so seekbar
	 * edits land here and are what save and sceneSendDimmer read.
	 */
	private List<Scene> list = new ArrayList<Scene>();
	/**
	 * Carries the loaded values from the zhiN fields into getData in index order.
	 */
	private int[] zhi = new int[36];

	/**
	 * Written by saveThread on its own thread and polled by the UI thread's wait loop, so volatile
	 * is what lets the poll see the write.
	 */
	private volatile Handler mChildHandler;
	/**
	 * Created on the UI thread inside the save click, so progress messages posted from saveThread
	 * are handled on the UI thread, where the dialog can be updated.
	 */
	private Handler mDialogHandler;
	private ProgressDialog pd;

	private Button back;
	private Button save;
	private Button top;
	private Button daohang1;
	private Button daohang2;
	private Button daohang3;
	private Button daohang4;
	private Button daohang5;
	private Button daohang6;
	private TextView string_name;// name
	private LinearLayout.LayoutParams sp_params;
	private int p_width;
	private int p_height;

	private float size;
	private Context context;

	/**
	 * Last progress value received; 100 cancels the dialog and 110 finishes the activity.
	 */
	private int count;

	/**
	 * Read once when the activity instance is built; in onCreate a non-null Home value takes
	 * precedence over this one, and a null result blocks saving and sending.
	 */
	private String sqlipinfo = LogicActivity.Logic_Bundle;
	private String homeipinfo = HomeActivity.Home_bundle;
	private String ipinfo;
	private String firstname;

	/**
	 * Bound to local port 6454 on first send and reused by both send paths until onPause closes
	 * it.
	 */
	private DatagramSocket udpSocket = null;
	private DatagramPacket udpSendPacket = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editsceneone);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		context = this;
		p_width = getWindowManager().getDefaultDisplay().getWidth();
		p_height = getWindowManager().getDefaultDisplay().getHeight();
		sp_params = new LinearLayout.LayoutParams(
				p_width, p_height);
		// Integer division truncates before the float conversion, so a 700 pixel wide screen gives
		// 23, not 23.3.
		size = p_width / 30;
		save = (Button) findViewById(R.id.edit_scene_item_save);
		save.setTextSize(size);
		back = (Button) findViewById(R.id.edit_scene_comeback);
		back.setTextSize(size);

		ipinfo = sqlipinfo;
		if (homeipinfo != null) {
			ipinfo = homeipinfo;
		}

		morelist = (ListView) findViewById(R.id.editscenelist);
		morelist.setDivider(null);
		morelist.setCacheColorHint(0);
		// The header takes list position 0, so channel N sits at list position N; the navigation
		// buttons rely on this.
		morelist.addHeaderView(LayoutInflater.from(this).inflate(
				R.layout.editscenetop, null));

		// Height is a seventh of the screen and width a 6.4th: a 720 by 1280 screen gives 112 by
		// 182. The adapter reuses this same params object for its row labels.
		sp_params.height = p_height / 7;
		sp_params.width = (int) (p_width / 6.4);
		string_name = (TextView) findViewById(R.id.string_name);
		string_name.setLayoutParams(sp_params);
		// Integer division again: a 720 pixel width gives 28.
		float numbersize = p_width / 25;
		string_name.setTextSize(numbersize);

		name = (EditText) findViewById(R.id.sceneeditname);

		// 获取传过来的场景id
		Bundle bundlezhi = getIntent().getExtras();
		// The scene id keys the dimmer query, the delete and insert on save, and gives the scene
		// number sent to the controller.
		idscene = bundlezhi.getString("sceneid");
		db = new DBHelper(context, "dmx");
		sd = db.getReadableDatabase();
		Cursor c2 = sd.query("dmx", new String[] { "isdmx" }, "dmx_id=?",
				new String[] { "1" }, null, null, null);
		// If several rows match, the last one read wins; with none, isdmx stays 0 and raw values
		// are shown.
		while (c2.moveToNext()) {
			isdmx = c2.getInt(c2.getColumnIndex("isdmx"));
		}
		c2.close();

		// 现在在表里查数据
		String sql = "select sceneid,scenename,zhi1,zhi2,zhi3,zhi4,zhi5,zhi6,zhi7,zhi8,zhi9,zhi10,zhi11,zhi12,zhi13,zhi14,zhi15,zhi16,zhi17,zhi18,zhi19,zhi20,zhi21,zhi22,zhi23,zhi24,zhi25,zhi26,zhi27,zhi28,zhi29,zhi30,zhi31,zhi32,zhi33,zhi34,zhi35,zhi36 from dimmer where sceneid=?";
		Cursor cursor = sd.rawQuery(sql, new String[] { idscene });
		// One row is expected; with none, firstname stays null and every channel stays 0.
		while (cursor.moveToNext()) {

			firstname = cursor.getString(cursor.getColumnIndex("scenename"));

			zhi1 = cursor.getInt(cursor.getColumnIndex("zhi1"));
			zhi2 = cursor.getInt(cursor.getColumnIndex("zhi2"));
			zhi3 = cursor.getInt(cursor.getColumnIndex("zhi3"));
			zhi4 = cursor.getInt(cursor.getColumnIndex("zhi4"));
			zhi5 = cursor.getInt(cursor.getColumnIndex("zhi5"));
			zhi6 = cursor.getInt(cursor.getColumnIndex("zhi6"));
			zhi7 = cursor.getInt(cursor.getColumnIndex("zhi7"));
			zhi8 = cursor.getInt(cursor.getColumnIndex("zhi8"));
			zhi9 = cursor.getInt(cursor.getColumnIndex("zhi9"));
			zhi10 = cursor.getInt(cursor.getColumnIndex("zhi10"));

			zhi11 = cursor.getInt(cursor.getColumnIndex("zhi11"));
			zhi12 = cursor.getInt(cursor.getColumnIndex("zhi12"));
			zhi13 = cursor.getInt(cursor.getColumnIndex("zhi13"));
			zhi14 = cursor.getInt(cursor.getColumnIndex("zhi14"));
			zhi15 = cursor.getInt(cursor.getColumnIndex("zhi15"));
			zhi16 = cursor.getInt(cursor.getColumnIndex("zhi16"));
			zhi17 = cursor.getInt(cursor.getColumnIndex("zhi17"));
			zhi18 = cursor.getInt(cursor.getColumnIndex("zhi18"));
			zhi19 = cursor.getInt(cursor.getColumnIndex("zhi19"));
			zhi20 = cursor.getInt(cursor.getColumnIndex("zhi20"));

			zhi21 = cursor.getInt(cursor.getColumnIndex("zhi21"));
			zhi22 = cursor.getInt(cursor.getColumnIndex("zhi22"));
			zhi23 = cursor.getInt(cursor.getColumnIndex("zhi23"));
			zhi24 = cursor.getInt(cursor.getColumnIndex("zhi24"));
			zhi25 = cursor.getInt(cursor.getColumnIndex("zhi25"));
			zhi26 = cursor.getInt(cursor.getColumnIndex("zhi26"));
			zhi27 = cursor.getInt(cursor.getColumnIndex("zhi27"));
			zhi28 = cursor.getInt(cursor.getColumnIndex("zhi28"));
			zhi29 = cursor.getInt(cursor.getColumnIndex("zhi29"));
			zhi30 = cursor.getInt(cursor.getColumnIndex("zhi30"));
			zhi31 = cursor.getInt(cursor.getColumnIndex("zhi31"));
			zhi32 = cursor.getInt(cursor.getColumnIndex("zhi32"));

			zhi33 = cursor.getInt(cursor.getColumnIndex("zhi33"));
			zhi34 = cursor.getInt(cursor.getColumnIndex("zhi34"));
			zhi35 = cursor.getInt(cursor.getColumnIndex("zhi35"));
			zhi36 = cursor.getInt(cursor.getColumnIndex("zhi36"));
		}

		cursor.close();

		name.setText(firstname);

		zhi[0] = zhi1;
		zhi[1] = zhi2;
		zhi[2] = zhi3;
		zhi[3] = zhi4;
		zhi[4] = zhi5;
		zhi[5] = zhi6;
		zhi[6] = zhi7;
		zhi[7] = zhi8;
		zhi[8] = zhi9;
		zhi[9] = zhi10;

		zhi[10] = zhi11;
		zhi[11] = zhi12;
		zhi[12] = zhi13;
		zhi[13] = zhi14;
		zhi[14] = zhi15;
		zhi[15] = zhi16;
		zhi[16] = zhi17;
		zhi[17] = zhi18;
		zhi[18] = zhi19;
		zhi[19] = zhi20;

		zhi[20] = zhi21;
		zhi[21] = zhi22;
		zhi[22] = zhi23;
		zhi[23] = zhi24;
		zhi[24] = zhi25;
		zhi[25] = zhi26;
		zhi[26] = zhi27;
		zhi[27] = zhi28;
		zhi[28] = zhi29;
		zhi[29] = zhi30;

		zhi[30] = zhi31;
		zhi[31] = zhi32;
		zhi[32] = zhi33;
		zhi[33] = zhi34;
		zhi[34] = zhi35;
		zhi[35] = zhi36;

		// getData appends to the existing list field and returns it, so list and the adapter share
		// one instance.
		list = getData();
		EditSceneAdapter adapter = new EditSceneAdapter(EditSceneOneActivity.this,
				list);
		morelist.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// 保存
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a controller address nothing is saved or sent; only a toast appears.
				if (ipinfo != null) {

					// Cleared first so the wait below blocks until the new thread installs its own
					// handler, rather than seeing one left from an earlier save.
					mChildHandler = null;
					saveThread savethread = new saveThread();
					savethread.start();
					System.out.println("start thread ");

					pd = new ProgressDialog(EditSceneOneActivity.this);
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 设置进度条风格
					pd.setMax(100);
					pd.setCancelable(true);
					pd.setProgress(0);
					pd.setIndeterminate(false);
					pd.show();

					// mChildHandler is only set once the new thread reaches its run method, so the
					// progress run waits for it here.
					while (mChildHandler == null)
						Thread.yield();
					// saveThread ignores the message content; its arrival alone starts the 11-step
					// progress run.
					if (mChildHandler != null) {
						System.out.println(" mChildHandler sendmsg to child ");

						Message childmsg = mChildHandler.obtainMessage(); // 获取信息
						childmsg.obj = "0";
						mChildHandler.sendMessage(childmsg); // 发送到别处信息
					}

					// Updates start after saveThread's first 100 ms sleep; each carries a boxed
					// Integer from 10 to 110, cast back below.
					mDialogHandler = new Handler() {
						public void handleMessage(Message msg) {
							count = (Integer) msg.obj;
							System.out.println(count + " =count ");
							pd.setProgress(count);
							if (count == 100) {
								pd.cancel();
							}
							// At 110, about 1.1 seconds after the click, the activity closes, one
							// step after the dialog was cancelled at 100.
							if (count == 110) {
								finish();
							}
						}
					};

					String namechangestring = name.getText().toString();
					// Saving replaces the row: the old one is deleted and a new one inserted with
					// the edited name and values.
					String strdelete = "delete from dimmer where sceneid=?";
					sd.execSQL(strdelete, new Object[] { idscene });

					// Copies each list entry back into its zhiN field by index, so item 0 becomes
					// zhi1 and item 35 becomes zhi36.
					for (int i = 0; i < 36; i++) {
						if (i == 0) {
							zhi1 = list.get(i).getZhi();
						}
						if (i == 1) {
							zhi2 = list.get(i).getZhi();
						}
						if (i == 2) {
							zhi3 = list.get(i).getZhi();
						}
						if (i == 3) {
							zhi4 = list.get(i).getZhi();
						}
						if (i == 4) {
							zhi5 = list.get(i).getZhi();
						}
						if (i == 5) {
							zhi6 = list.get(i).getZhi();
						}
						if (i == 6) {
							zhi7 = list.get(i).getZhi();
						}
						if (i == 7) {
							zhi8 = list.get(i).getZhi();
						}
						if (i == 8) {
							zhi9 = list.get(i).getZhi();
						}
						if (i == 9) {
							zhi10 = list.get(i).getZhi();
						}
						if (i == 10) {
							zhi11 = list.get(i).getZhi();
						}
						if (i == 11) {
							zhi12 = list.get(i).getZhi();
						}
						if (i == 12) {
							zhi13 = list.get(i).getZhi();
						}
						if (i == 13) {
							zhi14 = list.get(i).getZhi();
						}
						if (i == 14) {
							zhi15 = list.get(i).getZhi();
						}
						if (i == 15) {
							zhi16 = list.get(i).getZhi();
						}
						if (i == 16) {
							zhi17 = list.get(i).getZhi();
						}
						if (i == 17) {
							zhi18 = list.get(i).getZhi();
						}
						if (i == 18) {
							zhi19 = list.get(i).getZhi();
						}
						if (i == 19) {
							zhi20 = list.get(i).getZhi();
						}
						if (i == 20) {
							zhi21 = list.get(i).getZhi();
						}
						if (i == 21) {
							zhi22 = list.get(i).getZhi();
						}
						if (i == 22) {
							zhi23 = list.get(i).getZhi();
						}
						if (i == 23) {
							zhi24 = list.get(i).getZhi();
						}
						if (i == 24) {
							zhi25 = list.get(i).getZhi();
						}
						if (i == 25) {
							zhi26 = list.get(i).getZhi();
						}
						if (i == 26) {
							zhi27 = list.get(i).getZhi();
						}
						if (i == 27) {
							zhi28 = list.get(i).getZhi();
						}
						if (i == 28) {
							zhi29 = list.get(i).getZhi();
						}
						if (i == 29) {
							zhi30 = list.get(i).getZhi();
						}
						if (i == 30) {
							zhi31 = list.get(i).getZhi();
						}
						if (i == 31) {
							zhi32 = list.get(i).getZhi();
						}
						if (i == 32) {
							zhi33 = list.get(i).getZhi();
						}
						if (i == 33) {
							zhi34 = list.get(i).getZhi();
						}
						if (i == 34) {
							zhi35 = list.get(i).getZhi();
						}
						if (i == 35) {
							zhi36 = list.get(i).getZhi();
						}
					}

					// Argument order must match the column list: scene id, name, then channels 1
					// to 36.
					sd.execSQL(
							"insert into dimmer(sceneid,scenename,zhi1,zhi2,zhi3,zhi4,zhi5,zhi6,zhi7,zhi8,zhi9,zhi10,zhi11,zhi12,zhi13,zhi14,zhi15,zhi16,zhi17,zhi18,zhi19,zhi20,zhi21,zhi22,zhi23,zhi24,zhi25,zhi26,zhi27,zhi28,zhi29,zhi30,zhi31,zhi32,zhi33,zhi34,zhi35,zhi36) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { idscene, namechangestring, zhi1,
									zhi2, zhi3, zhi4, zhi5, zhi6, zhi7, zhi8,
									zhi9, zhi10, zhi11, zhi12, zhi13, zhi14,
									zhi15, zhi16, zhi17, zhi18, zhi19, zhi20,
									zhi21, zhi22, zhi23, zhi24, zhi25, zhi26,
									zhi27, zhi28, zhi29, zhi30, zhi31, zhi32,
									zhi33, zhi34, zhi35, zhi36 });

					// 发送信息给逻辑控制器...

					int scenenum = Integer.valueOf(idscene) - 2;

					System.out.println(scenenum);

					// The text command is 6esc, the scene number (scene id minus 2, so id 5 gives
					// 3), the 36 values separated by spaces, then a space and CRLF.
					String str = "6esc " + scenenum + " " + zhi1 + " " + zhi2
							+ " " + zhi3 + " " + zhi4 + " " + zhi5 + " " + zhi6
							+ " " + zhi7 + " " + zhi8 + " " + zhi9 + " " + zhi10
							+ " " + zhi11 + " " + zhi12 + " " + zhi13 + " "
							+ zhi14 + " " + zhi15 + " " + zhi16 + " " + zhi17
							+ " " + zhi18 + " " + zhi19 + " " + zhi20 + " "
							+ zhi21 + " " + zhi22 + " " + zhi23 + " " + zhi24
							+ " " + zhi25 + " " + zhi26 + " " + zhi27 + " "
							+ zhi28 + " " + zhi29 + " " + zhi30 + " " + zhi31
							+ " " + zhi32 + " " + zhi33 + " " + zhi34 + " "
							+ zhi35 + " " + zhi36 + " \r\n";
					System.out.println(str);
					// Every character is an ASCII digit, letter or space, so the default charset
					// gives one byte per character.
					byte[] buf = str.getBytes();
					try {
						if (udpSocket == null) {
							// Local port 6454 is bound as well as targeted; the socket persists
							// across saves and drags until onPause.
							udpSocket = new DatagramSocket(6454);
						}
						
						
						if (ipinfo != null) {
							InetAddress inetAddress = null;
							try {
								inetAddress = InetAddress.getByName(ipinfo);
							} catch (UnknownHostException e) {
								e.printStackTrace();
								// An unresolvable address abandons only the send; the database row
								// is already replaced and the progress run continues.
								return;
							}
							udpSendPacket = new DatagramPacket(buf, buf.length,
									inetAddress, 6454);
						}

						// Each packet is sent twice; if the first send throws, the IOException
						// handler skips the second.
						for (int i = 0; i < 2; i++) {
							udpSocket.send(udpSendPacket);
						}

					} catch (SocketException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(EditSceneOneActivity.this.getApplicationContext(),
							"not connection", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 导航按钮：跳到列表中对应的位置
		top = (Button) findViewById(R.id.scenetopdaohang);
		top.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Position 0 is the header view.
				morelist.setSelection(0);
			}
		});

		daohang1 = (Button) findViewById(R.id.scenedaohang1);
		daohang1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Position 1 is channel 1; the later buttons step six channels at a time, to
				// channels 7, 13, 19, 25 and 31.
				morelist.setSelection(1);
			}
		});

		daohang2 = (Button) findViewById(R.id.scenedaohang2);
		daohang2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				morelist.setSelection(7);
			}
		});

		daohang3 = (Button) findViewById(R.id.scenedaohang3);
		daohang3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				morelist.setSelection(13);
			}
		});

		daohang4 = (Button) findViewById(R.id.scenedaohang4);
		daohang4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				morelist.setSelection(19);
			}
		});

		daohang5 = (Button) findViewById(R.id.scenedaohang5);
		daohang5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				morelist.setSelection(25);
			}
		});

		daohang6 = (Button) findViewById(R.id.scenedaohang6);
		daohang6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				morelist.setSelection(31);
			}
		});

		// The toast only reports the missing address; the screen still loads, but save and live
		// sends do nothing.
		if (ipinfo == null) {
			Toast.makeText(EditSceneOneActivity.this.getApplicationContext(),
					"fail connected", Toast.LENGTH_SHORT).show();
		}

	}// Scene的onCreate方法

	/**
	 * Runs its own Looper so mChildHandler handles messages on this thread; one message drives 11
	 * steps of 10 with 100 ms pauses, giving 10 to 110, then quits the loop and ends the thread.
	 */
	class saveThread extends Thread {

		public void run() {
			Looper.prepare();
			mChildHandler = new Handler() {
				public void handleMessage(Message msg) {
					int progress = 0;
					for (int i = 0; i < 11; i++) {
						progress += 10;
						try {
							// The sleep comes before each post, so the first update arrives about
							// 100 ms after the start message; an interruption stops the count
							// below 100, leaving the dialog open and the activity running.
							saveThread.sleep(100);// 设置延时
							handlermessage(progress);
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
					}
					// Quitting after the single message lets Looper.loop return, which ends run
					// and the thread.
					Looper.myLooper().quit();
				}
			};
			Looper.loop();
		}
	}

	/**
	 * Runs on saveThread; mDialogHandler delivers the boxed progress to the UI thread, where
	 * handleMessage casts it back to Integer.
	 */
	private void handlermessage(int progress) {
		Message todialog = mDialogHandler.obtainMessage(); // 获取信息
		todialog.obj = progress;
		mDialogHandler.sendMessage(todialog); // 发送到别处信息
		System.out.println("send msg to dialog");
	}

	protected void onRestart() {
		System.out.println("edit scene onrestart");
		super.onRestart();
	}

	protected void onDestroy() {
		System.out.println("edit scene ondestory");
		// Releases the helper and database opened in onCreate.
		db.closeAll(db, sd);
		super.onDestroy();
	}

	protected void onPause() {
		System.out.println("edit scene onpause");
		// Closing frees local port 6454; nulling makes the next send bind a new socket.
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		super.onPause();
	}

	protected void onResume() {
		System.out.println("edit scene onresume");
		super.onResume();
	}

	protected void onStart() {
		System.out.println("edit scene onstart");
		super.onStart();
	}

	protected void onStop() {
		System.out.println("edit scene onstop");
		super.onStop();
	}

	// 添加数据
	private List<Scene> getData() {

		// Appends rather than replaces, so it runs once, in onCreate, to give exactly 36 entries.
		for (int i = 0; i < zhi.length; i++) {
			Scene user = new Scene();
			user.setZhi(zhi[i]);
			list.add(user);
		}
		return list;
	}

	// seekbar拖动时发送一个场景的数据
	private void sceneSendDimmer(int zhi, int position) {
		// Sends a 41-byte packet: four header bytes, one byte per channel in list order, then a
		// trailing space byte.
		if (ipinfo != null) {

			byte[] buf = new byte[41];
			buf[0] = 0x34;// 4
			buf[1] = 0x73;// s
			buf[2] = 0x70;// p
			buf[3] = 0x70;// p

			for (int i = 0; i < 36; i++) {
				// The cast keeps the low eight bits, so a value of 200 goes out as 0xC8.
				buf[4 + i] = (byte) (list.get(i).getZhi());
			}

			// list keeps the pre-drag value until the touch ends, so the live progress overrides
			// that channel here; dragging channel 3 (position 2) to 128 sets buf[6].
			buf[4 + position] = (byte) zhi;
			buf[40] = 0x20;// 空

			try {
				if (udpSocket == null) {
					udpSocket = new DatagramSocket(6454);
				}
				

				if (ipinfo != null) {
					InetAddress inetAddress = null;
					try {

						inetAddress = InetAddress.getByName(ipinfo);

					} catch (UnknownHostException e) {
						e.printStackTrace();
						return;
					}
					udpSendPacket = new DatagramPacket(buf, buf.length,
							inetAddress, 6454);
				}

				// Sent twice, as in save; an IOException on the first skips the second.
				for (int i = 0; i < 2; i++) {
					udpSocket.send(udpSendPacket);
				}

			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Binds each channel row to a number label, a value label and a seekbar; releasing a seekbar
	 * writes into the shared list.
	 */
	public class EditSceneAdapter extends BaseAdapter {
		public List<Scene> list;
		private LayoutInflater layout;
		private Context context;
		/**
		 * Last progress seen from any row's seekbar; onStopTrackingTouch stores it into the row
		 * being released.
		 */
		private int values;
		public SeekBar seekbar;

		public EditSceneAdapter(Context context, List<Scene> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			layout = LayoutInflater.from(context);

			// Recycled rows are reused, with every view and listener rebound below.
			if (convertView == null) {
				convertView = layout.inflate(R.layout.editsceneitem, null);
			}

			TextView number = (TextView) convertView
					.findViewById(R.id.edit_scene_item_number);
			sp_params.height = p_height / 7;
			sp_params.width = (int) (p_width / 6.4);
			number.setLayoutParams(sp_params);
			float numbersize = p_width / 25;
			number.setTextSize(numbersize);
			// Shows 1 to 36 for positions 0 to 35.
			number.setText(String.valueOf(position + 1));

			final TextView text = (TextView) convertView
					.findViewById(R.id.edit_scene_item_value);
			text.setLayoutParams(sp_params);
			numbersize = p_width / 40;
			text.setTextSize(numbersize);

			seekbar = (SeekBar) convertView
					.findViewById(R.id.edit_scene_item_seekbar);
			seekbar.setFocusable(true);
			if (isdmx == 0) {
				text.setText(list.get(position).getZhi() + "");
			} else {
				// Integer percent truncates: 128 gives 12800 / 255 = 50, and 255 gives 100.
				text.setText((list.get(position).getZhi() * 100 / 255) + "%");
			}

			seekbar.setProgress(list.get(position).getZhi());
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					// Without an address the bar snaps back to the stored value; that setProgress
					// reruns onProgressChanged with fromUser false, restoring the label without
					// sending.
					if (ipinfo == null) {
						seekBar.setProgress(list.get(position).getZhi());
					} else {
						// Stored only when the touch ends, so save reads the released value.
						list.get(position).setZhi(values);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					values = seekBar.getProgress();

					// Raw mode appends a space here, unlike the initial label set above.
					if (isdmx == 0) {
						text.setText(values + " ");
					} else {
						text.setText(values * 100 / 255 + "%");
					}

					// Only user drags send; progress set by code, as in the snap-back above, does
					// not.
					if (fromUser) {
						sceneSendDimmer(progress, position);
					}
				}

			});
			return convertView;
		}

	}
}
