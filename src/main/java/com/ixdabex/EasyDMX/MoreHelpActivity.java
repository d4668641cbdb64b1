/*
 * Shows a scrolling help screen made of twelve large images, one per list row. getData builds
 * twelve placeholder strings that only set the row count, and the adapter chooses the drawable,
 * help_1 to help_12, from the row position rather than from the string. Every image is sized from
 * the screen size read in onCreate. The back button finishes the activity.
 */
package com.ixdabex.EasyDMX;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MoreHelpActivity extends Activity {
	
	private Button back;
	private ListView listview;
	protected TextView headname;
	/**
	 * This list is replaced in onCreate by the one getData returns.
	 */
	private List<String> data=new ArrayList<String>();
	/**
	 * Screen size, read in onCreate before the adapter is built; getView sizes every image from
	 * it.
	 */
	private int p_width;
	private int p_height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		//加载画面布局
		setContentView(R.layout.more_help);
		//取消状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		p_width=getWindowManager().getDefaultDisplay().getWidth();
		p_height=getWindowManager().getDefaultDisplay().getHeight();
		System.out.println(p_width + "  " + p_height);
		
		headname=(TextView)findViewById(R.id.help_head_name);
		
		back=(Button)findViewById(R.id.help_comeback);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MoreHelpActivity.this.finish();
			}
		});
		listview=(ListView)findViewById(R.id.more_help_listview);
		listview.setDivider(null);//去掉分隔线
		data = getData();
		myadapter adapter=new myadapter(this, data);
		listview.setAdapter(adapter);
		listview.setCacheColorHint(0x00000000);
	}
	/**
	 * The strings are never displayed and only their count of twelve matters, so adding a help
	 * image needs both a new entry here and a new branch in getView.
	 */
	private List<String> getData() {
		List<String> data=new ArrayList<String>();
		data.add("1");
		data.add("2");
		data.add("3");
		data.add("4");
		data.add("5");
		data.add("6");
		data.add("7");
		data.add("8");
		data.add("9");
		data.add("10");
		data.add("11");
		data.add("12");
		
		
		return data;
	}
		//封装成内部类
	public class myadapter extends BaseAdapter{

		Context context;
		private List<String> datas;
		private LayoutInflater layoutInflater;
		public myadapter(Context context,List<String> datas) {
			this.context=context;
			layoutInflater=LayoutInflater.from(context);
			this.datas=datas;
			}
			@Override
			public int getCount() {
				// A null list yields zero rows instead of throwing.
				return datas != null ? datas.size():0;
			}
			@Override
			public Object getItem(int position) {
				
				return datas.get(position);
			}
			@Override
			public long getItemId(int position) {
				
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// Recycled views are reused as they are; since each position from 0 to 11 sets its
				// own background, no earlier row's image is left behind.
				if (convertView==null) {
					// The view is inflated with no parent, so layout params declared on the item's
					// root are not applied.
					convertView=layoutInflater.inflate(R.layout.morehelpitem, null);
					}
		
				ImageView image=(ImageView)convertView.findViewById(R.id.helpimageview);
				// Each image is 7/8 of the screen width and 3/5 of its height; on 720x1280 that is
				// 630 by 768.
				int p_ItemWidth=p_width*7/8;
				int p_ItemHeight=p_height*3/5;
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(p_ItemWidth, p_ItemHeight);
				image.setLayoutParams(params);
				if (position==0) {
					image.setBackgroundResource(R.drawable.help_1);
				}
				if (position==1) {
					image.setBackgroundResource(R.drawable.help_2);
				}
				if (position==2) {
					image.setBackgroundResource(R.drawable.help_3);
				}
				if (position==3) {
					image.setBackgroundResource(R.drawable.help_4);
				}
				if (position==4) {
					image.setBackgroundResource(R.drawable.help_5);
				}
				if (position==5) {
					image.setBackgroundResource(R.drawable.help_6);
				}
				if (position==6) {
					image.setBackgroundResource(R.drawable.help_7);
				}
				if (position==7) {
					image.setBackgroundResource(R.drawable.help_8);
				}
				if (position==8) {
					image.setBackgroundResource(R.drawable.help_9);
				}
				if (position==9) {
					image.setBackgroundResource(R.drawable.help_10);
				}
				if (position==10) {
					image.setBackgroundResource(R.drawable.help_11);
				}
			if (position==11) {
				image.setBackgroundResource(R.drawable.help_12);
			}
			
			return convertView;
		}
	}

}
