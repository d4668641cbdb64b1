/*
 * Shows a settings screen that loads two stored values, isdmx and time, from row dmx_id 1 of the
 * dmx table, displays them and writes every change straight back to that row. The baifenshu and
 * dmx buttons store isdmx as 1 or 0 and move the check marker, while the seek bar edits time.
 * Starting a drag picks the target address; releasing it saves the value and, when an address is
 * known, also sends it over UDP. The UDP socket is created on the first send and closed in
 * onPause. The remaining buttons open the home, about, help and check screens.
 */
package com.ixdabex.EasyDMX;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class MoreActivity extends Activity  {
	
	private TextView headName;
		//按钮
	private Button baifenshu;
	private Button dmx;
	private Button home;
		//选中标记图片
	private ImageView baifenshuimage;
	private ImageView dmximage;
		//帧间延时SeekBar
	public SeekBar timeseekbar;
	private TextView timetext;
	private static int morestart=0;
		//数据库使用变量
	private int isdmx;
	private int time;
	
	private ImageButton about;
	private ImageButton help;
	private ImageButton check;
	private ImageButton homeimagebutton;
	private Context context;
	
	private LinearLayout line1;
	private LinearLayout line2;
	private LinearLayout line3;
	private LinearLayout line4;
	private LinearLayout line5;
	private LinearLayout line6;
	private LinearLayout line7;
	private LinearLayout line8;
	private LinearLayout line9;
	private LinearLayout line10;
	private LinearLayout line11;
	private LinearLayout line12;
	private LinearLayout line13;
	private LinearLayout line14;
	private LinearLayout line15;
	private LinearLayout line16;
	
	/**
	 * Screen size in pixels, read in onCreate and used only to size the sixteen rows.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	/**
	 * Address candidates are copied from LogicActivity.Logic_Bundle and HomeActivity.Home_bundle
	 * when this activity is constructed, so later changes to those values are not seen here;
	 * onStartTrackingTouch chooses between them and puts the result in ipinfo.
	 */
	private String sqlipinfo = LogicActivity.Logic_Bundle;
	private String homeipinfo = HomeActivity.Home_bundle;
	private String ipinfo;
	
	/**
	 * The socket is reused across sends and bound to local port 6454; onPause closes and clears it
	 * so the next send binds the port again.
	 */
	private DatagramSocket udpSocket = null;
	private DatagramPacket udpSendPacket = null;

	/**
	 * Window features must be requested before content is set, which is why requestWindowFeature
	 * runs ahead of setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//取消标题
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				//强制为竖屏
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				super.onCreate(savedInstanceState);
				//加载画面布局
				setContentView(R.layout.more);
				//取消状态栏
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                WindowManager.LayoutParams.FLAG_FULLSCREEN);
				context=MoreActivity.this;
				screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
				screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
/**
 * 设置画面每个LinearLayout大小
 */					int Dpwidth = (int) (screenWidth/1.11);
					// Rows are sized from the screen. Every row is screenWidth/1.11 wide; most are
					// screenHeight/11 high, but line3, line7, line10 and line13 are
					// screenHeight/15.5 high. On 720x1280 that gives 648 wide and 116 or 82 high.
					int Dpheight = screenHeight/11;
					LinearLayout.LayoutParams paramsline = new LinearLayout.LayoutParams(Dpwidth,Dpheight);
					
					int Dpheightback = (int) (screenHeight/15.5);
					LinearLayout.LayoutParams paramslineBack = new LinearLayout.LayoutParams(Dpwidth,Dpheightback);
					
					line1 = (LinearLayout) findViewById(R.id.le1);
					line2 = (LinearLayout) findViewById(R.id.le2);
					line3 = (LinearLayout) findViewById(R.id.le3);
					line4 = (LinearLayout) findViewById(R.id.le4);
					line5 = (LinearLayout) findViewById(R.id.le5);
					line6 = (LinearLayout) findViewById(R.id.le6);
					line7 = (LinearLayout) findViewById(R.id.le7);
					line8 = (LinearLayout) findViewById(R.id.le8);
					line9 = (LinearLayout) findViewById(R.id.le9);
					line10 = (LinearLayout) findViewById(R.id.le10);
					line11= (LinearLayout) findViewById(R.id.le11);
					line12 = (LinearLayout) findViewById(R.id.le12);
					line13 = (LinearLayout) findViewById(R.id.le13);
					line14 = (LinearLayout) findViewById(R.id.le14);
					line15 = (LinearLayout) findViewById(R.id.le15);
					line16 = (LinearLayout) findViewById(R.id.le16);
					line1.setLayoutParams(paramsline);
					line2.setLayoutParams(paramsline);
					line3.setLayoutParams(paramslineBack);
					line4.setLayoutParams(paramsline);
					line5.setLayoutParams(paramsline);
					line6.setLayoutParams(paramsline);
					line7.setLayoutParams(paramslineBack);
					line8.setLayoutParams(paramsline);
					line9.setLayoutParams(paramsline);
					line10.setLayoutParams(paramslineBack);
					line11.setLayoutParams(paramsline);
					line12.setLayoutParams(paramsline);
					line13.setLayoutParams(paramslineBack);
					line14.setLayoutParams(paramsline);
					line15.setLayoutParams(paramsline);
					line16.setLayoutParams(paramsline);
 /**
 * 组件
 */
		headName = (TextView) findViewById(R.id.head_name);
		headName.setText("More");
		
		baifenshuimage = (ImageView)findViewById(R.id.baifenshuimage);
		// Both markers start hidden, and the stored isdmx below decides which one shows.
		baifenshuimage.setVisibility(View.INVISIBLE);
		dmximage = (ImageView)findViewById(R.id.dmximage);
		dmximage.setVisibility(View.INVISIBLE);
		
		
		timetext = (TextView) findViewById(R.id.more_time_text);
    	DBHelper db = new DBHelper(context, "dmx");
    	SQLiteDatabase sd = db.getReadableDatabase();
    	// Reads isdmx and time for dmx_id 1. The loop keeps the last matching row; with no row
    	// both fields stay 0, so the dmx marker shows and the label reads 0s. Each value is parsed
    	// with Integer.valueOf, which throws on null or non-numeric text.
    	Cursor cursor = sd.query("dmx", new String[]{"isdmx,time"}, "dmx_id=?",
				new String[]{"1"}, null,null, null);
    	while(cursor.moveToNext()){
    		isdmx=Integer.valueOf(cursor.getString(cursor.getColumnIndex("isdmx")));
    		time=Integer.valueOf(cursor.getString(cursor.getColumnIndex("time")));
    	}
    	// isdmx 0 marks dmx and 1 marks baifenshu, matching what the two buttons write; any other
    	// value leaves both markers hidden.
    	if (isdmx==0) {
    		dmximage.setVisibility(View.VISIBLE);
			baifenshuimage.setVisibility(View.INVISIBLE);
		}else if(isdmx==1){
    		dmximage.setVisibility(View.INVISIBLE);
			baifenshuimage.setVisibility(View.VISIBLE);
		}
    	timetext.setText(time + "s");
    	
    	cursor.close();
    	db.closeAll(db, sd);
    	
		homeimagebutton = (ImageButton) findViewById(R.id.homeimagebutton);
		// Both homeimagebutton and the home button start HomeActivity without finishing this
		// activity.
		homeimagebutton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//创建意图、跳转
				Intent intent = new Intent();
				intent.setClass(MoreActivity.this, HomeActivity.class);
				startActivity(intent);
			}
		});
		
		about = (ImageButton)findViewById(R.id.aboutimageButton);
		about.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				Intent intent = new Intent();
				intent.setClass(MoreActivity.this, MoreAboutActivity.class);
				startActivity(intent);
			}
		});
		
		help = (ImageButton)findViewById(R.id.helpimageButton);
		help.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				Intent intent = new Intent();
				intent.setClass(MoreActivity.this, MoreHelpActivity.class);
				startActivity(intent);
			}
		});
		
		check = (ImageButton)findViewById(R.id.checkimageButton);
		check.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				Intent intent = new Intent();
				intent.setClass(MoreActivity.this, MoreCheckActivity.class);
				startActivity(intent);
			}
		});
		
		baifenshu = (Button)findViewById(R.id.baifenshu);
		baifenshu.setOnClickListener(new OnClickListener() {
			// Shows the baifenshu marker and stores isdmx 1 in row 1, the value onCreate maps back
			// to this marker; the dmx button below mirrors this with 0.
			public void onClick(View v) {
				baifenshuimage.setVisibility(View.VISIBLE);
				dmximage.setVisibility(View.INVISIBLE);
				//存储到数据库
				String dmx="1";
				String dmx_id="1";
				DBHelper db = new DBHelper(context, "dmx");
		    	SQLiteDatabase sd = db.getWritableDatabase();
		    	
		    	String sql="update dmx set isdmx=? where dmx_id=?";
		    	sd.execSQL(sql, new String[]{dmx,dmx_id});
		    	db.closeAll(db, sd);
			}
		});
		
		dmx = (Button)findViewById(R.id.dmx);
		dmx.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dmximage.setVisibility(View.VISIBLE);
				baifenshuimage.setVisibility(View.INVISIBLE);
				//存储到数据库
				String dmx="0";
				String dmx_id="1";
				DBHelper db = new DBHelper(context, "dmx");
		    	SQLiteDatabase sd = db.getWritableDatabase();
		    	
		    	String sql="update dmx set isdmx=? where dmx_id=?";
		    	sd.execSQL(sql, new String[]{dmx, dmx_id});
		    	db.closeAll(db, sd);
		    	
			}
		});
		
		home = (Button)findViewById(R.id.homebutton);
		home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//创建意图，焦点跳转
				Intent intent = new Intent();
				intent.setClass(MoreActivity.this, HomeActivity.class);
				MoreActivity.this.startActivity(intent);
			}
		});
		
		timeseekbar = (SeekBar)findViewById(R.id.more_time_seekbar);
		// The stored time becomes the starting position, so the bar and the label set above agree
		// until the user drags.
		timeseekbar.setProgress(time);
		timeseekbar .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// This local string shadows the time field, which keeps its onCreate value. The
				// new position is saved to row 1 before any network step, so it persists even when
				// no address is known.
				String time=String.valueOf(timeseekbar.getProgress());
				String dmx_id="1";
		    	DBHelper db = new DBHelper(context, "dmx");
		    	SQLiteDatabase sd = db.getWritableDatabase();
		    	String sql="update dmx set time=? where dmx_id=?";
		    	sd.execSQL(sql, new String[]{time,dmx_id});
		    	db.closeAll(db, sd);
		    	// ipinfo is only set in onStartTrackingTouch; when it is null the value is saved
		    	// but nothing is sent.
		    	if (ipinfo==null) {
					
				}else{
					// The text is 9sff, a space, the seconds value, a space and CR LF; progress 5
					// gives 9sff 5 followed by a space and CR LF. getBytes uses the platform
					// default charset.
					String msg="9sff "+time+" \r\n";
		    		byte[] buf = msg.getBytes();
		    		try {
		    			if(udpSocket == null)
		    				udpSocket = new DatagramSocket(6454);
		    			if(ipinfo != null)
		    			{
		    				InetAddress ipAddress = null;
		    				try {
		    					ipAddress = InetAddress.getByName(ipinfo);
		    				} catch (UnknownHostException e) {
		    					e.printStackTrace();
		    					// An unresolvable host ends the callback without sending; the
		    					// value is already saved by then.
		    					return;
		    				}
		    				// The packet is rebuilt on every release so it carries the latest text
		    				// and address.
		    				udpSendPacket = new DatagramPacket(buf, buf.length, ipAddress, 6454);
		    			}
		    			// Each message goes out twice back to back; an IOException on the first
		    			// send skips the second.
		    			for(int i=0;i<2;i++)
		    				udpSocket.send(udpSendPacket);  
		    		} catch (SocketException e) {
		    			e.printStackTrace();
		    		} catch (IOException e) {
		    			e.printStackTrace();
		    		}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// homeipinfo takes precedence over sqlipinfo when both are set; with neither,
				// ipinfo becomes null and a toast reports the failure.
				ipinfo=sqlipinfo;
		    	if (homeipinfo!=null) {
		    		ipinfo=homeipinfo;
		    	}
		    	if (ipinfo==null) {
		    		Toast.makeText(MoreActivity.this.getApplicationContext(), "failed connected", Toast.LENGTH_LONG).show();
		    	}
				morestart=22;

			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label follows the bar while it moves; the database and network work wait
				// until release.
				timetext.setText(timeseekbar.getProgress() + "s");
			}
		});
	}

	/**
	 * The back key opens a confirm dialog instead of leaving the screen, and returning true
	 * consumes the key so default back handling does not run. OK finishes the activity and ends
	 * the whole process with System.exit(0); Cancle only dismisses the dialog. All other keys go
	 * to the default handler.
	 */
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
          
        boolean  isCallSuper = true;  
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            // The dialog is built on the activity returned by getParent() rather than on this one.
            CustomDialog.Builder builder = new CustomDialog.Builder(getParent());  
            builder.setMessage("Are you sure to exit the Easy DMX ?");  
            builder.setTitle("Warning");  
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
                @Override  
                public void onClick(DialogInterface dialog, int id) {  
                	finish();
                	System.exit(0);
                }  
            });  
            builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {  
                @Override  
                public void onClick(DialogInterface dialog, int id) {     
                    dialog.cancel();  
                }  
            });  
            builder.create().show();   
            isCallSuper = true;  
        }else {  
              
            isCallSuper = super.onKeyDown(keyCode, event);  
        }  
          
        return isCallSuper;  
    }
	
	 /**
	  * Closing the socket here frees local port 6454, so the first send after resuming can bind it
	  * again.
	  */
	 @Override
		protected void onPause() {
			System.out.println("more onpause");
			if(udpSocket != null) {
	    		udpSocket.close();
	    		udpSocket = null;
			}
			super.onPause();
		}

}
