/*
 * Drives a voice-activated recorder. It reads recording parameters and timer bookkeeping from the
 * "setcase" preferences, prepares the storage folder, and starts or stops RecordServer. start()
 * starts and binds the service; once it connects, the binder begins recording and a background
 * thread polls it every 100 ms, posting volume, elapsed seconds and a further count to the
 * handler, which updates the clock, progress bar and VU needle. The isrec, binded, biaozhi and
 * repTime fields are shared by the click path, the handler and the polling thread, and every start
 * or stop writes them back to preferences.
 */
package com.mivolix.luying;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kyview.AdViewLayout;

import java.io.File;

public  class MainActivity extends Activity{
	// UI
	private TextView textshow,textshow1;
	private ImageButton myrec;
	private VUMeter mVU;
	private ProgressBar prgB;
	//广告
	private AdViewLayout adViewLayout;
	//从设置中读取的录音参数 Px、Ps、Combine
	private int px;
	private int ps;
	private int cb;
	//bool型变量，放置与录音服务类的联系
	private boolean binded;
	private  boolean isrec=false;
	private boolean alarmRec;
	//录音服务连接后得到的binder
	private RecordServer.GetInputBinder binder;
	//录音的文件地址
	private File myRecAudioDir,files[];
	private String sdlc;
	//用于判断是否有sd卡
	private boolean hasDir;
	//判断是否暂停录音
	private boolean ispause;
	//三个用于判断录音时长类的int型变量
	private int biaozhi ,repTime, timeMargin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.main);

		//读取保存的设置
		SharedPreferences setcase=getSharedPreferences("setcase",Context.MODE_PRIVATE);

		binded=false;

		px=setcase.getInt("Px", 5);
		ps=setcase.getInt("Ps", 10);
		cb=setcase.getInt("Combine", 0);
		// The folder path is used by creatDirs and is also passed to the service and the list
		// screen under the literal key "/sdcard/record_File/".
		sdlc=setcase.getString("SdLoca", "/sdcard/record_File/");

		// biaozhi and repTime are written back by writeSharedPreferences, while timeMargin is only
		// read here; the handler stops recording at timeMargin only while biaozhi is 2.
		biaozhi=setcase.getInt("biaozhi", 0);
		repTime=setcase.getInt("repTime", 0);
		timeMargin=setcase.getInt("timeMargin", 0);

		textshow=findViewById(R.id.textView1);
		textshow1=findViewById(R.id.textView2);

		mVU=findViewById(R.id.vUMeter1);
		myrec=findViewById(R.id.imageButton1);
		prgB=findViewById(R.id.progressBar1);

		//初始化的一些控件设置
		prgB.setVisibility(View.INVISIBLE);
		textshow1.setVisibility(View.INVISIBLE);
		mVU.setVisibility(View.INVISIBLE);
		//设置标题
		this.setTitle("声控录音"+"_"+"点击红色按钮开始录音");
		// hasDir gates every recording start, both the click path and the alarm auto-start below.
		hasDir=creatDirs();
		if(isrec){
			myrec.setImageResource(R.drawable.stop);
			prgB.setVisibility(View.INVISIBLE);	
			mVU.setVisibility(View.VISIBLE);
			textshow1.setVisibility(View.VISIBLE);
			this.setTitle("正在录音......");
		}

		//如果是定时任务启动的活动，则正确标志位
		alarmRec=this.getIntent().getBooleanExtra("alarmRec", false);
		//点击红色按钮开始进行录音
		myrec.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {	
				myrecClick();			}

		});


		//判断是否是定时器过来的，自动启动录音
		if(alarmRec &&!isrec&&hasDir){
			// Auto-start only happens when the launching intent carries alarmRec true and storage
			// is mounted; biaozhi 1 becomes 2 to mark this run as timer-driven.
			recStart();
			if(biaozhi==1)
				biaozhi=2;
		}

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 0, 0, "设置");
		menu.add(0, 1, 1, "查看");
		menu.add(0, 2, 2, "退出");
		return true;
	} 


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 0:
			setRec(); 
			break;
		case 1:
			listshow();
			break;
		case 2:
			// Exit is refused while recording; otherwise the process ends at once without going
			// through recStop or onDestroy.
			if(!isrec)
				System.exit(0);
			else
				Toast.makeText(getApplicationContext(),"请先停止录音",Toast.LENGTH_LONG).show();
			break;
		}
		return true;
	}
	//录音的点击事件，以及开始或者停止录音的动作
	private void myrecClick(){
		//首先判断是否有sdcard不然不能录音
		if(hasDir){
			//判断是否已经在录音
			if(!isrec){
				recStart();			
			}
			else{
				recStop();
			}
		}
		else Toast.makeText(getApplicationContext(),"没有sdcard卡,软件不能录音！",Toast.LENGTH_LONG).show();
	}
	//开始录音时的动作
	private void recStart(){
		isrec=true;
		myrec.setImageResource(R.drawable.stop);
		prgB.setVisibility(View.INVISIBLE);
		mVU.setVisibility(View.VISIBLE);
		textshow1.setVisibility(View.VISIBLE);
		writeSharedPreferences(isrec);
		//开启录音服务
		start();
		this.setTitle("正在录音......");
	}
	//停止录音时的动作
	private void recStop(){
		isrec=false;
		myrec.setImageResource(R.drawable.rec);
		prgB.setVisibility(View.INVISIBLE);
		mVU.setVisibility(View.INVISIBLE);
		textshow1.setVisibility(View.INVISIBLE);
		//如果是定时任务运行的，则将正确标志置为0
		if(biaozhi==2&&repTime==1)
		{
			// Timer bookkeeping with biaozhi 2: repTime 1 resets both to 0, so the next check no
			// longer matches; repTime 2 or more sets biaozhi back to 1, e.g. biaozhi 2, repTime 3
			// becomes biaozhi 1, repTime 3.
			repTime=0;
			biaozhi=0;
		}
		//用于判断是否是定时任务的活动在运转  在运转则开启 结束录音的标志
		if(biaozhi==2&&repTime>=2)
			biaozhi=1;
		//判断线程是否运转
		if(binded){
			// Clearing binded together with the earlier isrec=false ends the polling thread's loop
			// before the binder is cancelled and unbound.
			binded=false;
			binder.cancel();
			unbindService(conn);
		}
		//关闭录音服务线程
		Intent rec=new Intent(MainActivity.this, RecordServer.class);
		// Operation 101 marks a stop request; start() sends 100.
		rec.putExtra("operation", 101);
		stopService(rec);		
		//停止线程后切换界面为录音界面
		this.setTitle("点击红色按钮开始录音");
		writeSharedPreferences(isrec);
	}

	//开启列表框的动作
	private void listshow(){
		if(!isrec){
			Intent listrec =new Intent(MainActivity.this, ListActivity.class);
			listrec.putExtra("/sdcard/record_File/", sdlc);
			startActivity(listrec);
			// Finishing this activity runs onDestroy, which stops the service and stores IsRec as
			// false.
			finish();
		}
		else
			Toast.makeText(getApplicationContext(),"请先停止录音",Toast.LENGTH_LONG).show();
	}
	//开启设置的功能。
	private void setRec(){
		if(!isrec){
			Intent setrec =new Intent(MainActivity.this, SetingsActivity.class);
			startActivity(setrec);
			finish();
		}
		else
			Toast.makeText(getApplicationContext(),"请先停止录音",Toast.LENGTH_LONG).show();
	}

	//扫描sdcard看看是否有文件夹存在，没有就新建一个文件夹，有就先删除除amr外的所有文件

	private boolean creatDirs(){
		// Returns false only when external storage is not mounted; an existing folder is pruned
		// rather than recreated.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{	
			myRecAudioDir = new File(sdlc);		
			if(!myRecAudioDir.exists())
			{
				myRecAudioDir.mkdirs();
			}
			else
				//如果有文件夹在开始彻底删除文件中的所有文件 除了amr文件
				delfile();
			return true;
		}
		else 
			return false;
	}
	//删除文件目录下除了amr后缀文件外的所有文件；
	private void delfile(){
		// listFiles gives null for a missing or unreadable folder, which skips the loop; names
		// merely containing ".amr" anywhere are kept.
		files=myRecAudioDir.listFiles();
		if(files!=null)
			for(int i=0;i<files.length;i++)  
			{   if(!files[i].getName().contains(".amr"))
				files[i].delete();
			}  

	}
	//退出程序的动作(销毁活动)
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The service is stopped whether or not it was bound, and IsRec is always saved as false.
		if(binded){
			binder.cancel();
			unbindService(conn);
		}
		Intent intent=new Intent(MainActivity.this, RecordServer.class);
		stopService(intent);//停止服务

		isrec=false;
		writeSharedPreferences(isrec);

	}
	/**
	 * 申请进行录音操作的时间处理器
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// arg1 is the volume level, arg2 elapsed seconds and what the count compared with
			// timeMargin.
			int progress=msg.arg1;
			int wt=msg.arg2;
			int zt=msg.what;
			prgB.setProgress(progress);
			// Example: wt 125 gives minute 2 and second 5, shown as "02:05"; minutes above 99 show
			// three digits.
			int minute=wt/60;
			int second=wt%60;

			String min,sec;
			if(minute>=10)
				min=String.valueOf(minute);
			else
				min="0"+minute;
			if(second>=10)
				sec=String.valueOf(second);
			else
				sec="0"+second;
			textshow.setText(min+":"+sec);
			// recStop moves biaozhi to 0 or 1, so this timed stop fires once per timer run.
			if(zt>=timeMargin && biaozhi==2)
				recStop();
			//判断暂停录音后的数字显示

			if(ispause)textshow1.setText("暂停");
			else textshow1.setText(""+progress);
			//根据音量计算指针角度
			if(progress>10)
				mVU.mCurrentAngle=(float) (0.393f+ 2.61*progress/100.0);
			else if(progress>5)
				mVU.mCurrentAngle=(float)(0.393f+2.61*progress/50.0);
			else
				mVU.mCurrentAngle=(float)(0.393f+2.61*progress/20.0);
			// The angle set above is 0.393 plus 2.61 times progress divided by 100, 50 or 20 for
			// progress above 10, above 5, or lower; progress 50 gives 1.698 and progress 8 about
			// 0.811.
			mVU.setRecorder();
		}
	};

	/**
	 * 启动并绑定录音服务，已绑定时直接开始录音
	 */
	public void start(){
		// When already bound the existing binder is reused; otherwise the service is started so it
		// outlives unbinding, then bound, and recording begins in onServiceConnected.
		if(binded)
			binder.start();
		else{
			Intent intent=new Intent(MainActivity.this, RecordServer.class);
			intent.putExtra("operation", 100);
			// The extras use keys "10", "50" and "0" for ps, px and cb.
			intent.putExtra("10", ps);
			intent.putExtra("50", px);
			intent.putExtra("0", cb);
			intent.putExtra("/sdcard/record_File/", sdlc);
			startService(intent);
			bindService(intent,conn,Context.BIND_AUTO_CREATE);
		}
	}
	private ServiceConnection conn=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// binded is set before listenProgress so the polling loop's condition holds when the
			// thread starts.
			binder=(RecordServer.GetInputBinder)service;
			binded=true;
			binder.start();
			listenProgress();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing binded ends the polling loop on its next check.
			binded=false;
		}
	};

	//返回键和Home键转到桌面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Home open the home screen instead of finishing this activity, so onDestroy does
		// not stop an ongoing recording.
		PackageManager pm = this.getPackageManager(); 
		ResolveInfo resolveInfo = pm.resolveActivity 
				( 
						new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0 
				); 

		switch (keyCode) { 
		case KeyEvent.KEYCODE_BACK: 
		case KeyEvent.KEYCODE_HOME: 
			ActivityInfo ai = resolveInfo.activityInfo; 
			Intent startIntent = new Intent(Intent.ACTION_MAIN); 
			startIntent.addCategory(Intent.CATEGORY_LAUNCHER); 
			startIntent.setComponent(new ComponentName(ai.packageName, ai.name)); 
			startActivitySafely(startIntent); 
			return true; 
		default: 
			return super.onKeyDown(keyCode, event);
		} 
	}
	//安全启动活动
	private void startActivitySafely(Intent intent) { 
		// NEW_TASK is added because the target activity belongs to another task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		try { 
			startActivity(intent); 
		} catch (ActivityNotFoundException e) { 
			Toast.makeText(this, "null", Toast.LENGTH_SHORT).show(); 
		} catch (SecurityException e) { 
			Toast.makeText(this, "null", Toast.LENGTH_SHORT).show(); 
		} 
	}
	//监听录音服务中的传递过来的录音数据，进行布局
	private void listenProgress(){
		new Thread(){
			public void run(){
				// Polls until a stop or disconnect clears either flag, sending one message about
				// every 100 ms.
				while(binded && isrec){  					
					int progress=binder.getProgress();
					ispause=binder.getisPause();
					int wt=binder.getwWt();
					int zt=binder.getwZt();
					Message msg=handler.obtainMessage();
					msg.arg1=progress;
					msg.arg2=wt;
					msg.what=zt;					
					handler.sendMessage(msg);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
				}
			}
		}.start();

	}
	/**
	 * commit writes synchronously, so the values are stored before the method returns.
	 */
	private void writeSharedPreferences(boolean isRecording){
		SharedPreferences setcase=getSharedPreferences("setcase",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=setcase.edit();
		editor.putBoolean("IsRec", isRecording);
		editor.putInt("repTime",repTime);
		editor.putInt("biaozhi",biaozhi);
		editor.commit();
	}
}
