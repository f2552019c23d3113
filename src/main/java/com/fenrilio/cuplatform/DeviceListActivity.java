/*
 * Shows the devices returned by LibAPI in three tabs: live video, recordings and snapshots. Each
 * tab's list is built from the same pair of arrays. ArrayGUID holds two entries per device, with
 * the name at an even index and the GUID at the next odd index. typeArray[0] is used as the device
 * count, and typeArray[k+1] as the online flag of device k. Device lists are fetched on worker
 * threads and passed to loadHandler or refreshHandler, which rebuild all three lists on the main
 * thread. A Timer polls alarm data and posts it to handle, which also reports the result of
 * opening a video, and onDestroy stops both pollers and logs out of the library.
 */
package com.fenrilio.cuplatform;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceListActivity extends TabActivity implements
		OnTabChangeListener, DialogInterface.OnClickListener {
	private static final String TAG = "DeviceListActivity";

	public static final int REQUEST_CODE = 1;
	/**
	 * Static, so it is shared by every instance. LibAPI.GetAlarmInfo fills it on the Timer thread,
	 * and handle reads it on the main thread.
	 */
	public static ck_AlarmInfo alarminfo = new ck_AlarmInfo();
	private TabHost myTabhost;
	// loadingDialog用于加载数据
	private ProgressDialog progressDialog,loadingDialog;
	/**
	 * Built by CreateHandle. The alarm TimerTask and the play-retry thread both post to it.
	 */
	private Handler handle;
	private SwipeRefreshLayout id_swipe_ly;
	private Context mContext;
	
	private ListView list;
	private SimpleAdapter listItemAdapter;
	/**
	 * Backing lists of the three adapters. The rename path clears and refills them in place so
	 * notifyDataSetChanged shows the new names.
	 */
	private ArrayList<HashMap<String, Object>> listItem,recordListItem,photoslistItem;
	private SimpleAdapter recordListItemAdapter,photosListItemAdapter;
	private ImageButton btnHelp, btnShare;
	/**
	 * Read from the launch intent's INSDCARD extra and passed on to PlayActivity.
	 */
	int InSDCard;
	/**
	 * Set on a long click, then used by onActivityResult and the rename onClick as the device
	 * index into ArrayGUID.
	 */
	private int selectedIndex;
	private EditText newNameET;

	/**
	 * Runs mTimerTask first after delay ms, then every period ms, until onDestroy cancels it.
	 */
	private Timer mTimer = null;
	// 定时器子任务
	private TimerTask mTimerTask = null;
	
	/** 动作监听触发延迟 毫秒 **/
	private final int delay = 500;

	/** 动作监听循环 毫秒 **/
	private final int period = 500;
	/**
	 * 最大的报警消息个数
	 */
	private static int MAX_ALARMINFO_COUNT = 32;
	/**
	 * 报警信息的字符串标识符列表
	 */
	public static String[][] ArrayAlarmStr = new String[MAX_ALARMINFO_COUNT][6];
	/**
	 * 报警信息的设备ID列表
	 */
	public static int[] ArrayAlarmID = new int[MAX_ALARMINFO_COUNT];
	/**
	 * 报警信息的日期列表(用于滚动显示)
	 */
	public static String[] ArrayDate = new String[MAX_ALARMINFO_COUNT * 2];

	private boolean DisplayAlarmInfo = false;

	/**
	 * 设备列表
	 */
	private String[] ArrayGUID;
	/**
	 * 在线状态
	 */
	private int[] typeArray = new int[1000];
	

	/**
	 * Copied from typeArray[0] whenever a list arrives. The list loops walk num*2 ArrayGUID
	 * entries; with num = 3, n takes 0, 2 and 4, the three device names.
	 */
	private int num;
	/**
	 * 报警信息的发生时间记录列表(用于滚动显示)
	 */
	private int[] ArrayTime = new int[MAX_ALARMINFO_COUNT];
	/**
	 * 从报警ID列表中获取对应ID位置的指针
	 */
	private int devID_index = 0;
	/**
	 * 报警列表表格当前的行位置
	 */
	protected int alarm_index = 0;
	/**
	 * 用于日期时间格式描述的对象实例
	 */
	private final SimpleDateFormat sdf_date = new SimpleDateFormat("MM/dd");
	/**
	 * Together with sdf_date, splits one alarm time into a date string at ArrayDate[2k] and a time
	 * string at ArrayDate[2k+1].
	 */
	private final SimpleDateFormat sdf_time = new SimpleDateFormat("HH:mm:ss");
	/**
	 * 最大的表格行数
	 */
	private int MAX_TABLEROW = 0;
	

	/**
	 * 打开视频时的摄像头索引
	 */
	private int cameraIndex = -1;

	/*
	 * 错误代码通知
	 */
	private final int RET_OK = 0;// 成功/匹配
	private final int RES_SUCCESS = 3;// 分辨率
	private final int BUF_RECV = 4;// 已到达缓冲区

	/**
	 * GetAlarmInfo results that the timer forwards. They double as message.what codes in handle,
	 * so they must not clash with RET_OK or the negative play errors.
	 */
	private final int ALARM_TRUE = 5; // 报警触发
	private final int ALARM_FALSE = 6; // 报警结束

	/**
	 * 1000 * 60 * 2 = 120000 ms, so pollRunnable refreshes the device list every two minutes.
	 */
	private int DELYED = 1000 * 60 * 2; // 检测间隔

	/*
	 * 从服务端获取设备信息
	 */
	@SuppressLint("HandlerLeak")
	private Handler loadHandler= new Handler() {
		// Runs on the main thread. The startup fetch filled typeArray itself, so num reads that
		// fetch's count before the three lists are rebuilt.
		public void handleMessage(Message message) {
			ArrayGUID = (String[]) message.obj;
			num = typeArray[0];
			// 实时播放
			CreatePlayListView();
			// 录像点播
			CreateRecordListView();
			// 快照截取
			CreatePhotosListView();
			loadingDialog.dismiss();
		}
	};

	/*
	 * 弹出退出程序提示框
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key only shows the confirmation dialog. Confirming calls System.exit(0), which
		// ends the whole process, not just this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    	 builder.setMessage("确认要退出么？");
	    	 builder.setTitle("提示");
	    	 builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int which) {
	    	 dialog.dismiss();
	    	 System.exit(0);
	    	 }
	    	 });
	    	 builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int which) {
	    	 dialog.dismiss(); 
	    	 }
	    	 });
	    	 builder.show();
			return false;
		}
		return false;
	}

	// 定义接口监听变量
	OnClickListener onListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the help button is handled; clicks from any other view do nothing.
			if (v.getId() == R.id.btnHelp) {
				Intent intent = new Intent(DeviceListActivity.this,
						ShowHelpActivity.class);
				startActivity(intent);
			} 
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Requested before any content is inflated, as Android requires for window features. The
		// title layout itself is applied later by setFeatureInt.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		mContext = this;
		myTabhost = getTabHost();// 这里需要获取完整的Activity
		// The layout is inflated into the tab content view, so the three setContent ids below can
		// be found.
		LayoutInflater.from(this).inflate(R.layout.devicelist,
				myTabhost.getTabContentView(), true);
		// 在Tabhost中增加标签页
		myTabhost.addTab(myTabhost
				.newTabSpec("One")
				.setIndicator(
						"实时视频",
						getResources()
								.getDrawable(R.drawable.realtime_camera))
				.setContent(R.id.widget_layout_device));

		myTabhost.addTab(myTabhost
				.newTabSpec("Two")
				.setIndicator("录像回放",
						getResources().getDrawable(R.drawable.record))
				.setContent(R.id.widget_layout_record));
		myTabhost.addTab(myTabhost
				.newTabSpec("Three")
				.setIndicator("快照查询",
						getResources().getDrawable(R.drawable.takephoto))
				.setContent(R.id.widget_layout_photo));

		myTabhost.setOnTabChangedListener(this);
		// Colours the tabs once for the initial selection. Later changes go through onTabChanged.
		updateTab(myTabhost);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
		btnHelp = (ImageButton) findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(onListener);
		// The launching intent must carry extras containing INSDCARD.
		InSDCard = this.getIntent().getExtras().getInt("INSDCARD");
		// This first fetch runs on the main thread, so ArrayGUID and num are set before the
		// background fetch below rebuilds the lists.
		ArrayGUID = LibAPI.GetDeviceList(typeArray);
		num = typeArray[0];
		
		id_swipe_ly=(SwipeRefreshLayout)findViewById(R.id.id_swipe_ly);
		
		// 设置下拉进度的颜色
        id_swipe_ly.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
		id_swipe_ly.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		      new Thread(new Runnable() {
					@Override
					public void run() {
						// The fetch fills a new array, which replaces typeArray only once it is
						// complete. refreshHandler then reads typeArray[0] from the new array.
						int[] types = new int[1000];
						String[] temp = LibAPI.GetDeviceList(types);
						typeArray = types;
						Message m=Message.obtain();
						m.obj = temp;
						refreshHandler.sendMessage(m);	
					}
				}).start();
		    }
		   });
				
		// Shown before the fetch thread starts, so loadHandler always has a dialog to dismiss.
		loadingDialog = ProgressDialog.show(mContext,"加载数据","等待中...");
		new Thread(new Runnable() {
            @Override
            public void run() {          		
            	// The list is fetched off the main thread. loadHandler builds the views on the main
            	// thread and then dismisses loadingDialog.
            	String[] temp = LibAPI.GetDeviceList(typeArray);         				
            	Message m=Message.obtain();
				m.obj = temp;
				loadHandler.sendMessage(m);
            }
        }).start();
		// Must run before the timer is scheduled and before any list click, because both post to
		// handle.
		CreateHandle();
		// 定时从平台获取报警信息
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread. Only ALARM_TRUE and ALARM_FALSE are forwarded; any
				// other result is dropped.
				int ret = LibAPI.GetAlarmInfo(alarminfo);
				if (ret == ALARM_TRUE || ret == ALARM_FALSE) {
					handle.sendEmptyMessage(ret);
				}
			}
		};
		mTimer = new Timer();
		mTimer.schedule(mTimerTask, delay, period);

		// The first poll starts DELYED ms after creation, and pollRunnable keeps rescheduling
		// itself after that.
		pollHandler.postDelayed(pollRunnable, DELYED);
		
	}		

	/**
	 * @description 用于更新Tab页样式
	 * @param tabHost
	 */
	private void updateTab(TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			if (tabHost.getCurrentTab() == i) {// 选中
				view.setBackgroundColor(Color.LTGRAY);
			} else {// 不选中
				// Unselected tabs get ARGB(230, 208, 224, 168); the selected tab is light grey.
				view.setBackgroundColor(Color.argb(230, 208, 224, 168));
			}
		}
	}

	@Override
	public void onTabChanged(String tagString) {
		updateTab(myTabhost);
		
	}

	protected void CreateHandle() {
		// message.what is either the last StartPlay status or an alarm code from the timer.
		handle = new Handler() {
			public void handleMessage(Message message) {
				switch (message.what) {
				// For cameraIndex 2, the GUID comes from ArrayGUID[5] and the name from
				// ArrayGUID[4].
				case RET_OK:
					Intent intent = new Intent(DeviceListActivity.this,
							PlayActivity.class);
					intent.putExtra("INDEX", cameraIndex);
					intent.putExtra("INSDCARD", InSDCard);
					intent.putExtra("GUID", ArrayGUID[cameraIndex * 2 + 1]);
					intent.putExtra("name", ArrayGUID[cameraIndex * 2 + 0]);
					progressDialog.dismiss();
					startActivity(intent);
					break;
				case -3:
					progressDialog.dismiss();
					Toast.makeText(DeviceListActivity.this, "打开视频失败",
							Toast.LENGTH_SHORT).show();
					break;
				case -11:
					progressDialog.dismiss();
					Toast.makeText(DeviceListActivity.this,"发送打开命令失败",
							Toast.LENGTH_SHORT).show();
					break;
				case -12:
					progressDialog.dismiss();
					Toast.makeText(DeviceListActivity.this, "无法接收到应答命令", Toast.LENGTH_SHORT).show();
				break;
				// Both codes show the same message.
				case -13:
				case -14:
					progressDialog.dismiss();
					Toast.makeText(DeviceListActivity.this, "无法取得设备ip地址", Toast.LENGTH_SHORT).show();
				break;
				case ALARM_TRUE:
					// 这里需要动态定位到 警报所属的摄像机行
					devID_index = 0;
					if (ArrayAlarmID != null) {
						while (devID_index < MAX_ALARMINFO_COUNT) {
							// 从低到高，避免查找到空的id位置也就是id数组断层
							if (ArrayAlarmID[devID_index] == 0) {
								ArrayAlarmID[devID_index] = alarminfo.devid;
							}
							if (ArrayAlarmID[devID_index] != alarminfo.devid) {
								devID_index = devID_index + 1;
							} else {
								break;
							}
						}
						// 把警报时间记录下来
						if (devID_index < MAX_ALARMINFO_COUNT
								&& ArrayTime[devID_index] != alarminfo.alarmtime) {
							ArrayTime[devID_index] = alarminfo.alarmtime;
							ArrayAlarmStr[devID_index] = new String[] { "空气温度:" + alarminfo.airtemp + "℃",
									"空气湿度:" + alarminfo.airhumi + "%", "土壤湿度:" + alarminfo.soilhumi + "%",
									"土壤温度:" + alarminfo.soiltemp + "℃", "CO2浓度:" + alarminfo.CO2density + "ppm",
									"光照度:" + alarminfo.illuminance + "lx" };
							// alarmtime is taken as seconds. Multiplying by 1000L does the sum in
							// long, since values such as 1,000,000,000 × 1000 exceed the int
							// range.
							Date date = new Date(alarminfo.alarmtime * 1000L);
							ArrayDate[devID_index * 2] = sdf_date.format(date);
							ArrayDate[devID_index * 2 + 1] = sdf_time.format(date);
						}
					}
					break;
				case ALARM_FALSE:
					Toast.makeText(DeviceListActivity.this,"" + alarminfo.devid, Toast.LENGTH_SHORT).show();
					break;
				// Any other StartPlay status ends up here and is shown with its number.
				default:
					// 所有的错误消息通过吐丝展示
					progressDialog.dismiss();
					Toast.makeText(DeviceListActivity.this,"加载失败. 错误码="+message.what, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
	}

	protected void CreatePlayListView() {
		// Runs on every list arrival. A new adapter replaces the old one, and both listeners are
		// attached again.
		list = (ListView) findViewById(R.id.dev_listview);
		listItem = new ArrayList<HashMap<String, Object>>();
		// Starts at 1 because typeArray[0] holds the count, so device k's online flag is at k+1.
		int i =1;
		for (int n = 0; n < num * 2; n = n + 2) {

			HashMap<String, Object> map = new HashMap<String, Object>();
			if (typeArray[i] == 1)
				map.put("ItemImage", R.drawable.online);
			else
				map.put("ItemImage", R.drawable.notonline);
			map.put("ItemTitle", ArrayGUID[n]);
			listItem.add(map);
			i = i+1;
		}
		listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.devicelistitem, new String[] { "ItemImage",
						"ItemTitle" }, new int[] { R.id.ItemImage,
						R.id.ItemTitle });
		list.setAdapter(listItemAdapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				cameraIndex = position;
				
				// Only online devices start playback; a tap on an offline device is ignored.
				if(typeArray[cameraIndex+1]==1){
					progressDialog = ProgressDialog.show(DeviceListActivity.this, "正在缓冲",
							"请稍后...");
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Calls StartPlay up to five times, 500 ms apart, and stops early on
							// RET_OK. Example: three failures and then success sends RET_OK with
							// cnt = 4. Five failures break at cnt = 5 without a last sleep and
							// send the fifth status.
							int status = -1;
							int cnt = 0;
								do {	
									status = LibAPI.StartPlay(cameraIndex);
										cnt++;
										if (cnt >= 5) {
											break;
										}
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}while (status != RET_OK);
									handle.sendEmptyMessage(status);
						}
					}).start();
				}
			}
		});
		/*
		 * 注册list长按选择事件
		 */
		list.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The popup's answer arrives later in onActivityResult on the main thread, by
				// which time selectedIndex below is already set.
				Intent intent = new Intent(mContext,
						SelectPicPopupWindow.class);
				startActivityForResult(intent, REQUEST_CODE);
				selectedIndex = position;
				return true;
			}

		});
	}

	/*
	 * 监听长按修改名称事件
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("有返回");
		// data is null when the popup closes without a result. A result of "1" opens the rename
		// dialog and "2" opens settings.
		if (data != null) {
			String strResult = data.getExtras().getString("result");
			if (strResult.equals("1")) {
				System.out.println("修改名称");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("输入新名称");
				newNameET = new EditText(this);
				/*
				 * 设置默认输入框中的内容为选中的GUID名称
				 */
				newNameET.setText(ArrayGUID[selectedIndex * 2].toString());
				builder.setView(newNameET);
				// The activity itself is the listener, so confirming runs onClick(DialogInterface,
				// int).
				builder.setPositiveButton("确定", this);
				builder.setNegativeButton("取消", null);
				builder.show();

			} else if (strResult.equals("2")) {
				startActivity(new Intent(mContext, SettingActivity.class));
			}
		}
	}

	protected void CreateRecordListView() {
		// Every entry gets the same icon. A tap opens FileListActivity for recordings (IsPhotos
		// false).
		ListView list = (ListView) findViewById(R.id.record_listview);
		recordListItem = new ArrayList<HashMap<String, Object>>();

		for (int n = 0; n < num * 2; n = n + 2) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", R.drawable.videos);
			map.put("ItemTitle", ArrayGUID[n]);
			recordListItem.add(map);
		}
		recordListItemAdapter = new SimpleAdapter(this, recordListItem,
				R.layout.devicelistitem, new String[] { "ItemImage",
						"ItemTitle" }, new int[] { R.id.ItemImage,
						R.id.ItemTitle });
		list.setAdapter(recordListItemAdapter);
		list.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent in = new Intent(DeviceListActivity.this,
						FileListActivity.class);
				in.putExtra("IsPhotos", false);
				// position * 2 + 1 selects the GUID of the tapped device.
				in.putExtra("GUID", ArrayGUID[position * 2 + 1]);
				startActivity(in);
			}
		});
	}

	protected void CreatePhotosListView() {
		// Same as the recording list, but a tap opens FileListActivity with IsPhotos true.
		ListView list = (ListView) findViewById(R.id.photo_listview);
		photoslistItem = new ArrayList<HashMap<String, Object>>();

		for (int n = 0; n < num * 2; n = n + 2) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", R.drawable.photos);
			map.put("ItemTitle", ArrayGUID[n]);
			photoslistItem.add(map);
		}
		photosListItemAdapter = new SimpleAdapter(this, photoslistItem,
				R.layout.devicelistitem, new String[] { "ItemImage",
						"ItemTitle" }, new int[] { R.id.ItemImage,
						R.id.ItemTitle });
		list.setAdapter(photosListItemAdapter);
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent in = new Intent(DeviceListActivity.this,
						FileListActivity.class);
				in.putExtra("IsPhotos", true);
				in.putExtra("GUID", ArrayGUID[position * 2 + 1]);
				startActivity(in);
			}
		});
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 需要停止定时器哦
		pollHandler.removeCallbacks(pollRunnable);
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		// 初始化数组
		if (DeviceListActivity.ArrayAlarmID != null) {
			for (int i = 0; i < DeviceListActivity.MAX_ALARMINFO_COUNT; i++) {
				DeviceListActivity.ArrayAlarmID[i] = 0;
			}
		}
		// Logs out before the library instance is deleted. Both return codes are only logged.
		int nRet = LibAPI.RequestLogout();

		Log.v(TAG, "RequestLogout return " + nRet);

		nRet = LibAPI.DeleteLibInstance();

		Log.v(TAG, "DeleteLibInstance return " + nRet);

		System.gc();
		finish();
	}
	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		System.out.println("index__:"+selectedIndex);
		String guid = ArrayGUID[selectedIndex * 2 + 1];
		String newName = newNameET.getText().toString();
		System.out.println("guid:"+guid+" newName:"+newName);
		int i = LibAPI.ChangeGuidName(selectedIndex, guid, newName);
		if(i==0){//如果修改成功
			Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT).show();
			ArrayGUID[selectedIndex * 2]  = newName;//更新设备数据
			/*
			 * 清空适配器数据
			 */
			listItem.clear();
			recordListItem.clear();
			photoslistItem.clear();
			/*
			 * 测试数据
			 */
			for (int i1 = 0; i1 < ArrayGUID.length; i1++) {
				System.out.println("数据修改后:"+ArrayGUID[i1]);
			}
			/*
			 * 更新三个listview
			 */
			for(int i2 = 0;i2<3;i2++){
				int i1 = 1;
				for (int n = 0; n < num * 2; n = n + 2) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemTitle", ArrayGUID[n]);
					switch(i2){
						case 0:
							
							if (typeArray[i1] == 1  ) {
								map.put("ItemImage", R.drawable.online);
							}else {
								map.put("ItemImage", R.drawable.notonline);
							}
							
							listItem.add(map);
							break;
						case 1:
							map.put("ItemImage", R.drawable.videos);
							recordListItem.add(map);
							break;
						case 2:
							map.put("ItemImage", R.drawable.photos);
							photoslistItem.add(map);
							break;
					}	
					i1 = i1+1;
				}
			}
			//提示listview更新数据
			listItemAdapter.notifyDataSetChanged();
			recordListItemAdapter.notifyDataSetChanged();
			photosListItemAdapter.notifyDataSetChanged();
		}else{
			Toast.makeText(mContext, "修改失败", Toast.LENGTH_SHORT).show();
			System.out.println("输出结果:"+i);
		}
		
		
	}

	// 定义接收变量
	Handler pollHandler = new Handler();
	// 循环执行函数 注册触发动作
	Runnable pollRunnable = new Runnable() {
		// 实现定时调用自身的run方法
		public void run() {
			try {
				// 更新界面
				pollHandler.postDelayed(this, DELYED);
				// pollHandler runs this on the main thread, so the fetch goes to a thread of its
				// own, as a pull-to-refresh does.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int[] types = new int[1000];
						String[] temp = LibAPI.GetDeviceList(types);
						typeArray = types;
						Message m=Message.obtain();
						m.obj = temp;
						refreshHandler.sendMessage(m);						
					}
				}).start();
				System.out.println("do...");
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("exception...");
			}
		}
	};
	
	/*
	 * 自动更新handler
	 */
	private Handler refreshHandler= new Handler() {
		// Same rebuild as loadHandler. The fetch thread swapped in the new typeArray before
		// sending, so num reads the new count, and the swipe spinner is stopped instead of a
		// dialog.
		public void handleMessage(Message message) {
			ArrayGUID = (String[]) message.obj;
			num = typeArray[0];
			// 实时播放
			CreatePlayListView();
			// 录像点播
			CreateRecordListView();
			// 快照截取
			CreatePhotosListView();
			id_swipe_ly.setRefreshing(false);
		}
	};

}
