/*
 * Plays a live camera stream in an Activity and lets the user steer the camera. Once the surface
 * exists, one background thread pulls video frames from LibAPI and draws them, and a second plays
 * its PCM audio. Touch and click listeners send pan, tilt and zoom commands through
 * LibAPI.DomeControl, save PNG snapshots of the current frame and start or stop recordings. A
 * Timer task reads DeviceListActivity's static alarm arrays and posts ALARM_TRUE to a Handler on
 * the main looper, which fills the alarm text views. Both decode loops run until isExit is set in
 * surfaceDestroyed or onDestroy.
 */
package com.fenrilio.cuplatform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class PlayActivity extends Activity {
	private static final String TAG = "PlayActivity";
	private int index;
	
	private ImageButton btnLeft;
	private ImageButton btnLeft_f;
	private ImageButton btnRight;
	private ImageButton btnRight_f;
	private ImageButton btnUp;
	private ImageButton btnUp_f;
	private ImageButton btnDown;
	private ImageButton btnDown_f;
	private ImageButton btnZoomIn;
	private ImageButton btnZoomIn_f;
	private ImageButton btnZoomOut;
	private ImageButton btnZoomOut_f;
	private ImageButton btnRecord;
	private ImageButton btnRecord_f;
	/**
	 * The timer first fires after delay (2000 ms) and then every period (2500 ms).
	 */
	private Timer mTimer =null ;
    private TimerTask mTimerTask = null;
    private final int delay= 2000;
    private final int period = 2500;
    /**
     * Message codes for mHandler; they share the what values with LOW_RESOLUTION, so they must
     * stay distinct from 0 to 2.
     */
    private final int ALARM_TRUE = 5;
    private final int ALARM_FALSE = 6;
    private final int CONTROL_MSG = 7;
    /**
     * Six strings, shown in pairs on the three alarm text views; the timer task replaces this
     * reference with a row of DeviceListActivity.ArrayAlarmStr.
     */
    private String ArrayAlarmStr[]= new String[6];
    private int AlarmID = 0;
    private String AlarmDate = null;
    /**
     * dev_index marks the first zero slot in DeviceListActivity.ArrayAlarmID, and alarm_index
     * cycles below it, one step per timer tick.
     */
    private int dev_index = 0;
    private int alarm_index = 0;
	private TextView TextViewAir = null;
	private TextView TextViewSoil = null; 
	private TextView TextView_LX_AT = null; 
	private TextView TextView_Channel = null; 
	/**
	 * Passed as the speed argument to every DomeControl call.
	 */
	private final int CtlSpeed = 2;
	/**
	 * Loop condition for both decode threads: cleared in surfaceCreated, set in surfaceDestroyed
	 * and onDestroy.
	 */
	private boolean isExit      = false;
	/**
	 * A value of 1 sends snapshots and recordings to /sdcard when external storage is mounted; any
	 * other value keeps them in the app's files directory.
	 */
	private int InSDCard;
	private String strName = "";
	private String strGUID = "";
	/**
	 * While true, the video loop only sleeps, so mBitmap is not replaced while takePhoto
	 * compresses it.
	 */
	private boolean isTakePhoto = false;
	private boolean isRecording  = false;
	private boolean isFullScreen = false;
	private boolean isPTZStart   = false;
	/**
	 * The video thread creates a new bitmap on each pass, takePhoto reads it, and onDestroy
	 * recycles it.
	 */
	public  Bitmap  mBitmap      = null;
	private Handler mHandler	 = null;
	private Thread  Vthread      = null;
	protected SurfaceView sfv;
	protected SurfaceHolder sfh;
	
	private final int LOADING_VIDEO = 0;
	private final int LOADING_FAIL = 1;
	private final int LOW_RESOLUTION = 2;
	private int deviceWidth;
	private int deviceHeight;
	/**
	 * Size of the area drawn on the surface, which is also the upper bound for the decode bitmap
	 * width.
	 */
	private int scaleWidth;
	private int scaleHeight;
	private float scaleXY;
	private boolean LOW_RESOLUTION_MSG = false;
	/**
	 * Width-to-height ratios of the surface: in portrait the height is width / 1.25, so a 1080 px
	 * wide screen gives 864.
	 */
	private float Hscale = 1.5f;
	private float Vscale = 1.25f;
	/**
	 * Width and height of the decode bitmap, handed to LibAPI.getVideoFrame, and overwritten with
	 * the view size when the stream is wider than the view.
	 */
	public  int  VideoParams[] = {352,288};
	
	private int stream_type = 1;
	private Thread Athread    = null;
	/**
	 * Filled by LibAPI.GetAudioParam; the two values multiplied by 8 give the expected audio
	 * packet size.
	 */
	public int     AudioParams[] = new int[2];
	private AudioTrack track;
	private ImageButton mAudioBTN = null;
	public short[] AudioArray = null;
	protected static final int RESULT_CODE = 1;
	private Thread dirThread	= null;
	private int left = 0,right= 0,top = 0,down = 0,min = 0,mout = 0;
	/**
	 * Result of the last getVideoFrame call; a value above zero means a frame was drawn, which
	 * takePhoto checks before saving.
	 */
	int frame_rate = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The extras are read before initYuntaiControl, because it shows strName in the camera
        // name view.
        Bundle bundle = this.getIntent().getExtras();
		index = bundle.getInt("INDEX");
		strName = bundle.getString("name");
		strGUID = bundle.getString("GUID");
		InSDCard = bundle.getInt("INSDCARD");
		initYuntaiControl();
		initVideoPlayParam();
		TextViewAir = (TextView)findViewById(R.id.alarmtextView1); 
		TextViewSoil = (TextView)findViewById(R.id.alarmtextView2);
		TextView_LX_AT = (TextView)findViewById(R.id.alarmtextView3);
		TextView_Channel = (TextView)findViewById(R.id.textView_channel);
		// onCreate runs on the UI thread, so this handler is bound to the main looper, and
		// handleMessage may change views directly.
		mHandler = new MessageHandler(Looper.myLooper());
		CreateTimerTask();
    }
    
    private void initVideoPlayParam()
    { 
    	DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        deviceWidth  = dm.widthPixels;    
        deviceHeight = dm.heightPixels;
       
		sfv = (SurfaceView)findViewById(R.id.SurfaceViewID);
		sfv.setOnClickListener(onListener);
		ViewGroup.LayoutParams lp = sfv.getLayoutParams();
		scaleWidth  = deviceWidth; 
		lp.width    = scaleWidth ;
		// The portrait height follows from the width and Vscale, for example 720 / 1.25 = 576.
		scaleHeight = (int)(scaleWidth*1.0/Vscale);
		lp.height   = scaleHeight;
		sfv.setLayoutParams(lp);
		
		sfh = sfv.getHolder();
		sfh.setKeepScreenOn(true);
		// The callback starts the decode threads only once the surface exists, because the video
		// loop locks its canvas.
		sfh.addCallback(new MyCallBack());
    }
    
    private void initYuntaiControl()
    {
    	TextView TextCameraName = (TextView) findViewById(R.id.cameraname);
    	TextCameraName.setText(strName);
    	
    	mAudioBTN = (ImageButton)findViewById(R.id.btn_openAudio);
        mAudioBTN.setOnClickListener(onListener);
    	
		btnLeft = (ImageButton)findViewById(R.id.leftbtn);
		btnLeft.setOnTouchListener(onTouchListener);
		btnRight = (ImageButton)findViewById(R.id.rightbtn);
		btnRight.setOnTouchListener(onTouchListener);
		btnUp = (ImageButton)findViewById(R.id.upbtn);
		btnUp.setOnTouchListener(onTouchListener);
		btnDown = (ImageButton)findViewById(R.id.downbtn);
		btnDown.setOnTouchListener(onTouchListener);
		btnZoomIn = (ImageButton)findViewById(R.id.zoominbtn);
		btnZoomIn.setOnClickListener(onListener);
		btnZoomOut = (ImageButton)findViewById(R.id.zoomoutbtn);
		btnZoomOut.setOnClickListener(onListener);
		ImageButton takephotobtn = (ImageButton)findViewById(R.id.takephotobtn);
		takephotobtn.setOnClickListener(onListener);
		btnRecord = (ImageButton)findViewById(R.id.recordbtn);
		btnRecord.setOnClickListener(onListener);
		btnRecord_f = (ImageButton)findViewById(R.id.recordbtn_f);
		btnRecord_f.setOnClickListener(onListener);
		
		btnLeft_f = (ImageButton)findViewById(R.id.leftbtn_f);
		btnLeft_f.setOnTouchListener(onTouchListener);
		btnRight_f = (ImageButton)findViewById(R.id.rightbtn_f);
		btnRight_f.setOnTouchListener(onTouchListener);
		btnUp_f = (ImageButton)findViewById(R.id.upbtn_f);
		btnUp_f.setOnTouchListener(onTouchListener);
		btnDown_f = (ImageButton)findViewById(R.id.downbtn_f);
		btnDown_f.setOnTouchListener(onTouchListener);
		btnZoomIn_f = (ImageButton)findViewById(R.id.zoominbtn_f);
		btnZoomIn_f.setOnClickListener(onListener);
		btnZoomOut_f = (ImageButton)findViewById(R.id.zoomoutbtn_f);
		btnZoomOut_f.setOnClickListener(onListener);
		ImageButton takephotobtn_f = (ImageButton)findViewById(R.id.takephotobtn_f);
		takephotobtn_f.setOnClickListener(onListener);
    }
    
    protected void CreateTimerTask() 
    {
        // The guard keeps this method from creating a second task.
        if (mTimerTask == null) 
        {
            mTimerTask = new TimerTask() 
            {
				@Override
                public void run() 
                {                      
                    Message msg = new Message();
                    // Until DeviceListActivity has filled its alarm array, each tick does nothing.
                    if(DeviceListActivity.ArrayAlarmID == null)
                    {
                    	return;
                    }
                	// Moves dev_index to the first zero ID and never moves it back. With IDs {7,
                	// 9, 0, ...}, it stops at 2.
                	while(DeviceListActivity.ArrayAlarmID[dev_index] != 0)
                	{
                		dev_index++;
                	}
                    // Wraps the cycle, so with dev_index 2 the ticks show slots 0, 1, 0, 1 and so
                    // on. If dev_index is 0, the slot read is always 0, its ID is zero, and
                    // nothing is posted.
                    if( alarm_index >= dev_index )
                    {
                        alarm_index = 0;
                    }
                    AlarmID = DeviceListActivity.ArrayAlarmID[alarm_index];
   
                    if(AlarmID != 0)
                    {
                    	if(DeviceListActivity.ArrayAlarmStr != null)
                    	{
                    		ArrayAlarmStr = DeviceListActivity.ArrayAlarmStr[alarm_index];
                    	}
                    	if(DeviceListActivity.ArrayDate != null)
                    	{
                    		// ArrayDate holds two entries per alarm, and the odd one is shown, so
                    		// alarm_index 1 reads ArrayDate[3].
                    		AlarmDate = DeviceListActivity.ArrayDate[1+alarm_index*2];
                    	}
                        // This runs on the Timer thread, so the view updates are handed to
                        // mHandler on the UI thread.
                        msg.what = ALARM_TRUE;
                        mHandler.sendMessage(msg);
                    }
                    alarm_index++;
                }
            }; 
            // A Timer is created and scheduled only once; onDestroy cancels it.
            if (mTimer == null) 
            {
                mTimer = new Timer();
                mTimer.schedule( mTimerTask, delay, period);
            }
        }
    }
    
    
	private void StartDecode_Video()
	{
		try
		{  
			// Playback forces portrait, so the view sizes computed in onCreate hold when decoding
			// starts.
			if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} 
			while (!isExit) {
				if(isTakePhoto == false)
				{ 
					long startTime = System.currentTimeMillis();
					frame_rate = 0; 
					// A stream narrower than the view keeps its own size. A wider one is cut down
					// to the view size, so with a 1080×864 view a 1280-wide stream becomes
					// 1080×864.
					if(VideoParams[0] < scaleWidth )
					{
						mBitmap = Bitmap.createBitmap(VideoParams[0], VideoParams[1], Bitmap.Config.RGB_565);
					}
					else
					{
						VideoParams[0] = scaleWidth;
						VideoParams[1] = scaleHeight;
						mBitmap = Bitmap.createBitmap(VideoParams[0], VideoParams[1], Bitmap.Config.RGB_565);
					}
					
					// Fills mBitmap and returns the frame rate; zero or less means that no frame
					// was ready.
					frame_rate = LibAPI.getVideoFrame(VideoParams, mBitmap);
					if(frame_rate >0){
						// Passing a null source rect stretches the whole bitmap over the view
						// area.
						Rect rect = new Rect(0, 0, scaleWidth, scaleHeight);
						Canvas canvas =sfh.lockCanvas(rect);
		            	canvas.drawBitmap(mBitmap, null, rect, null);
			            sfh.unlockCanvasAndPost(canvas);
			    		
			    		// Shows the toast once when the stream is narrower than a third of the
			    		// view, for example 352 × 3 = 1056 < 1080. onConfigurationChanged resets
			    		// the flag on return to portrait.
			    		if( (3*VideoParams[0] < scaleWidth) && (LOW_RESOLUTION_MSG == false) ){
			    			LOW_RESOLUTION_MSG = true;
			    			mHandler.sendMessage(mHandler.obtainMessage(LOW_RESOLUTION));
		    		    }
			            
			            // sleep for the rest of the frame interval
			            int nConsume_Time  = (int) (1000.0/frame_rate - (System.currentTimeMillis() - startTime) - 5);
			            if(nConsume_Time>0){
			            	Thread.sleep(nConsume_Time);
			            }
		            }else{
		            	// No frame was ready; the loop polls again after 10 ms.
		            	Thread.sleep(10);
		            }
				}	
				else
				{
					// Idles while a snapshot is being saved.
					Thread.sleep(20);
				}

			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	private void StartDecode_Audio()
	{
		try
		{  
			int buftime = 8;
			int sampleRateInHz = 8000;
			int PacketCount = 0; 
			
			// Polls every 20 ms until GetAudioParam returns 0, or until exit is requested.
			while (!isExit && LibAPI.GetAudioParam(AudioParams) != 0) 
			{
				Thread.sleep(20);
			}
			// For example, AudioParams {1, 160} gives 1280. This number is used both as the
			// AudioTrack buffer size and as the required length of each frame array.
			PacketCount  = AudioParams[0]*8*AudioParams[1];
			// The track is fixed at 8000 Hz, mono, 16-bit PCM whatever AudioParams holds.
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, PacketCount, AudioTrack.MODE_STREAM);
			// If the track fails to initialise, playback is skipped, but the track is still
			// released below.
			if(track.getState() == AudioTrack.STATE_INITIALIZED)
			{
				track.play(); 

				while (!isExit) 
				{ 
					AudioArray = LibAPI.GetAudioFrame(buftime);
					// Frames that are null or of any other length are dropped, and the loop waits
					// 10 ms.
					if( AudioArray != null && (AudioArray.length == PacketCount) )
					{
						track.write(AudioArray, 0,AudioArray.length);
					}
					else
					{
						Thread.sleep(10);
					}
				}
				track.stop();
			}
			track.release();
			track = null; 
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	class MessageHandler extends Handler
	{
		public MessageHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case LOW_RESOLUTION:
				runOnUiThread(new Runnable(){
					public void run()
					{
						Toast.makeText(PlayActivity.this, "解析视频中!", Toast.LENGTH_SHORT).show(); 
					}
		  		});
				break;
			case ALARM_TRUE:	
				// The "%1$#10x" format prints AlarmID in hex with a 0x prefix, right-aligned to 10
				// characters, so 255 becomes "      0xff".
				TextView_Channel.setText(String.format("%1$#10x", AlarmID) + "\t\t" + AlarmDate);
				// Reads indices 0 to 5, so every row in ArrayAlarmStr needs at least six entries.
				TextViewAir.setText(ArrayAlarmStr[0]+'\n'+ArrayAlarmStr[1]);
				TextViewSoil.setText(ArrayAlarmStr[2]+'\n'+ArrayAlarmStr[3]);
				TextView_LX_AT.setText(ArrayAlarmStr[4]+'\n'+ArrayAlarmStr[5]);
				break;
			case CONTROL_MSG:
				runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						Toast.makeText(PlayActivity.this, "", Toast.LENGTH_SHORT).show();
					}
				});
				break;
				
			default:
				break;
			}
		}

	}
	
    class MyCallBack implements SurfaceHolder.Callback{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		{
		
		}
		@Override
		public void surfaceCreated(SurfaceHolder holder) 
		{  
			// Must be cleared before the threads start, or both loops would end on their first
			// check.
			isExit = false;
			Vthread = new Thread(new Runnable() {
				public void run() {
					StartDecode_Video();
				}
			});
			Vthread.start();

			Athread = new Thread(new Runnable() 
			{
				public void run()
				{
					StartDecode_Audio();
				}
			});
			Athread.start();
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if( Vthread != null ){
				Log.v(TAG, "surfaceDestroyed called");
				boolean retry = true;
				// isExit also ends the audio loop, until surfaceCreated clears it for the new
				// threads. Only the video thread is joined, retrying on interrupt, so drawing
				// stops before the surface goes away.
				isExit = true; 
				while (retry) {
		            try{
		            	Vthread.join();
		                retry = false;
		            } catch (InterruptedException e) {
		            }
		        }
			}
		}
    }
    

	View.OnTouchListener onTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event){ 
			// The normal and the _f variant of each direction share one branch.
			if(v.getId()==R.id.leftbtn || v.getId()==R.id.leftbtn_f){
				// The left branch disables the other directions on every touch event; the other
				// branches do so only on ACTION_DOWN.
				closeBtn(1); 
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					
					System.out.println("开始向左");
					// Argument 1 starts the motion and 0 stops it; a return of 0 counts as
					// success.
					if ( LibAPI.DomeControl(index,1,CtlSpeed,"PL") == 0 ){
						TextViewAir.setText("云台向左");
					}else{
						TextViewAir.setText("操作无效");
					}
					
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					  // The stop command runs on a new thread. Its result goes back to the UI
					  // thread through dirHandler, which re-enables the buttons.
					  new Thread(new Runnable(){
						  @Override
						  public void run(){
							int result = LibAPI.DomeControl(index,0,CtlSpeed,"PL");
							Message msg = Message.obtain();
							msg.obj = result;
							dirHandler.sendMessage(msg);
						  }      		  
				      }).start();		
				}
			
			}else if(v.getId()==R.id.rightbtn || v.getId()==R.id.rightbtn_f){
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					closeBtn(2); 
					
					System.out.println("开始向右");
					if ( LibAPI.DomeControl(index,1,CtlSpeed,"PR") == 0 ){
						TextViewAir.setText("云台向右");
					}else{
						TextViewAir.setText("操作无效");
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					  new Thread(new Runnable(){
						  @Override
						  public void run(){
							int result = LibAPI.DomeControl(index,0,CtlSpeed,"PR");
							Message msg = Message.obtain();
							msg.obj = result;
							dirHandler.sendMessage(msg);
						  }      		  
				      }).start();
				}
			}else if(v.getId()==R.id.upbtn || v.getId()==R.id.upbtn_f){
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					closeBtn(3); 
					
					int ret = LibAPI.DomeControl(index,1,CtlSpeed,"TU");
					System.out.println("开始向上");
					if ( ret == 0 ){
						TextViewAir.setText("云台向上");
					}else{
						TextViewAir.setText("操作无效");
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					  new Thread(new Runnable(){
						  @Override
						  public void run(){
							int result = LibAPI.DomeControl(index,0,CtlSpeed,"TU");
							Message msg = Message.obtain();
							msg.obj = result;
							dirHandler.sendMessage(msg);
						  }      		  
				      }).start();
				}
			}else if(v.getId()==R.id.downbtn || v.getId()==R.id.downbtn_f){
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					closeBtn(4); 
					
					System.out.println("开始向下");
					if ( LibAPI.DomeControl(index,1,CtlSpeed,"TD") == 0 ){
						TextViewAir.setText("云台向下");
					}else{
						TextViewAir.setText("操作无效");
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					  new Thread(new Runnable(){
						  @Override
						  public void run(){
							int result = LibAPI.DomeControl(index,0,CtlSpeed,"TD");
							Message msg = Message.obtain();
							msg.obj = result;
							dirHandler.sendMessage(msg);
						  }      		  
				      }).start();
				}
			}
			// Returning true consumes the event, so the view keeps receiving the ACTION_UP that
			// sends the stop.
			return true;
		}
	};
	
	/**
	 * Created in a field initializer while the Activity is built on the UI thread, so it handles
	 * messages there.
	 */
	Handler dirHandler = new Handler(){
		public void handleMessage(Message msg){
			// msg.obj carries the autoboxed Integer set by the stop threads.
			int result = (Integer) msg.obj;
			if(result == 0){
				System.out.println("停止成功"); 
				// Buttons come back only after a successful stop; the status text is cleared
				// either way.
				openBtn();
			}else{
				System.out.println("停止失败");
			}
			TextViewAir.setText("");
		}      	 	
	};
	 	
	View.OnClickListener onListener = new View.OnClickListener(){
		@Override
        public void onClick(View v){ 
            switch(v.getId()){
			case R.id.zoominbtn:
			case R.id.zoominbtn_f:
				// Sends only the start command (argument 1), then re-enables all buttons.
				if (LibAPI.DomeControl(index,1,CtlSpeed,"ZIN") == 0)
					TextViewAir.setText("ZIN");
				else
					TextViewAir.setText("操作无效");
				
				openBtn(); 
                break;
			case R.id.zoomoutbtn:
			case R.id.zoomoutbtn_f:
				if (LibAPI.DomeControl(index,1,CtlSpeed,"ZOUT") == 0)
					TextViewAir.setText("ZOUT");
				else
					TextViewAir.setText("操作无效"); 
				openBtn();
                break;
                
			case R.id.takephotobtn:
			case R.id.takephotobtn_f:
				// Set before takePhoto so the video loop stops replacing mBitmap.
				isTakePhoto = true;
				takePhoto();
				break;
				
			case R.id.recordbtn:
			case R.id.recordbtn_f:
				if( !isRecording ){
					// startRecord returns LibAPI.StartRecord's result, and any value of 0 or more
					// counts as success.
					if (startRecord()>=0) {	
						isRecording = true;
						btnRecord.setBackgroundResource(R.drawable.recording);
						btnRecord_f.setBackgroundResource(R.drawable.recording_f);
						TextViewAir.setText("录像中");
					}else{
						isRecording = false;
						TextViewAir.setText("录像失败");
					}
				}else{
					// Flag and icons are reset before StopRecord's result is known, and both
					// outcomes end with the same status text.
					isRecording = false;
					btnRecord.setBackgroundResource(R.drawable.a2_7);
					btnRecord_f.setBackgroundResource(R.drawable.record_yt);
					
					if (LibAPI.StopRecord() == 0) {
						TextViewAir.setText("录像结束");
					}else {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							}finally{
								TextViewAir.setText("录像结束");
							}
					}
				}
				break;	
				
			case R.id.SurfaceViewID:
				// There is no break here, so a tap on the video also toggles audio in the next
				// case.
				isFullScreen = !isFullScreen;
			case R.id.btn_openAudio:
				
				// stream_type starts at 1. A click takes it to 2, which wraps to 0 and resumes the
				// track; the next click takes 0 to 1 and pauses it.
				stream_type++;
				if(stream_type>1){
					stream_type = 0;
					Log.v("TAG","change stream_type to " + stream_type);
					mAudioBTN.setBackgroundResource(R.drawable.microphone_on);
		    		if(track != null){
				        if(track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING){
				        	track.play();
				        }
		    		}
				  
				}else if(stream_type == 1){
					
					Log.v("TAG","change stream_type to " + stream_type);
					mAudioBTN.setBackgroundResource(R.drawable.microphone_off);
					if(track != null){
						if(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){ 
							track.pause();
						}
				   }
				} 
				break;
				
            }
            // Toggles on every click, whichever view sent it.
            isPTZStart = isPTZStart ? false : true;
        }
    };
    
    /**
     * The parameter shadows the index field. Values 1 to 4 are left, right, up and down; the other
     * three directions are disabled in both layouts, and zoom is left alone.
     */
    public void closeBtn(int index){
    	switch(index){
    		case 1:
    			btnRight.setEnabled(false);
    			btnRight_f.setEnabled(false); 
    			btnUp.setEnabled(false);
    			btnUp_f.setEnabled(false);
    			btnDown.setEnabled(false);
    			btnDown_f.setEnabled(false);
    			break;
    		case 2:
    			btnLeft.setEnabled(false);
    			btnLeft_f.setEnabled(false);
    			btnUp.setEnabled(false);
    			btnUp_f.setEnabled(false);
    			btnDown.setEnabled(false);
    			btnDown_f.setEnabled(false);
    			break;
    		case 3:
    			btnLeft.setEnabled(false);
    			btnLeft_f.setEnabled(false);
    			btnRight.setEnabled(false);
    			btnRight_f.setEnabled(false);
    			btnDown.setEnabled(false);
    			btnDown_f.setEnabled(false);
    			break;
    		case 4:
    			btnLeft.setEnabled(false);
    			btnLeft_f.setEnabled(false);
    			btnRight.setEnabled(false);
    			btnRight_f.setEnabled(false);
    			btnUp.setEnabled(false);
    			btnUp_f.setEnabled(false);
    			break;
    		default:
    			break;
    	}
    }
    
    /**
     * Re-enables every direction and zoom button in both layouts.
     */
    public void openBtn(){
    	 btnLeft.setEnabled(true);
    	 btnLeft_f.setEnabled(true);
    	    btnRight.setEnabled(true);
    	    btnRight_f.setEnabled(true);
    		btnUp.setEnabled(true);
    		btnUp_f.setEnabled(true);
    		btnDown.setEnabled(true);
    		btnDown_f.setEnabled(true);
    		btnZoomIn.setEnabled(true);
    		btnZoomIn_f.setEnabled(true);
    		btnZoomOut.setEnabled(true);
    		btnZoomOut_f.setEnabled(true);
    }
    
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    WindowManager.LayoutParams attrs = getWindow().getAttributes();
	    
	    // Landscape swaps the sizes captured in onCreate, so a 1080×1920 capture gives a 1920×1080
	    // surface.
	    if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
	    {
	    	ViewGroup.LayoutParams lp = sfv.getLayoutParams();
	    	scaleXY = Hscale;
			scaleWidth = deviceHeight;
			scaleHeight = deviceWidth;
			lp.width  = scaleWidth; 
			lp.height = scaleHeight;
			sfv.setLayoutParams(lp); 

	        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;   
	        findViewById(R.id.ytline).setVisibility(View.GONE); 
	        findViewById(R.id.TopPanelLine).setVisibility(View.GONE); 
	        findViewById(R.id.CamNameLine).setVisibility(View.GONE); 
	        ((RelativeLayout) findViewById(R.id.surfaceline)).setGravity(Gravity.CENTER);
	        findViewById(R.id.fullscreenbar).setVisibility(View.VISIBLE); 
	        findViewById(R.id.widget_layout_info).setVisibility(View.GONE); 

	    } 
	    else 
	    {
	    	// Lets the low-resolution toast show again once back in portrait.
	    	LOW_RESOLUTION_MSG = false;
	    	ViewGroup.LayoutParams lp = sfv.getLayoutParams();
	    	scaleXY = Vscale;
			scaleWidth = deviceWidth;
			scaleHeight = (int)(scaleWidth*1.0/scaleXY);
			lp.width  = scaleWidth; 
			lp.height = scaleHeight;
			sfv.setLayoutParams(lp); 

	        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	        findViewById(R.id.ytline).setVisibility(View.VISIBLE); 
	        findViewById(R.id.TopPanelLine).setVisibility(View.VISIBLE); 
	        findViewById(R.id.CamNameLine).setVisibility(View.VISIBLE);   
	        findViewById(R.id.fullscreenbar).setVisibility(View.GONE); 
	        findViewById(R.id.widget_layout_info).setVisibility(View.VISIBLE); 
	    }
	    // The flag changes take effect only when the attributes are written back.
	    getWindow().setAttributes(attrs);
	}
	
	@SuppressLint("SimpleDateFormat")
	protected void takePhoto(){ 
		try {
			// Gives the video loop time to see isTakePhoto and move to its 20 ms idle branch.
			Thread.sleep(20);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		 
		// Nothing is saved unless a bitmap exists and the last decode produced a frame.
		if(mBitmap != null && frame_rate > 0) 
		{
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
			String date = sDateFormat.format(new java.util.Date()); 
			String sDir = this.getApplicationContext().getFilesDir().getAbsolutePath();
			if(1 == InSDCard){
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					sDir = "/sdcard";
				}else{
					Toast.makeText(this, "无SD卡,保存在手机内存中。", Toast.LENGTH_SHORT).show();
				}
			}
			// The path becomes <base>/camviewer/picture/<GUID>/, and the file is named with the
			// pattern yyyyMMdd-HHmmss plus .png.
			sDir += "/camviewer/picture/";
			String path = sDir + strGUID;
			File destDir = new File(path);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			File file = new File(path + "/" + date + ".png");
			Log.v("TAG", sDir);
			try {
				// A failure here is only logged; opening the stream below decides whether the save
				// goes on.
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			FileOutputStream fileOut = null;
			try {
				fileOut = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				isTakePhoto = false;
				Toast.makeText(this, "拍照失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// PNG is lossless, so the quality value of 100 has no effect.
			mBitmap.compress(CompressFormat.PNG, 100, fileOut);
			try {
				fileOut.flush();
				fileOut.close();		
				isTakePhoto = false;
				Toast.makeText(this, "拍照成功", Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		// Cleared on every path so the video loop resumes.
		isTakePhoto = false;
	}
	
	protected int startRecord() { 
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
		String date = sDateFormat.format(new java.util.Date());
		String sDir = this.getApplicationContext().getFilesDir().getAbsolutePath();
		if(1 == InSDCard){
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				sDir = "/sdcard";
			}else{
				Toast.makeText(this, "无SD卡,保存在手机内存中。", Toast.LENGTH_SHORT).show();
			}
		}
		sDir += "/camviewer/record/";
		// Recordings use the same storage choice as snapshots, under
		// <base>/camviewer/record/<GUID>/.
		sDir += strGUID;
		File destDir = new File(sDir);
		if (!destDir.exists()) {
			destDir.mkdirs();
			Log.v("TAG",sDir);
		}
		sDir = sDir + "/" + date + ".dat";
		// Returns LibAPI.StartRecord's status unchanged; the caller treats negative values as
		// failure.
		return LibAPI.StartRecord(sDir);
	} 
    
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends both decode loops, and cancelling the timer stops further ALARM_TRUE posts.
		isExit = true;
		isPTZStart = false; 
		Log.v(TAG, "system call onDestroy");
		LibAPI.StopPlay();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		finish();
	}

}
