/*
 * Shows the .amr files of a folder passed in the starting intent, sorted by name, and plays the
 * one tapped. Only one MediaPlayer exists at a time: each tap releases the previous player, and
 * onDestroy releases the last one. Back starts MainActivity again and finishes this activity.
 */
package com.mivolix.luying;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

//录音列表，点击一条录音进行播放
public class ListActivity extends Activity {
	private MediaPlayer player;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		// The folder path arrives as an extra whose key is the string "/sdcard/record_File/"
		// itself.
		final File dir=new File(getIntent().getStringExtra("/sdcard/record_File/"));
		String[] amr=dir.list(new FilenameFilter(){
			@Override
			public boolean accept(File d, String name) {
				return name.endsWith(".amr");
			}
		});
		// File.list gives null when the folder is missing or cannot be read, so the list then
		// shows empty instead of failing.
		final String[] names=amr==null ? new String[0] : amr;
		// Sorting fixes the order shown by the adapter, and the click handler uses the same array
		// to map a position to a file name.
		Arrays.sort(names);
		ListView list=findViewById(R.id.listView1);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				//正在播放的先停止
				if(player!=null)
					player.release();
				// A released player cannot be reused, so every tap builds a new one.
				player=new MediaPlayer();
				try {
					player.setDataSource(new File(dir, names[position]).getPath());
					player.prepare();
					player.start();
				} catch (IOException e) {
					// If preparing fails, this player is still held in the field until the next
					// tap or onDestroy releases it.
					Toast.makeText(getApplicationContext(), "不能播放"+names[position], Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(player!=null)
			player.release();
	}
	//返回主界面(MainActivity打开列表时已结束自己)
	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
