/*
 * Edits the recording settings kept in the SharedPreferences "setcase" and schedules the timed
 * recording. onCreate fills the fields from the stored values. save() checks every field, writes
 * them all at once, then sets, repeats or cancels an AlarmManager alarm that opens MainActivity
 * with alarmRec set. Both saving and back return by starting MainActivity.
 */
package com.mivolix.luying;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Calendar;

//设置录音参数和定时录音
public class SetingsActivity extends Activity {
	private EditText pxText, psText, sdText, timeText, lenText;
	private CheckBox cbBox;
	private Spinner repSpinner;
	private SharedPreferences setcase;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setings);
		setcase=getSharedPreferences("setcase", Context.MODE_PRIVATE);
		pxText=findViewById(R.id.editText1);
		psText=findViewById(R.id.editText2);
		sdText=findViewById(R.id.editText3);
		timeText=findViewById(R.id.editText4);
		lenText=findViewById(R.id.editText5);
		cbBox=findViewById(R.id.checkBox1);
		repSpinner=findViewById(R.id.spinner1);
		// Spinner positions 0, 1 and 2 are stored as repTime and mean no alarm, one alarm, or a
		// daily alarm.
		repSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"不定时", "一次", "每天"}));
		//显示保存的设置，默认值与MainActivity相同
		pxText.setText(""+setcase.getInt("Px", 5));
		psText.setText(""+setcase.getInt("Ps", 10));
		sdText.setText(setcase.getString("SdLoca", "/sdcard/record_File/"));
		cbBox.setChecked(setcase.getInt("Combine", 0)==1);
		repSpinner.setSelection(setcase.getInt("repTime", 0));
		timeText.setText(setcase.getString("startTime", "00:00"));
		// timeMargin is stored in seconds and shown in minutes; 120 is shown as "2".
		lenText.setText(""+setcase.getInt("timeMargin", 0)/60);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				save();
			}
		});
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	//检查并保存设置，设定定时录音的闹钟
	private void save(){
		String px=text(pxText), ps=text(psText), sd=text(sdText), time=text(timeText), len=text(lenText);
		// Names only the first bad field. Px allows up to 3 digits, Ps up to 5 and the length up
		// to 4. The time accepts H:MM or HH:MM from 0:00 to 23:59, so "8:30" passes and "24:00"
		// fails. An empty folder is the only folder check.
		String bad=!px.matches("\\d{1,3}") ? "声音阈值" : !ps.matches("\\d{1,5}") ? "静音秒数"
				: sd.length()==0 ? "录音文件夹" : !time.matches("([01]?\\d|2[0-3]):[0-5]\\d") ? "定时开始时间"
				: !len.matches("\\d{1,4}") ? "定时录音分钟数" : null;
		// On any bad field nothing is written and the activity stays open.
		if(bad!=null){
			Toast.makeText(getApplicationContext(), bad+"填写有误", Toast.LENGTH_SHORT).show();
			return;
		}
		int rep=repSpinner.getSelectedItemPosition();
		// Minutes are stored as seconds (1 becomes 60), and biaozhi is 1 whenever a timer is
		// chosen.
		setcase.edit().putInt("Px", Integer.parseInt(px)).putInt("Ps", Integer.parseInt(ps))
				.putInt("Combine", cbBox.isChecked() ? 1 : 0).putString("SdLoca", sd)
				.putInt("repTime", rep).putString("startTime", time)
				.putInt("timeMargin", Integer.parseInt(len)*60).putInt("biaozhi", rep>0 ? 1 : 0).commit();
		//定时到了打开MainActivity并自动录音
		Intent rec=new Intent(this, MainActivity.class).putExtra("alarmRec", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The same request code and intent give the same PendingIntent on every save, so a new
		// alarm replaces the earlier one and cancel removes it.
		PendingIntent pi=PendingIntent.getActivity(this, 0, rec, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am=(AlarmManager)getSystemService(Context.ALARM_SERVICE);
		String[] hm=time.split(":");
		Calendar c=Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
		c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// A time not later than now moves to tomorrow; saving 08:30 at 09:00 schedules tomorrow at
		// 08:30.
		if(c.getTimeInMillis()<=System.currentTimeMillis())
			c.add(Calendar.DATE, 1);
		if(rep==0)
			am.cancel(pi);
		else if(rep==1)
			am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		else
			am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
		// Leaves through onBackPressed, which starts MainActivity, as the back button does.
		onBackPressed();
	}
	private static String text(EditText e){
		// Trimming lets values with surrounding spaces pass the checks.
		return e.getText().toString().trim();
	}
	//返回主界面(MainActivity打开设置时已结束自己)
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
