/*
 * Shows six chase buttons whose labels come from rows 1 to 6 of the SQLite table "chase", and
 * keeps an edit-mode flag in dmx.ischaseedit. In edit mode, tapping a button opens
 * EditChaseOneActivity for that row. Otherwise, tapping highlights the button, sends its index
 * over UDP port 6454 to the stored address, and saves the index in one.chasedone. onResume reloads
 * the names, flag and selection through getchasename and refresh, so changes made in the edit
 * screen show up on return. onPause closes the socket, and donechasesend reopens it when needed.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ChaseActivity extends Activity implements OnClickListener {
	private TextView headName; //头部显示的名字
	private TextView chasetop; //显示错误类型
	private Button edit;    //编辑或完成的按钮
	
	private Button button1; //六个状态按钮
	private Button button2;
	private Button button3;
	private Button button4;
	private Button button5;
	private Button button6;
	
	private int p_width;   //当前上下文的宽度和高度
	private int p_height;
	private float size;  //字体的大小
	private String name1;   //六个按钮的名字
	private String name2;
	private String name3;
	private String name4;
	private String name5;
	private String name6;
	/**
	 * Index 0 to 5 of the highlighted button, read from one.chasedone and used by refresh to
	 * choose which button gets the checked image.
	 */
	private int one_chase; //选中的哪一个按钮
	/**
	 * 0 means normal mode and 1 means edit mode; only the Edit button toggles between these two
	 * values, and the value is written back to dmx.ischaseedit.
	 */
	private int isedit; //是否是编辑模式
	/**
	 * Destination host for the UDP messages; it stays null while wifi is off, which also stops
	 * donechasesend from sending anything.
	 */
	private String ipinfo; //发送ip的地址
	/**
	 * Both address fields are copied from the static fields when the activity object is
	 * constructed, so later changes to those statics are not seen here.
	 */
	private String sqlipinfo = LogicActivity.Logic_Bundle;
	private String homeipinfo = HomeActivity.Home_bundle;//获取上一个频道保留的地址，直接获取
	private DatagramSocket udpSocket = null; //UDP Socket;
	private DatagramPacket udpSendPacket = null; //UDP send data packet
	private Context context; //上下文，用于数据库读写

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	System.out.println("chase create");
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  //隐藏标题
    	/* Request the window without the title */
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    //竖屏
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chase);	
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     //全屏操作
          	     WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        
        context = this;
        
		// The sizes below are derived from the screen size. For example, a 720x1280 screen gives
		// buttons 310 wide (720*9.5/22 = 310.9, truncated) and 182 high (1280/7). The same single
		// params object is shared by all six buttons.
		p_width = getWindowManager().getDefaultDisplay().getWidth(); //获取不同上下文的宽和高
		p_height = getWindowManager().getDefaultDisplay().getHeight();
		
		LinearLayout.LayoutParams sp_params = new LinearLayout.LayoutParams(p_width,p_height);  //获取参数集
		sp_params.height = p_height/7;   //修改高
		sp_params.width = (int) (p_width*9.5/22);      //修改宽
		
		// The address from HomeActivity takes precedence over the one from LogicActivity whenever
		// it is non-null.
		if(!isWifiActive()){   //是否wifi打开
    		Toast.makeText(this, "wifi no open", Toast.LENGTH_SHORT).show();
    		ipinfo = null;    
    	}
    	else{
    		ipinfo = sqlipinfo;
			if (homeipinfo != null) ipinfo = homeipinfo;
    	}
		
		// The width is divided with integer division before it becomes a float. For a width of 720
		// this gives 36 for the header, then 24 for the edit button, then 18 for the error text
		// and the buttons.
		size = p_width/20;
        headName = (TextView)findViewById(R.id.head_name);    //头部显示
        headName.setText("Chase");
        headName.setTextSize(size);
        size = p_width/30;
        edit = (Button)findViewById(R.id.edit);   //编辑按钮
        edit.setTextSize(size);
        size = p_width/40;
        chasetop = (TextView)findViewById(R.id.chasetoptext);    //错误显示
        chasetop.setTextSize(size);
        
        button1 = (Button)findViewById(R.id.chasebutton1);
        button1.setLayoutParams(sp_params); //修改大小
        button1.setTextSize(size);      //字体大小
        button2 = (Button)findViewById(R.id.chasebutton2);
        button2.setLayoutParams(sp_params); //修改大小
        button2.setTextSize(size);      //字体大小
        button3 = (Button)findViewById(R.id.chasebutton3);
        button3.setLayoutParams(sp_params); //修改大小
        button3.setTextSize(size);      //字体大小
        button4 = (Button)findViewById(R.id.chasebutton4);
        button4.setLayoutParams(sp_params); //修改大小
        button4.setTextSize(size);      //字体大小
        button5 = (Button)findViewById(R.id.chasebutton5);
        button5.setLayoutParams(sp_params); //修改大小
        button5.setTextSize(size);      //字体大小
        button6 = (Button)findViewById(R.id.chasebutton6);
        button6.setLayoutParams(sp_params); //修改大小
        button6.setTextSize(size);      //字体大小
        
        // This loads the edit flag, the selection and the button names. onResume calls it again
        // right after onCreate.
        getchasename();
        
        edit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// The button styles are redrawn through refresh before the new flag is stored, so
            	// the screen changes even if the database write fails.
            	if(isedit == 0)
            	{
            		isedit = 1;
            	}
            	else
            	{
            		isedit = 0;
            	}
            	refresh();
        		String iseditchange = String.valueOf(isedit);
        		String dmx_id = "1";
        		DBHelper db=new DBHelper(context,"dmx"); //创建db
        		SQLiteDatabase sd=db.getWritableDatabase();
        		String sql="update dmx set ischaseedit=? where dmx_id=?";
        		sd.execSQL(sql,new String[] {iseditchange,dmx_id});
        		db.closeAll(db, sd, null);
            }
          });
        // The error text is shown only when no address was picked up because wifi was off.
        if(ipinfo != null)
        {
        	chasetop.setVisibility(View.INVISIBLE);
        }
        else
        {
        	chasetop.setVisibility(View.VISIBLE);
        }
    }

    @Override
	protected void onResume() {   //后台恢复
		super.onResume();
    	System.out.println("chase onresume");	
		getchasename();
	}
    
    @Override
	protected void onPause() {  //后台暂停
    	System.out.println("chase onpause");
    	
    	if(udpSocket != null) udpSocket.close();
    	
		super.onPause();
	}

	@Override
	protected void onRestart() {  //后台重新运行
		System.out.println("chase onrestart");
		
		if(!isWifiActive()){
    		Toast.makeText(this, "wifi no open", Toast.LENGTH_SHORT).show();
    		ipinfo = null;
		}
		else{    // wifi back on: the address is taken again, as in onCreate
			ipinfo = sqlipinfo;
			if (homeipinfo != null) ipinfo = homeipinfo;
		}
		// The socket is rebuilt here only if an earlier send created it and onPause closed it; a
		// null socket is left for donechasesend to create. The address fields are reread because
		// wifi may have changed while the activity was stopped.
		if(ipinfo != null && udpSocket != null && udpSocket.isClosed())
    	{
    		try {
				udpSocket = new DatagramSocket(6454);
			} catch (SocketException e) {
				e.printStackTrace();   //udp绑定端口
			}
    	}
		super.onRestart();
	}

	@Override
	protected void onStart() {    //开始运行
		System.out.println("chase onstart");
		// The same listener is registered again on every start; registering replaces the previous
		// one, so clicks are not duplicated.
		button1.setOnClickListener(this);     //按键响应
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		button4.setOnClickListener(this);
		button5.setOnClickListener(this);
	    button6.setOnClickListener(this);
		super.onStart();
	}

	@Override
	protected void onStop() {     //运行停止
		System.out.println("chase onstop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {   //activity 销毁
		System.out.println("chase ondestory");
		super.onDestroy();
	}
    
	/**
	 * Reads the three stored values in a fixed order: the edit flag first, then the selection,
	 * then refresh, then the six names. Each while loop keeps the last matching row. If a row is
	 * missing, the field keeps its earlier value. Any exception stops the rest of the loading, so
	 * later buttons can keep their old labels.
	 */
	public void getchasename()   //获取参数名
	{
		try{
			DBHelper db=new DBHelper(context,"dmx");     //数据库
	    	SQLiteDatabase sd=db.getWritableDatabase();
	    	Cursor c=sd.query("dmx",new String[]{"ischaseedit"}, "dmx_id=?", new String[]{"1"}, null, null, null);
	    	while(c.moveToNext())
	    	{
	    		isedit=c.getInt(c.getColumnIndex("ischaseedit"));
	    	}
	    	c.close();
	    	
	    	// chasedone selects the highlighted button (0 means button1, 5 means button6); any
	    	// other value leaves all six with the plain style in refresh.
	    	c=sd.query("one",new String[]{"chasedone"}, "one_id=?", new String[]{"1"}, null, null, null);
        	while(c.moveToNext())
        	{ 
        		one_chase=c.getInt(c.getColumnIndex("chasedone"));
        	}
        	c.close();
        	// refresh runs before the names are loaded because it depends only on isedit and
        	// one_chase.
        	refresh();
	    	
	    	/*获取存储的六种状态*/
	    	c=sd.query("chase",new String[]{"chasename"}, "chase_id=?", new String[]{"1"}, null, null, null);
        	while(c.moveToNext())
        	{
        		name1=c.getString(c.getColumnIndex("chasename"));
        	}
        	button1.setText(name1);
        	c.close();
        	c=sd.query("chase",new String[]{"chasename"}, "chase_id=?", new String[]{"2"}, null, null, null);
        	while(c.moveToNext())
        	{
        		name2=c.getString(c.getColumnIndex("chasename"));
        	}
        	button2.setText(name2);
        	c.close();
        	c=sd.query("chase",new String[]{"chasename"}, "chase_id=?", new String[]{"3"}, null, null, null);
        	while(c.moveToNext())
        	{
        		name3=c.getString(c.getColumnIndex("chasename"));
        	}
        	button3.setText(name3);
        	c.close();
        	c=sd.query("chase",new String[]{"chasename"}, "chase_id=?", new String[]{"4"}, null, null, null);
        	while(c.moveToNext())
        	{
        		name4=c.getString(c.getColumnIndex("chasename"));
        	}
        	button4.setText(name4);
        	c.close();
        	c=sd.query("chase",new String[]{"chasename"}, "chase_id=?", new String[]{"5"}, null, null, null);
        	while(c.moveToNext())
        	{
        		name5=c.getString(c.getColumnIndex("chasename"));
        	}
        	button5.setText(name5);
        	c.close();
        	c=sd.query("chase",new String[]{"chasename"}, "chase_id=?", new String[]{"6"}, null, null, null);
        	while(c.moveToNext())
        	{
        		name6=c.getString(c.getColumnIndex("chasename"));
        	}
        	button6.setText(name6);
        	c.close();
        	db.closeAll(db, sd);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * In normal mode, every button first gets the plain style, and then the switch replaces all
	 * six backgrounds with the checked or unchecked image. In edit mode, all six get the edit
	 * style and the selection is not shown.
	 */
	public void refresh()
	{
		if(isedit == 0)
		{
			edit.setText("Edit");
			button1.setBackgroundResource(R.drawable.chase_button_style);
			button2.setBackgroundResource(R.drawable.chase_button_style);
			button3.setBackgroundResource(R.drawable.chase_button_style);
			button4.setBackgroundResource(R.drawable.chase_button_style);
			button5.setBackgroundResource(R.drawable.chase_button_style);
			button6.setBackgroundResource(R.drawable.chase_button_style);
			switch(one_chase)
			{
			case 0:
				buttonchosed(1,0,0,0,0,0);break;
			case 1:
				buttonchosed(0,1,0,0,0,0);break;
			case 2:
				buttonchosed(0,0,1,0,0,0);break;
			case 3:
				buttonchosed(0,0,0,1,0,0);break;
			case 4:
				buttonchosed(0,0,0,0,1,0);break;
			case 5:
				buttonchosed(0,0,0,0,0,1);break;
			}
			
		}
		else
		{
			edit.setText("Done");
			button1.setBackgroundResource(R.drawable.chase_button_edit_style);
			button2.setBackgroundResource(R.drawable.chase_button_edit_style);
			button3.setBackgroundResource(R.drawable.chase_button_edit_style);
			button4.setBackgroundResource(R.drawable.chase_button_edit_style);
			button5.setBackgroundResource(R.drawable.chase_button_edit_style);
			button6.setBackgroundResource(R.drawable.chase_button_edit_style);
		}
	}
	
/**
 * Each argument equal to 1 gives its button the checked image, and any other value gives the
 * unchecked image. Callers pass exactly one 1 so that a single button is highlighted.
 */
public void buttonchosed(int checked1, int checked2, int checked3, int checked4, int checked5, int checked6)
    {
    	if(checked1 == 1)
		{
			button1.setBackgroundResource(R.drawable.chasecheckimage);
		}
		else
		{
			button1.setBackgroundResource(R.drawable.chasenocheckimage);
		}
		if(checked2 == 1)
		{
			button2.setBackgroundResource(R.drawable.chasecheckimage);
		}
		else
		{
			button2.setBackgroundResource(R.drawable.chasenocheckimage);
		}
		if(checked3 == 1)
		{
			button3.setBackgroundResource(R.drawable.chasecheckimage);
		}
		else
		{
			button3.setBackgroundResource(R.drawable.chasenocheckimage);
		}
		if(checked4 == 1)
		{
			button4.setBackgroundResource(R.drawable.chasecheckimage);
		}
		else
		{
			button4.setBackgroundResource(R.drawable.chasenocheckimage);
		}
		if(checked5 == 1)
		{
			button5.setBackgroundResource(R.drawable.chasecheckimage);
		}
		else
		{
			button5.setBackgroundResource(R.drawable.chasenocheckimage);
		}
		if(checked6 == 1)
		{
			button6.setBackgroundResource(R.drawable.chasecheckimage);
		}
		else
		{
			button6.setBackgroundResource(R.drawable.chasenocheckimage);
		}
    }

/**
 * The two mode checks are separate ifs, so an isedit value read from the database other than 0 or
 * 1 makes a click do nothing.
 */
public void onClick(View v) {
	
	if(isedit == 1)   //编辑界面
	{
		Intent intent  = new Intent();
	    // The edit screen receives the row number 1 to 6 as the string extra "chase_id", which is
	    // one more than the index used for the selection.
	    intent.setClass(this, EditChaseOneActivity.class);
	    Bundle bundle = new Bundle();
	  	switch(v.getId())
	  	{
		  	case R.id.chasebutton1:
		  		bundle.putString("chase_id","1");break;
		  	case R.id.chasebutton2:
		  		bundle.putString("chase_id","2");break;
		  	case R.id.chasebutton3:
		  		bundle.putString("chase_id","3");break;
		  	case R.id.chasebutton4:
		  		bundle.putString("chase_id","4");break;
		  	case R.id.chasebutton5:
		  		bundle.putString("chase_id","5");break;
		  	case R.id.chasebutton6:
		  		bundle.putString("chase_id","6");break;
	  	}
	  	intent.putExtras(bundle); 
	  	startActivity(intent);
	}
	if(isedit == 0)   //编辑恢复
	{
		String iseditone = null;
		// This "1" is also used as one_id in the update below.
		String dmx_id = "1";
		DBHelper db=new DBHelper(context,"dmx"); //创建db
        SQLiteDatabase sd=db.getWritableDatabase();
        String sql;
	 	switch(v.getId())
	  	{
		  	case R.id.chasebutton1:
		  		buttonchosed(1,0,0,0,0,0);iseditone = "0";
		  		donechasesend(0);
		  		break;
		  	case R.id.chasebutton2:
		  		buttonchosed(0,1,0,0,0,0);iseditone = "1";
		  		donechasesend(1);
		  		break;
		  	case R.id.chasebutton3:
		  		buttonchosed(0,0,1,0,0,0);iseditone = "2";
		  		donechasesend(2);
		  		break;
		  	case R.id.chasebutton4:
		  		buttonchosed(0,0,0,1,0,0);iseditone = "3";
		  		donechasesend(3);
		  		break;
		  	case R.id.chasebutton5:
		  		buttonchosed(0,0,0,0,1,0);iseditone = "4";
		  		donechasesend(4);
		  		break;
		  	case R.id.chasebutton6:
		  		buttonchosed(0,0,0,0,0,1);iseditone = "5";
		  		donechasesend(5);
		  		break;
	  	}
	 	// The selection is saved so that getchasename and refresh restore the same highlighted
	 	// button on resume.
	 	sql="update one set chasedone=? where one_id=?";
	 	sd.execSQL(sql,new String[] {iseditone, dmx_id});
	 	db.closeAll(db, sd);
	}
}

/**
 * Sends the text "7sae <index> \r\n". For example, index 3 gives "7sae 3 \r\n", which is encoded
 * with the platform default charset. The packet is sent twice. The method then waits up to 100 ms
 * for a reply on the same socket. When no reply arrives, receive throws a SocketTimeoutException,
 * which the IOException branch only prints. The method returns without sending if the host name
 * cannot be resolved.
 */
protected void donechasesend(int index) {
	if(ipinfo != null){
	 	String msg = "7sae "+index+" \r\n";
	 	byte[] buf = msg.getBytes();
		try {
			// The socket is bound to local port 6454, the same port it sends to, and is created
			// while the field is null or onPause has closed it.
			if(udpSocket == null || udpSocket.isClosed())udpSocket = new DatagramSocket(6454); //UDP Socket;
			InetAddress inetAddress = null;
			if(ipinfo != null){   
				try {
					inetAddress = InetAddress.getByName(ipinfo);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					return;
				}
				
				udpSendPacket = new DatagramPacket(buf, buf.length, inetAddress, 6454);
			    for (int i=0; i<2; i++){
			            //发送数据
			    	udpSocket.send(udpSendPacket);
			    }
			    // The error text is hidden only after both sends succeed; a failed send skips this
			    // step and goes straight to the catch.
			    chasetop.setVisibility(View.INVISIBLE);
			    
			    System.out.println("开始接收数据...");
				byte[] data = new byte[1024];
				DatagramPacket udpReceivePacket = new DatagramPacket(data, data.length, inetAddress, 6454); //接收数据
				// The timeout must be set before receive, or the call would block the UI thread
				// until a packet arrives.
				udpSocket.setSoTimeout(100); 
				udpSocket.receive(udpReceivePacket);
				String search_info = new String(udpReceivePacket.getData(), udpReceivePacket.getOffset(), udpReceivePacket.getLength());
				System.out.println("接收到的数据"+search_info);
				if(search_info.length() < 0){
					chasetop.setText("Failed");
					chasetop.setVisibility(View.VISIBLE);
				}
			}
		   
        } catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}

	/**
	 * Returns true only if some network reported as type "WIFI" is currently connected. A missing
	 * service or a null list counts as no wifi.
	 */
	public boolean isWifiActive() { //检查wifi是否可用   
		ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivity == null) return false;
		NetworkInfo[] info = mConnectivity.getAllNetworkInfo();
		if (info == null) return false;
		for (NetworkInfo ni : info) {
			if ("WIFI".equals(ni.getTypeName()) && ni.isConnected())
				return true;
		}
		return false; 
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event){//监听按键
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// The back key is consumed by returning true, so the default back handling never runs.
			// Confirming calls finish and then System.exit(0), which ends the whole process rather
			// than only this screen.
			CustomDialog.Builder builder = new CustomDialog.Builder(getParent());
			builder.setMessage("Are you sure to exit the Easy DMX ?");
			builder.setTitle("Warning");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ChaseActivity.this.finish();
					System.exit(0);
				}
			});
			builder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.create().show();
			//在这自己处理将这个事件
			return true;
		}
		// All other keys go to the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
