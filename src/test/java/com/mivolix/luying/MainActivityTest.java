/*
 * Robolectric tests that drive the app from MainActivity: recording from a scripted microphone,
 * joining pieces, settings, timer alarms, list playback and back navigation. setUp points SdLoca
 * at a temporary folder and sets Ps=1, so one second of silence ends a piece. Recording runs on
 * RecordServer's thread, so waitFor polls the main looper until the screen shows the expected
 * text. The helpers open activities through the intents MainActivity itself starts.
 */
package com.mivolix.luying;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

//每个功能都从MainActivity开始，像程序自己那样连起各部分
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();
	private File dir;

	@Before
	public void setUp() {
		dir=new File(tmp.getRoot(), "record_File");
		// Only these two values are preset. Every other setting keeps the default that its reader
		// supplies.
		prefs().edit().putString("SdLoca", dir.getPath()).putInt("Ps", 1).commit();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setcase", Context.MODE_PRIVATE);
	}

	//录音线程在后台运行，等主线程显示出要的结果
	private static void waitFor(Supplier<CharSequence> shown, String text) throws InterruptedException {
		// It tries up to 100 times, 100 ms apart, about 10 s in all. Each try idles the main
		// looper so posted screen updates run. The last assert reports the value still shown.
		for(int i=0; i<100 && !text.equals(shown.get().toString()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, shown.get().toString());
	}

	private static MainActivity mounted(Intent intent) {
		// noSdcardToast shows that without a mounted state MainActivity only shows a toast and
		// starts no service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	//麦克风：响0.5秒，静2秒，再响0.5秒，之后一直静音；点红色按钮开始录音
	private MainActivity record() {
		ShadowAudioRecord.AudioRecordSource mic=new ShadowAudioRecord.AudioRecordSource() {
			int read;
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Counted in samples at 8000 Hz: the first 4000 are 0.5 s loud, 4000 to 20000 are
				// 2 s silent, and 20000 to 24000 are loud again.
				boolean loud=read<4000 || (read>=20000 && read<24000);
				// An amplitude of 16000 gives a level of 48, which is above the default threshold
				// of 5.
				Arrays.fill(data, offset, offset+size, (short)(loud ? 16000 : 0));
				read+=size;
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(r -> mic);
		MainActivity a=mounted(null);
		a.findViewById(R.id.imageButton1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	//从菜单(0设置，1查看)打开的活动
	private static <T extends Activity> T menu(int item, Class<T> type) {
		MainActivity a=Robolectric.setupActivity(MainActivity.class);
		a.onOptionsItemSelected(new RoboMenuItem(item));
		// Opening a menu item finishes MainActivity, and the intent it started builds the target
		// activity.
		assertTrue(a.isFinishing());
		return Robolectric.buildActivity(type, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((TextView)a.findViewById(id)).setText(text);
	}

	@Test
	public void startKeepsOnlyAmrFiles() throws Exception {
		dir.mkdirs();
		new File(dir, "a.amr").createNewFile();
		new File(dir, "a.tmp").createNewFile();
		MainActivity a=mounted(null);
		assertEquals("声控录音_点击红色按钮开始录音", a.getTitle());
		// a.tmp is gone after start, so only .amr files survive MainActivity's start.
		assertArrayEquals(new String[]{"a.amr"}, dir.list());
	}

	@Test
	public void recordsLoudPartsAsAmrPieces() throws Exception {
		MainActivity a=record();
		assertEquals("正在录音......", a.getTitle());
		//两段响声各0.5秒，加上其后Ps=1秒的静音，共录3秒
		TextView time=a.findViewById(R.id.textView1), level=a.findViewById(R.id.textView2);
		// Piece one covers samples 0 to 12000 and piece two covers 20000 to 32000, so 24000
		// samples are recorded and the clock shows "00:03".
		waitFor(time::getText, "00:03");
		waitFor(level::getText, "暂停");
		a.findViewById(R.id.imageButton1).performClick();
		// IsRec is cleared once the button stops recording.
		assertFalse(prefs().getBoolean("IsRec", true));
		String[] names=dir.list();
		// There are two loud stretches, so there are two piece files.
		assertEquals(2, names.length);
		for(String n:names) {
			byte[] amr=Files.readAllBytes(new File(dir, n).toPath());
			assertTrue(n.endsWith(".amr"));
			assertEquals("#!AMR\n", new String(amr, 0, 6));
			//Robolectric的编码器原样输出PCM：1.5秒为24000字节
			assertEquals(6+24000, amr.length);
		}
	}

	@Test
	public void combineJoinsThePieces() throws Exception {
		prefs().edit().putInt("Combine", 1).commit();
		MainActivity a=record();
		waitFor(((TextView)a.findViewById(R.id.textView1))::getText, "00:03");
		a.findViewById(R.id.imageButton1).performClick();
		File[] files=dir.listFiles();
		assertEquals(1, files.length);
		// Two pieces of 24000 bytes after their headers, plus one 6-byte header.
		assertEquals(6+48000, files[0].length());
	}

	@Test
	public void noSdcardToast() {
		MainActivity a=Robolectric.setupActivity(MainActivity.class);
		a.findViewById(R.id.imageButton1).performClick();
		assertEquals("没有sdcard卡,软件不能录音！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(a).getNextStartedService());
	}

	@Test
	public void menuRefusesWhileRecording() {
		MainActivity a=record();
		// Menu items 0 to 2 are all refused during recording. The final click stops recording so
		// the thread ends with the test.
		for(int item=0; item<3; item++) {
			ShadowToast.reset();
			a.onOptionsItemSelected(new RoboMenuItem(item));
			assertEquals("请先停止录音", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.imageButton1).performClick();
	}

	@Test
	public void backOpensHomeScreen() {
		// Registers a launcher so the home intent from the back key resolves.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME), ShadowResolveInfo.newResolveInfo("桌面", "com.example.launcher", "com.example.launcher.Home"));
		MainActivity a=Robolectric.setupActivity(MainActivity.class);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("com.example.launcher.Home", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(a.isFinishing());
	}

	@Test
	public void destroyStopsRecording() {
		ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		c.setup().get().findViewById(R.id.imageButton1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs().getBoolean("IsRec", false));
		// Destroying MainActivity alone clears IsRec, stops RecordServer and unbinds its
		// connection.
		c.pause().stop().destroy();
		assertFalse(prefs().getBoolean("IsRec", true));
		assertEquals(RecordServer.class.getName(), shadowOf(c.get()).getNextStoppedService().getComponent().getClassName());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void settingsReachRecordServer() {
		SetingsActivity s=menu(0, SetingsActivity.class);
		type(s, R.id.editText1, "30");
		s.findViewById(R.id.button1).performClick();
		MainActivity a=mounted(shadowOf(s).getNextStartedActivity());
		a.findViewById(R.id.imageButton1).performClick();
		Intent rec=shadowOf(a).getNextStartedService();
		// The typed threshold 30 arrives under the key "50", Ps=1 from setUp under "10" and the
		// folder under "/sdcard/record_File/", the keys RecordServer.onBind reads.
		assertEquals(30, rec.getIntExtra("50", 0));
		assertEquals(1, rec.getIntExtra("10", 0));
		assertEquals(dir.getPath(), rec.getStringExtra("/sdcard/record_File/"));
	}

	@Test
	public void emptySettingIsNotSaved() {
		SetingsActivity s=menu(0, SetingsActivity.class);
		type(s, R.id.editText1, "");
		s.findViewById(R.id.button1).performClick();
		assertEquals("声音阈值填写有误", ShadowToast.getTextOfLatestToast());
		// The empty threshold is caught first, so no setting is written and the activity stays
		// open.
		assertFalse(prefs().contains("Px"));
		assertFalse(s.isFinishing());
	}

	//设定08:30开始、录1分钟的定时，用闹钟的Intent打开MainActivity，等它自己停止录音
	private ShadowAlarmManager.ScheduledAlarm timer(int repTime) throws Exception {
		SetingsActivity s=menu(0, SetingsActivity.class);
		((Spinner)s.findViewById(R.id.spinner1)).setSelection(repTime);
		type(s, R.id.editText4, "08:30");
		type(s, R.id.editText5, "1");
		s.findViewById(R.id.button1).performClick();
		// The settings activity is closed by now, and its AlarmManager shows what save()
		// scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm=shadowOf((AlarmManager)s.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		Calendar at=Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(8*60+30, at.get(Calendar.HOUR_OF_DAY)*60+at.get(Calendar.MINUTE));
		// The trigger is always later than now and at most one day ahead.
		assertTrue(alarm.triggerAtTime>System.currentTimeMillis() && alarm.triggerAtTime<=System.currentTimeMillis()+AlarmManager.INTERVAL_DAY);
		// Opening MainActivity with the alarm's saved intent stands in for the alarm firing.
		// Recording starts at once, and the test waits until MainActivity stops it by itself and
		// shows the idle title.
		MainActivity a=mounted(shadowOf(alarm.operation).getSavedIntent());
		assertEquals("正在录音......", a.getTitle());
		waitFor(a::getTitle, "点击红色按钮开始录音");
		return alarm;
	}

	@Test
	public void onceTimerIsClearedAfterRecording() throws Exception {
		// A one-time alarm has interval 0. After the timed run, MainActivity has reset biaozhi and
		// repTime to 0.
		assertEquals(0, timer(1).interval);
		assertEquals(0, prefs().getInt("biaozhi", -1));
		assertEquals(0, prefs().getInt("repTime", -1));
	}

	@Test
	public void dailyTimerStaysArmed() throws Exception {
		// A daily alarm repeats every day, and its settings stay in place after the run.
		assertEquals(AlarmManager.INTERVAL_DAY, timer(2).interval);
		assertEquals(1, prefs().getInt("biaozhi", -1));
		assertEquals(2, prefs().getInt("repTime", -1));
	}

	@Test
	public void listPlaysRecordings() throws Exception {
		dir.mkdirs();
		for(String n:new String[]{"b.amr", "a.amr"}) {
			new File(dir, n).createNewFile();
			// Registers a 1000 ms duration for each empty file so ShadowMediaPlayer can prepare
			// it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(dir, n).getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		ListActivity l=menu(1, ListActivity.class);
		ListView list=l.findViewById(R.id.listView1);
		assertEquals(2, list.getCount());
		// b.amr was created first, but sorting puts a.amr at position 0.
		assertEquals("a.amr", list.getItemAtPosition(0));
		List<MediaPlayer> players=new ArrayList<MediaPlayer>();
		// Records every MediaPlayer as it is created, in order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		//点第二条时第一条已停止
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertTrue(players.get(1).isPlaying());
		l.onBackPressed();
		// Back from the list opens MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
	}
}
