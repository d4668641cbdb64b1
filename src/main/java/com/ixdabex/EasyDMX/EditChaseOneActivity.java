/*
 * Edits one chase, a list of up to 50 scenes held in memory as rows of sceneValues, and previews
 * and uploads it over UDP port 6454 to the address in ipinfo. onCreate reads the chase name, the
 * isdmx display flag and every scene row from the "dmx" SQLite database, then shows the current
 * scene's 36 channel values in a ListView through EditChaseAdapter, with hold and fade on two
 * seekbars. Each click goes through onClick: it first copies the shown list back into the current
 * row, then moves, inserts, appends or deletes a scene, sends the new scene's channels, and
 * rebuilds the list. Save rewrites the chase and dimmer rows on a worker thread and sends the
 * whole chase as one text frame. Meanwhile saveThread drives a progress dialog through
 * mChildHandler and mDialogHandler and finally closes the activity.
 */
package com.ixdabex.EasyDMX;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class EditChaseOneActivity extends Activity implements OnClickListener {

	private int p_width;
	private int p_height;
	private ListView morelist;
	private EditChaseAdapter adapter;
	private Context context;
	public SeekBar holdtime;
	public SeekBar fadetime;
	private Button daohang1;
	private Button daohang2;
	private Button daohang3;
	private Button daohang4;
	private Button daohang5;
	private Button daohang6;
	private Button top;
	private Button save;
	private Button back;
	private ImageButton before;
	private ImageButton after;
	private ImageButton delete;
	private ImageButton bottom;
	private ImageButton middle;
	private EditText name;
	private TextView hold;
	private TextView fade;
	private TextView qian;
	private TextView hou;
	private LinearLayout.LayoutParams sp_params;

	private DBHelper db, helper;
	private SQLiteDatabase sd, dd;
	/**
	 * The 36 Scene items the adapter shows for the current scene, in channel order. getData
	 * appends to this list, so every rebuild clears it first.
	 */
	private List<Scene> list = new ArrayList<Scene>();
	/**
	 * first and current hold the 1-based number of the shown scene, and last and all hold the
	 * scene count; 0 means the chase is empty. onClick copies current and all into first and last,
	 * works on the copies, and writes them back at its end. The seekbar listeners read first and
	 * the adapter reads all between clicks.
	 */
	private int first = 1;
	private int current = 1;
	private int last;
	private int all;
	private int count;

	private int idchaseint;
	private String idchasestring;

	private String firstname;
	private int isdmx;
	/**
	 * 50 scenes by 38 columns: column 0 is hold time, column 1 is fade time, and columns 2 to 37
	 * hold zhi1 to zhi36. Row i is scene i+1.
	 */
	private int[][] sceneValues ;
	/**
	 * Per-scene character codes built from sceneValues only while saving, to form the text frame
	 * sent to the device.
	 */
	private int[][] sceneBytes ;

	private float size;
	/**
	 * Scratch fields shared by the load loop, the save thread and the frame builder. They are
	 * overwritten on every use, so they carry no state between calls.
	 */
	private String allstr;
	private String sub1;
	private String sub2;
	private int time1;
	private int time2;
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
	/**
	 * These addresses come from static fields of two other activities when this object is created.
	 * homeipinfo wins when it is non-null. A null ipinfo turns save into a toast, skips every
	 * send, and makes channel seekbars snap back on release.
	 */
	private String sqlipinfo = LogicActivity.Logic_Bundle;
	private String homeipinfo = HomeActivity.Home_bundle;
	private String ipinfo;
	/**
	 * Bound to local port 6454. It is opened in onCreate or lazily before a send, and closed and
	 * nulled in onPause.
	 */
	private DatagramSocket udpSocket = null;
	private DatagramPacket udpSendPacket = null;
	private DatagramPacket udpSendPacket2 = null;
	private ProgressDialog pd;

	/**
	 * Volatile because saveThread assigns it and the UI thread spins on it until it is non-null.
	 */
	private volatile Handler mChildHandler;
	/**
	 * Created on the UI thread by the save click. handlermessage posts progress values to it from
	 * saveThread.
	 */
	private Handler mDialogHandler;

	public EditChaseOneActivity() {
		// These sizes fix the limits of 50 scenes and 38 values per scene that every index below
		// relies on.
		sceneValues = new int[50][38];
		sceneBytes = new int[50][38];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editchaseone);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		p_width = getWindowManager().getDefaultDisplay().getWidth();
		p_height = getWindowManager().getDefaultDisplay().getHeight();
		sp_params = new LinearLayout.LayoutParams(p_width, p_height);
		sp_params.height = (int) (p_height / 8.5);
		sp_params.width = (int) (((p_width) * 9.5) / 22);

		context = this;
		ipinfo = sqlipinfo;
		if (homeipinfo != null) {
			ipinfo = homeipinfo;
		}

		// The integer division happens before the widening to float. For example, a
		// 1080-pixel-wide screen gives a size of 36.
		size = p_width / 30;
		back = (Button) findViewById(R.id.edit_chase_comeback);
		back.setTextSize(size);
		save = (Button) findViewById(R.id.edit_chase_item_save);
		save.setOnClickListener(this);
		save.setTextSize(size);

		morelist = (ListView) findViewById(R.id.editchaselistview);

		qian = (TextView) findViewById(R.id.qian);
		qian.setTextSize(size);
		hou = (TextView) findViewById(R.id.hou);
		hou.setTextSize(size);

		before = (ImageButton) findViewById(R.id.before);
		before.setOnClickListener(this);
		after = (ImageButton) findViewById(R.id.after);
		after.setOnClickListener(this);
		middle = (ImageButton) findViewById(R.id.middle);
		middle.setOnClickListener(this);
		bottom = (ImageButton) findViewById(R.id.bottom);
		bottom.setOnClickListener(this);
		delete = (ImageButton) findViewById(R.id.delete);
		delete.setOnClickListener(this);

		// Precondition: the intent carries "chase_id" as a decimal string. Integer.valueOf throws
		// on anything else.
		idchasestring = getIntent().getExtras().getString("chase_id");
		idchaseint = Integer.valueOf(idchasestring);
		db = new DBHelper(this, "dmx");
		sd = db.getWritableDatabase();

		String ID[] = { idchasestring };
		Cursor chaseCursor = sd.query("chase", new String[] { "chasename" },
				"chase_id=?", ID, null, null, null);
		// If several rows match, the last one wins. firstname stays null when the chase has no
		// row.
		while (chaseCursor.moveToNext()) {
			firstname = chaseCursor.getString(chaseCursor
					.getColumnIndex("chasename"));
		}
		chaseCursor.close();

		// Only row 1 of the dmx table is read. An isdmx of 0 makes the adapter show raw 0 to 255
		// values; any other value makes it show percentages.
		Cursor dmxCursor = sd.query("dmx", new String[] { "isdmx" },
				"dmx_id=?", new String[] { "1" }, null, null, null);
		while (dmxCursor.moveToNext()) {
			isdmx = dmxCursor.getInt(dmxCursor.getColumnIndex("isdmx"));

		}
		dmxCursor.close();

		String sql = "select sceneid from dimmer" + " where chase_id="
				+ idchasestring;
		Cursor sceneCursor = sd.rawQuery(sql, null);
		// all becomes the number of dimmer rows for this chase. The moveToNext guard leaves it at
		// 0 when there are none.
		if (sceneCursor.moveToNext()) {
			all = sceneCursor.getCount();

		}
		sceneCursor.close();

		System.out.println(all + "  select all ");
		// A non-empty chase opens on scene 1. An empty one shows 0 of 0.
		if (all > 0) {
			qian.setText(String.valueOf(current));
		} else {
			current = 0;
			qian.setText(String.valueOf(current));
		}
		hou.setText(String.valueOf(all));

		if (all > 0) {
			// Scenes are looked up by scenename "1" to all, the numbering that save writes, and
			// each row lands in sceneValues[i-1]. A missing number leaves its row at zero. The
			// array has 50 rows, so this relies on at most 50 stored scenes.
			for (int i = 1; i <= all; i++)
			{
				String scenename = String.valueOf(i);
				String sql1 = "select scenename,chase_id,holdtime,fadetime,zhi1,zhi2,zhi3,zhi4,zhi5,zhi6,zhi7,zhi8,zhi9,zhi10,zhi11,zhi12,zhi13,zhi14,zhi15,zhi16,zhi17,zhi18,zhi19,zhi20,zhi21,zhi22,zhi23,zhi24,zhi25,zhi26,zhi27,zhi28,zhi29,zhi30,zhi31,zhi32,zhi33,zhi34,zhi35,zhi36 from dimmer where scenename="
						+ scenename + " and chase_id=" + idchasestring;

				Cursor cursor = sd.rawQuery(sql1, null);
				while (cursor.moveToNext()) {

					time1 = cursor.getInt(cursor
							.getColumnIndex("holdtime"));
					time2 = cursor.getInt(cursor
							.getColumnIndex("fadetime"));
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

					sceneValues[i - 1][0] = time1;
					sceneValues[i - 1][1] = time2;
					sceneValues[i - 1][2] = zhi1;
					sceneValues[i - 1][3] = zhi2;
					sceneValues[i - 1][4] = zhi3;
					sceneValues[i - 1][5] = zhi4;
					sceneValues[i - 1][6] = zhi5;
					sceneValues[i - 1][7] = zhi6;
					sceneValues[i - 1][8] = zhi7;
					sceneValues[i - 1][9] = zhi8;
					sceneValues[i - 1][10] = zhi9;
					sceneValues[i - 1][11] = zhi10;
					sceneValues[i - 1][12] = zhi11;
					sceneValues[i - 1][13] = zhi12;
					sceneValues[i - 1][14] = zhi13;
					sceneValues[i - 1][15] = zhi14;
					sceneValues[i - 1][16] = zhi15;
					sceneValues[i - 1][17] = zhi16;
					sceneValues[i - 1][18] = zhi17;
					sceneValues[i - 1][19] = zhi18;
					sceneValues[i - 1][20] = zhi19;
					sceneValues[i - 1][21] = zhi20;
					sceneValues[i - 1][22] = zhi21;
					sceneValues[i - 1][23] = zhi22;
					sceneValues[i - 1][24] = zhi23;
					sceneValues[i - 1][25] = zhi24;
					sceneValues[i - 1][26] = zhi25;
					sceneValues[i - 1][27] = zhi26;
					sceneValues[i - 1][28] = zhi27;
					sceneValues[i - 1][29] = zhi28;
					sceneValues[i - 1][30] = zhi29;
					sceneValues[i - 1][31] = zhi30;
					sceneValues[i - 1][32] = zhi31;
					sceneValues[i - 1][33] = zhi32;
					sceneValues[i - 1][34] = zhi33;
					sceneValues[i - 1][35] = zhi34;
					sceneValues[i - 1][36] = zhi35;
					sceneValues[i - 1][37] = zhi36;

				}

				cursor.close();

			}
			// list is still empty here, so it ends up holding exactly the 36 channels of scene 1.
			list = getData(current);

		} else {
			// An empty chase still shows 36 channel rows, all at zero.
			for (int i = 0; i < 36; i++) {
				Scene user = new Scene();
				user.setZhi(0);
				list.add(user);
			}

		}

		morelist.setDivider(null);
		morelist.setCacheColorHint(0);

		// The header takes list position 0, so channel n sits at position n. The navigation
		// buttons below therefore jump to channels 1, 7, 13, 19, 25 and 31.
		morelist.addHeaderView(LayoutInflater.from(this).inflate(
				R.layout.editchasetop, null));

		// The header labels are sized from the screen. For 1080 by 1920 pixels this gives a height
		// of 274 and a width of 168 (1080 / 6.4 = 168.75, truncated).
		sp_params.height = p_height / 7;
		sp_params.width = (int) (p_width / 6.4);
		TextView string_name = (TextView) findViewById(R.id.chase_string_name);
		string_name.setLayoutParams(sp_params);
		size = p_width / 25;
		string_name.setTextSize(size);

		TextView string_hold = (TextView) findViewById(R.id.string_holdtime);
		string_hold.setTextSize(size);
		TextView string_fade = (TextView) findViewById(R.id.string_fadetime);
		string_fade.setTextSize(size);

		name = (EditText) findViewById(R.id.edit_chase_name);
		name.setText(firstname);
		holdtime = (SeekBar) findViewById(R.id.holdtimeseekbar);
		fadetime = (SeekBar) findViewById(R.id.fadetimeseekbar);
		size = p_width / 40;

		hold = (TextView) findViewById(R.id.holdtime);
		hold.setTextSize(size);
		hold.setLayoutParams(sp_params);
		fade = (TextView) findViewById(R.id.fadetime);
		fade.setTextSize(size);
		fade.setLayoutParams(sp_params);
		// With no scenes, time1 and time2 are still their default 0, and both time seekbars stay
		// disabled until a scene exists.
		if (all > 0) {
			time1 = sceneValues[0][0];
			time2 = sceneValues[0][1];
		} else {
			holdtime.setEnabled(false);
			fadetime.setEnabled(false);
		}

		hold.setText(time1 + "s");
		holdtime.setProgress(time1);
		fade.setText(time2 + "s");
		fadetime.setProgress(time2);

		// The label follows the thumb live, but the value is stored into scene first's row only on
		// release. Nothing is stored while first is 0.
		holdtime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (first > 0) {
					sceneValues[first - 1][0] = seekBar.getProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				hold.setText(progress + "s");
			}
		});

		fadetime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (first > 0) {
					sceneValues[first - 1][1] = seekBar.getProgress();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				fade.setText(progress + "s");

			}
		});

		// The adapter keeps a reference to this same list, so the seekbar edits it makes are seen
		// by onClick's write-back.
		adapter = new EditChaseAdapter(context, list);
		morelist.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		if (all == 0) {
			morelist.setFocusableInTouchMode(false);
		}
		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		top = (Button) findViewById(R.id.ctopdaohang);
		top.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				morelist.setSelection(0);
			}
		});
		daohang1 = (Button) findViewById(R.id.chasedaohang1);
		daohang1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				morelist.setSelection(1);
			}
		});
		daohang2 = (Button) findViewById(R.id.chasedaohang2);
		daohang2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				morelist.setSelection(7);
			}
		});
		daohang3 = (Button) findViewById(R.id.chasedaohang3);
		daohang3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				morelist.setSelection(13);
			}
		});
		daohang4 = (Button) findViewById(R.id.chasedaohang4);
		daohang4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				morelist.setSelection(19);
			}
		});
		daohang5 = (Button) findViewById(R.id.chasedaohang5);
		daohang5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				morelist.setSelection(25);
			}
		});
		daohang6 = (Button) findViewById(R.id.chasedaohang6);
		daohang6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				morelist.setSelection(31);
			}
		});

		// Long-press clears every scene in memory only; the database keeps its rows until the next
		// save. Because current and all become 0, the next onClick also sees an empty chase.
		delete.setOnLongClickListener(new Button.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				CustomDialog.Builder builder = new CustomDialog.Builder(
						EditChaseOneActivity.this);
				builder.setMessage("Delete this chase all data ?");

				builder.setTitle("Warning");

				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								all = 0;
								current = 0;
								for (int i = 0; i < 50; i++) {
									for (int j = 0; j < 38; j++) {
										sceneValues[i][j] = 0;
										sceneBytes[i][j] = 0;
									}

								}
								qian.setText("0");
								hou.setText("0");
								holdtime.setProgress(0);
								fadetime.setProgress(0);
								list.clear();
								for (int i = 0; i < 36; i++) {
									Scene user = new Scene();
									user.setZhi(0);
									list.add(user);
								}

								adapter = new EditChaseAdapter(context, list);
								morelist.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								dialog.cancel();

							}
						});
				builder.setNegativeButton("Cancle",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.create().show();
				return true;
			}
		});
		// A bind failure is only printed. Each send path tries to create the socket again when it
		// is still null.
		if (ipinfo != null) {
			if (udpSocket == null) {
				try {
					udpSocket = new DatagramSocket(6454);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), "fail connected",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on saveThread. The progress value travels as a boxed Integer in msg.obj, which the
	 * dialog handler unboxes. It relies on mDialogHandler having been assigned by the save click
	 * before the first call, which happens 350 ms after the count starts.
	 */
	private void handlermessage(int progress) {
		Message todialog = mDialogHandler.obtainMessage();

		todialog.obj = progress;

		mDialogHandler.sendMessage(todialog);
		System.out.println("send msg to dialog");
	}

	/**
	 * Appends columns 2 to 37 of scene current (1-based, 1 to 50) as 36 Scene items, then returns
	 * the shared list itself rather than a new one.
	 */
	private List<Scene> getData(int current) {
		for (int i = 2; i < 38; i++) {
			Scene user = new Scene();
			user.setZhi(sceneValues[current - 1][i]);
			list.add(user);

		}
		return list;
	}

	@Override
	public void onClick(View v) {
		
		// Work copies: every branch below changes first and last, and the block after the switch
		// publishes them as current and all.
		first = current;
		last = all;
		System.out.println(" click list1 ");

		// Channel edits live only in list until this point. Copying them into the shown scene's
		// row before any move keeps them from being lost when the list is rebuilt.
		if (first != 0) {
			for (int i = 0; i < 36; i++) {
				sceneValues[first - 1][i + 2] = list.get(i).getZhi();
			}

		}

		switch (v.getId()) {
		case R.id.edit_chase_item_save:
			if (ipinfo == null) {
				Toast.makeText(getApplicationContext(), "not connection",
						Toast.LENGTH_SHORT).show();

			} else {
				System.out.println("save click");

				// mChildHandler is created inside this thread after Looper.prepare, so it is null
				// until the thread has run that far; the start message waits for it.
				mChildHandler = null;
				saveThread savethread = new saveThread();
				savethread.start();
				System.out.println("start thread ");

				// Max 100 matches the count from saveThread. The 110 it sends last lies outside
				// the bar and is used only as the signal to finish.
				pd = new ProgressDialog(EditChaseOneActivity.this);
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 设置进度条风格，有二种：ProgressDialg.STYLE_HORIZONTAL，ProgressDialog.STYLE_SPINNER
				pd.setMax(100);
				pd.setCancelable(true);

				pd.setProgress(0);
				pd.setIndeterminate(false);
				pd.show();
				// Spins until saveThread has reached the line that assigns its handler.
				while (mChildHandler == null)
					Thread.yield();
				if (mChildHandler != null) {

					System.out.println(" mChildHandler sendmsg to child ");
					// The handler never reads the "0" payload; any message starts the count.
					Message childmsg = mChildHandler.obtainMessage();
					childmsg.obj = "0";
					mChildHandler.sendMessage(childmsg);
				}
				// count 100 closes the dialog and count 110 ends the activity. With 11 steps of
				// 350 ms, the activity finishes about 3.85 s after the click; that timing comes
				// from the count, not from the database thread below.
				mDialogHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						 count = (Integer) msg.obj;
						System.out.println(count + " =count ");
						pd.setProgress(count);
						if (count == 100) {
							pd.cancel();
						}
						if (count == 110) {
							finish();
						}

					}

				};

				// The database rewrite and the frame send run on this separate thread, away from
				// the UI thread.
				new Thread() {
					@Override
					public void run() {
						try {

							
							// The chase is replaced wholesale: its dimmer rows and chase row are
							// deleted, then the chase row is inserted again with the name
							// currently typed.
							helper = new DBHelper(context, "dmx");
							dd = helper.getWritableDatabase();
							String deletedimmer = "delete from dimmer where chase_id="
									+ idchaseint;
							dd.execSQL(deletedimmer);

							String delete = "delete from chase where chase_id="
									+ idchaseint;
							dd.execSQL(delete);

							System.out.println("db delete succes");
							String namechange = name.getText().toString();
							dd.execSQL(
									"insert into chase(chase_id,chasename)values(?,?)",
									new Object[] { idchaseint, namechange });

							// An empty chase is still sent as a one-scene frame of 38 values, each
							// encoded as 1. With the +1 offset used below, that is the code for
							// zero. For chase id 3 the header is "8edt 2 1".
							if (last == 0) {

								String start = "8edt ";
								String head = start + (idchaseint - 1) + " "
										+ 1;

								allstr = " ";
								for (int i = 0; i < 38; i++) {
									allstr = allstr + (char) (1);
								}

								allstr = head + allstr + " \r\n";
								System.out.println(allstr);
								byte[] buf = allstr.getBytes();
								try {
									if (udpSocket == null) {
										udpSocket = new DatagramSocket(6454);
									}
									if (ipinfo != null) {
										InetAddress local = null;
										try {
											local = InetAddress
													.getByName(ipinfo);
										} catch (UnknownHostException e) {
											e.printStackTrace();
										}
										udpSendPacket = new DatagramPacket(buf,
												buf.length, local, 6454);
									}
									// Each packet is sent twice.
									for (int ii = 0; ii < 2; ii++) {
										udpSocket.send(udpSendPacket);
									}
								} catch (SocketException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

							} else {
								
								// The header carries the chase id minus one and the scene count.
								// For example, id 1 with 4 scenes gives "8edt 0 4".
								String start = "8edt ";
								String head = start + (idchaseint - 1) + " "
										+ last;

								// One row is written per scene, named "1" to last in order. These
								// are the names onCreate looks up when it reloads the chase.
								for (int i = 0; i < last; i++)
								{
									time1 = sceneValues[i][0];
									time2 = sceneValues[i][1];
									zhi1 = sceneValues[i][2];
									zhi2 = sceneValues[i][3];
									zhi3 = sceneValues[i][4];
									zhi4 = sceneValues[i][5];
									zhi5 = sceneValues[i][6];
									zhi6 = sceneValues[i][7];
									zhi7 = sceneValues[i][8];
									zhi8 = sceneValues[i][9];
									zhi9 = sceneValues[i][10];
									zhi10 = sceneValues[i][11];
									zhi11 = sceneValues[i][12];
									zhi12 = sceneValues[i][13];
									zhi13 = sceneValues[i][14];
									zhi14 = sceneValues[i][15];
									zhi15 = sceneValues[i][16];
									zhi16 = sceneValues[i][17];
									zhi17 = sceneValues[i][18];
									zhi18 = sceneValues[i][19];
									zhi19 = sceneValues[i][20];
									zhi20 = sceneValues[i][21];
									zhi21 = sceneValues[i][22];
									zhi22 = sceneValues[i][23];
									zhi23 = sceneValues[i][24];
									zhi24 = sceneValues[i][25];
									zhi25 = sceneValues[i][26];
									zhi26 = sceneValues[i][27];
									zhi27 = sceneValues[i][28];
									zhi28 = sceneValues[i][29];
									zhi29 = sceneValues[i][30];
									zhi30 = sceneValues[i][31];
									zhi31 = sceneValues[i][32];
									zhi32 = sceneValues[i][33];
									zhi33 = sceneValues[i][34];
									zhi34 = sceneValues[i][35];
									zhi35 = sceneValues[i][36];
									zhi36 = sceneValues[i][37];

									String scenename = String.valueOf(i + 1);

									dd.execSQL(
											"insert into dimmer(chase_id,scenename,holdtime,fadetime,zhi1,zhi2,zhi3,zhi4,zhi5,zhi6,zhi7,zhi8,zhi9,zhi10,zhi11,zhi12,zhi13,zhi14,zhi15,zhi16,zhi17,zhi18,zhi19,zhi20,zhi21,zhi22,zhi23,zhi24,zhi25,zhi26,zhi27,zhi28,zhi29,zhi30,zhi31,zhi32,zhi33,zhi34,zhi35,zhi36) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
											new Object[] { idchaseint, scenename, time1, time2, zhi1,
													zhi2, zhi3, zhi4, zhi5, zhi6,
													zhi7, zhi8, zhi9, zhi10, zhi11,
													zhi12, zhi13, zhi14, zhi15,
													zhi16, zhi17, zhi18, zhi19,
													zhi20, zhi21, zhi22, zhi23,
													zhi24, zhi25, zhi26, zhi27,
													zhi28, zhi29, zhi30, zhi31,
													zhi32, zhi33, zhi34, zhi35,
													zhi36 });
								}

								// The database is closed here, before the frame is built; the
								// finally block calls closeAll again.
								helper.closeAll(helper, dd);
								// Encoding: hold and fade get +1, and a channel value v becomes
								// v*100/255 + 1, so 0 to 255 maps to 1 to 101. For example, v=128
								// gives 12800/255 = 50, plus 1, which is 51; a hold of 5 becomes
								// 6.
								for (int i = 0; i < last; i++) {
									for (int j = 0; j < 38; j++) {
										if (j == 0) {
											sceneBytes[i][j] = sceneValues[i][j] + 1;
										} else if (j == 1) {
											sceneBytes[i][j] = sceneValues[i][j] + 1;
										} else {

											sceneBytes[i][j] = sceneValues[i][j] * 100 / 255 + 1;
										}

									}

								}
								// keep line feed, carriage return and space out of the frame bytes
								for (int i = 0; i < last; i++) {
									// For example, channel values 23 to 25 encode to 10 and are
									// sent as 123.
									for (int j = 0; j < 38; j++) {
										if (sceneBytes[i][j] == 10) {
											sceneBytes[i][j] = 123;
										}
										if (sceneBytes[i][j] == 13) {
											sceneBytes[i][j] = 125;
										}
										if (sceneBytes[i][j] == 32) {
											sceneBytes[i][j] = 124;
										}

									}

								}
								// Each scene adds a space followed by its 38 characters to head.
								// The frame is head + 39 × last characters + " \r\n".
								allstr = " ";
								for (int i = 0; i < last; i++) {
									for (int j = 0; j < 38; j++) {
										allstr = allstr
												+ (char) (sceneBytes[i][j]);
									}
									head = head + allstr;
									allstr = " ";
								}

								// index stays 0, and every path through the innermost body ends in
								// break, so the body runs exactly once (last is at least 1 in this
								// branch).
								int index = 0;
								for (int ii = 0; ii < last; ii += index) {
									for (int jj = 0; jj < last; jj += index) {
										for (int ij = 0; ij < last; ij += index) {
											System.out.println("save finsh");

											allstr = head + " \r\n";
											System.out.println(allstr);

											System.out
													.println(last + "=最后的帧数");

											// Below 30 scenes the frame fits in one packet, which
											// is sent twice. For id 1 and 29 scenes it is 9 + 1131
											// + 3 = 1143 characters. At 30 or more it is at least
											// 1182, so the split at 1150 always has a tail.
											if (last < 30) {
												byte[] buf = allstr.getBytes();
												try {
													if (udpSocket == null) {
														udpSocket = new DatagramSocket(
																6454);
													}
													if (ipinfo != null) {
														InetAddress local = null;
														try {
															local = InetAddress
																	.getByName(ipinfo);
														} catch (UnknownHostException e) {
															e.printStackTrace();
														}
														udpSendPacket = new DatagramPacket(
																buf, buf.length,
																local, 6454);
													}
													for (int i = 0; i < 2; i++) {
														udpSocket
																.send(udpSendPacket);
													}
												} catch (SocketException e) {
													e.printStackTrace();
												} catch (IOException e) {
													e.printStackTrace();
												}
												break;
											}

											// longer data goes out in two packets
											sub1 = allstr.substring(0, 1150);
											sub2 = allstr.substring(1150);

											byte[] buf1 = sub1.getBytes();
											byte[] buf2 = sub2.getBytes();
											try {
												if (udpSocket == null) {
													udpSocket = new DatagramSocket(
															6454);
												}
												if (ipinfo != null) {
													InetAddress local = null;
													try {
														local = InetAddress
																.getByName(ipinfo);
													} catch (UnknownHostException e) {
														e.printStackTrace();
													}
													udpSendPacket = new DatagramPacket(
															buf1, buf1.length,
															local, 6454);
													udpSendPacket2 = new DatagramPacket(
															buf2, buf2.length,
															local, 6454);
												}
												udpSocket.send(udpSendPacket);
												udpSocket.send(udpSendPacket2);

											} catch (SocketException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}

											break;

										}

										break;
									}

									break;
								}

							}

						} catch (Exception e) {
							// Any database or send failure is only printed. The dialog count still
							// runs on and finishes the activity.
							e.printStackTrace();
						} finally {
							try {
								if (helper != null) {
									helper.closeAll(helper, dd);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

					}
				}.start();
			}
			break;

		case R.id.before:
			// Moves one scene back, wrapping from scene 1 to the last. With all=4 and first=1,
			// this gives 1+4-1 = 4. The new scene's channels are then sent.
			if (last == 0 && first == 0) {

			} else {
				if (first == 1) {
					first=first+all;
				}
				first=first-1;
				last = all;
				chaseSendDimmer(first);
			}
			
			break;
		case R.id.after:
			if (last == 0 && first == 0) {

			} else {
				// Moves one scene forward, wrapping from the last scene back to 1.
				if (first == all) {
					first = 0;
				}
				first=first+1;
				last = all;
				chaseSendDimmer(first);
			}
			

			break;
		case R.id.middle:

			// Inserts a blank scene at the shown position, which then shows it. On an empty chase
			// it creates scene 1. At 50 scenes last stays 50, and absmiddle then leaves the rows
			// untouched.
			if (first == 0) {
				first = 1;
				last = 1;
			} else {
				if (last == 50) {
					last = 50;
				} else {
					last++;
				}
			}
			absmiddle(first, last);

			break;
		case R.id.bottom:
			// Appends a blank scene after the last one and shows it. For example, last=3 gives
			// first=4 and last=4. Nothing happens at 50.
			if (last == 50) {

			} else {
				first = last+1;
				last++;
				abslast(last);
			}
			break;
		case R.id.delete:
			if (last > 0) {
				// Rows after scene first move up one and overwrite it. The old last row stays in
				// the array but falls outside the new count.
				for (int i = first; i < last; i++) {
					for (int j = 0; j < 38; j++) {
						sceneValues[i - 1][j] = sceneValues[i][j];
					}
				}
			}
			if (first == 0 && last == 0) {

			} else {

				// Deleting scene 1 of several keeps scene 1 shown, and deleting the only scene
				// empties the chase. Otherwise the previous scene is shown: first=3 with last=5
				// becomes 2 of 4.
				if (first == 1 && last != 1) {
					last--;
				} else if (last == 1 && last == 1) {
					first = 0;
					last = 0;
				} else {
					first--;
					last--;
				}
				chaseSendDimmer(first);
			}
			break;
		default:
			break;
		}
		// Publishes the work copies as the state the adapter and the next click read.
		current = first;
		all = last;
		

		qian.setText(String.valueOf(first));
		hou.setText(String.valueOf(last));
		// Clearing is required because getData appends.
		list.clear();
		if (current == 0) {
			// With no scene, the time seekbars are reset and locked, and the list shows 36 zeros.
			holdtime.setEnabled(false);
			fadetime.setEnabled(false);
			holdtime.setProgress(0);
			fadetime.setProgress(0);
			for (int i = 0; i < 36; i++) {
				Scene user = new Scene();
				user.setZhi(0);
				list.add(user);

			}
		} else {
			holdtime.setEnabled(true);
			fadetime.setEnabled(true);
			list = getData(current);
		}
		EditChaseAdapter adapter = new EditChaseAdapter(context, list);
		morelist.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// This reloads the header seekbars for the newly shown scene.
		if (current > 0) {
			headchange(current);
		}

	}

	/**
	 * setProgress also fires each bar's onProgressChanged, which rewrites the same labels.
	 * onStopTrackingTouch is not fired, so nothing is written back into sceneValues.
	 */
	private void headchange(int scene) {
		time1 = sceneValues[scene - 1][0];
		time2 = sceneValues[scene - 1][1];
		hold.setText(time1 + "s");
		holdtime.setProgress(time1);
		fade.setText(time2 + "s");
		fadetime.setProgress(time2);

	}

	/**
	 * Rows from first-1 onward move down one, then the channels of row first-1 are zeroed. Its
	 * hold and fade stay as they were, except for a first scene, which gets zero times. When the
	 * count did not grow (50 already), the rows are left as they are.
	 */
	private void absmiddle(int first, int last) {

		// A first scene starts with zero hold and fade.
		if (last == 1) {
			sceneValues[last - 1][0] = 0;
			sceneValues[last - 1][1] = 0;
		}

		if (last > all) {
			// For example, first=2 and last=4 (all=3) copy row 2 into row 3 and row 1 into row 2,
			// then zero the channels of row 1, which is the new scene 2.
			for (int i = last - 1; i >= first; i--) {
				for (int j = 0; j < 38; j++) {
					sceneValues[i][j] = sceneValues[i - 1][j];
				}
			}
			for (int j = 2; j < 38; j++) {
				sceneValues[first - 1][j] = 0;
			}
		} else {

		}
	}

	/**
	 * Precondition: last is between 1 and 50. The new scene copies the hold and fade of the scene
	 * before it, and its 36 channels start at zero.
	 */
	private void abslast(int last) {
		if (last > 1) {
			sceneValues[last - 1][0] = sceneValues[last - 2][0];
			sceneValues[last - 1][1] = sceneValues[last - 2][1];
		}
		if (last == 1) {
			sceneValues[last - 1][0] = 0;
			sceneValues[last - 1][1] = 0;
		}

		for (int j = 2; j < 38; j++) {
			sceneValues[last - 1][j] = 0;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper and the database opened in onCreate are released here. The save thread closes
		// its own helper.
		if (db != null) {
			db.closeAll(db, sd);
		}
		
		System.out.println("edit chase ondestory");
	}

	@Override
	protected void onRestart() {
		System.out.println("edit chase onrestart");
		super.onRestart();
	}

	@Override
	protected void onPause() {
		System.out.println("edit chase onpause");
		// Nulling the field lets the next send reopen the socket on port 6454 after the activity
		// resumes.
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		System.out.println("edit chase onresume");
		super.onResume();
	}

	@Override
	protected void onStart() {
		System.out.println("edit chase onstart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		System.out.println("edit chase onstop");
		super.onStop();
	}

	/**
	 * Shows one row per Scene: a 1-based number, the value as raw or percent according to isdmx,
	 * and a seekbar. Dragging a bar sends a live preview, and releasing it stores the value into
	 * the shared list.
	 */
	public class EditChaseAdapter extends BaseAdapter {// 内部类

		private Context context;
		private LayoutInflater layout;
		public List<Scene> list;
		/**
		 * Last progress of whichever row's seekbar moved. A drag touches one bar, so on release it
		 * holds that bar's value.
		 */
		private int values2;
		public SeekBar seekbar;

		public EditChaseAdapter(Context context, List<Scene> list) {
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
			if (convertView == null) {
				convertView = layout.inflate(R.layout.editchaseitem, null);

			}
			TextView number = (TextView) convertView
					.findViewById(R.id.edit_chase_item_number);

			// sp_params is shared with the activity and resized here for each row. On a
			// 1080-pixel-wide screen the width is 1080*2/12.8 = 168, the same as the header
			// labels.
			sp_params.height = p_height / 7;
			sp_params.width = (int) ((p_width) * 2 / 12.8);
			float numbersize = p_width / 25;
			number.setLayoutParams(sp_params);
			number.setTextSize(numbersize);
			number.setText(String.valueOf(position + 1));
			numbersize = p_width / 40;
			final TextView text = (TextView) convertView
					.findViewById(R.id.edit_chase_item_value);
			text.setTextSize(numbersize);
			if (isdmx == 0) {
				text.setText(list.get(position).getZhi() + "");
			} else {
				// Integer percent: 255 shows 100% and 128 shows 50%.
				text.setText(list.get(position).getZhi() * 100 / 255 + "%");
			}

			seekbar = (SeekBar) convertView
					.findViewById(R.id.edit_chase_item_seekbar);
			seekbar.setFocusable(true);
			seekbar.setProgress(list.get(position).getZhi());
			// Channels cannot be edited while the chase has no scenes.
			if (all == 0) {
				seekbar.setEnabled(false);
			} else {
				seekbar.setEnabled(true);
			}

			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Without an address the bar snaps back to the stored value. Otherwise the
					// value is stored and later copied into sceneValues by onClick.
					if (ipinfo == null) {
						seekBar.setProgress(list.get(position).getZhi());
					} else {
						list.get(position).setZhi(values2);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					values2 = seekBar.getProgress();
					if (isdmx == 0) {
						text.setText(values2 + " ");
					} else {
						text.setText(values2 * 100 / 255 + "%");
					}
					// Only drags by the user send. Progress set from code, as in setProgress
					// above, reports fromUser as false.
					if (fromUser) {

						chaseSendDimmer(progress, position);
					}

				}

			});

			return convertView;
		}

	}

	/**
	 * Sends the 36 stored channels of scene position as a 41-byte packet: 4 ASCII bytes, the
	 * channels from index 4 to 39, and a trailing space. The packet goes twice to port 6454, and
	 * nothing is sent when there is no address or no shown scene. Values 128 to 255 keep their bit
	 * pattern in the signed byte cast.
	 */
	private void chaseSendDimmer(int position) {
		if (ipinfo != null) {
			if (first != 0) {
				byte[] data = new byte[41];
				data[0] = '4';
				data[1] = 's';
				data[2] = 'p';
				data[3] = 'p';
				for (int i = 0; i < 36; i++) {
					data[i + 4] = (byte) sceneValues[position - 1][i + 2];

				}
				data[40] = ' ';

				try {
					if (udpSocket == null) {
						udpSocket = new DatagramSocket(6454);
					}
					if (ipinfo != null) {
						InetAddress local = null;
						try {
							local = InetAddress.getByName(ipinfo);
						} catch (UnknownHostException e) {
							e.printStackTrace();
							// A host that cannot be resolved ends the call without sending.
							return;
						}
						udpSendPacket = new DatagramPacket(data, data.length,
								local, 6454);
					}
					for (int ii = 0; ii < 2; ii++) {
						udpSocket.send(udpSendPacket);
					}
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the same packet from the shown list rather than sceneValues, because the dragged
	 * channel reaches the list only on release. That channel's byte is overwritten with zhi, at
	 * index position + 4, so channel 0 goes to byte 4.
	 */
	private void chaseSendDimmer(int zhi, int position) {
		if (ipinfo != null) {
			if (first != 0) {

				byte[] data = new byte[41];
				data[0] = '4';
				data[1] = 's';
				data[2] = 'p';
				data[3] = 'p';
				for (int i = 0; i < 36; i++) {
					data[i + 4] = (byte) list.get(i).getZhi();

				}

				data[position + 4] = (byte) zhi;
				data[40] = ' ';

				try {
					if (udpSocket == null) {
						udpSocket = new DatagramSocket(6454);
					}
					if (ipinfo != null) {
						InetAddress local = null;
						try {
							local = InetAddress.getByName(ipinfo);
						} catch (UnknownHostException e) {
							e.printStackTrace();
							return;
						}
						udpSendPacket = new DatagramPacket(data, data.length,
								local, 6454);
					}
					for (int ii = 0; ii < 2; ii++) {
						udpSocket.send(udpSendPacket);
					}
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Counts the save progress: one message starts 11 steps of 350 ms that post 10, 20 and so on
	 * up to 110 to the dialog. The looper then quits, which ends the thread.
	 */
	class saveThread extends Thread {
		@Override
		public void run() {

			// A looper lets this thread receive the message that starts the progress count; it
			// quits when the count is done.
			Looper.prepare();
			mChildHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					int progress = 0;
					for (int step = 0; step < 11; step++) {
						progress += 10;
						try {
							// An interrupted sleep breaks the loop, so the count stops short of
							// 110 and the activity is not finished.
							sleep(350);
							handlermessage(progress);

						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
					}
					Looper.myLooper().quit();
				}

			};

			Looper.loop();
		}
	}
}
