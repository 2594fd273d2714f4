package com.mivolix.luying;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();
	private File dir;

	@Before
	public void setUp() {
		dir=new File(tmp.getRoot(), "record_File");
		prefs().edit().putString("SdLoca", dir.getPath()).putInt("Ps", 1).commit();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setcase", Context.MODE_PRIVATE);
	}

	//等待主线程显示出要的文字(录音线程在后台运行)
	static void waitFor(TextView view, String text) throws InterruptedException {
		for(int i=0; i<100 && !text.equals(view.getText().toString()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, view.getText().toString());
	}

	//麦克风声音：响0.5秒，静2秒，再响0.5秒，之后一直静音；开始录音
	private ActivityController<MainActivity> record() {
		ShadowAudioRecord.AudioRecordSource mic=new ShadowAudioRecord.AudioRecordSource() {
			int read;
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				boolean loud=read<4000 || (read>=20000 && read<24000);
				Arrays.fill(data, offset, offset+size, (short)(loud ? 16000 : 0));
				read+=size;
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(r -> mic);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.imageButton1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	private static String head(File f) throws Exception {
		byte[] b=new byte[6];
		FileInputStream in=new FileInputStream(f);
		in.read(b);
		in.close();
		return new String(b);
	}

	@Test
	public void startKeepsOnlyAmrFiles() throws Exception {
		dir.mkdirs();
		new File(dir, "a.amr").createNewFile();
		new File(dir, "a.tmp").createNewFile();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity a=Robolectric.setupActivity(MainActivity.class);
		assertEquals("声控录音_点击红色按钮开始录音", a.getTitle());
		assertArrayEquals(new String[]{"a.amr"}, dir.list());
	}

	@Test
	public void recordsLoudPartsAsAmrPieces() throws Exception {
		MainActivity a=record().get();
		assertEquals("正在录音......", a.getTitle());
		//两段响声各录0.5秒加上其后1秒(Ps)的静音，共3秒
		waitFor((TextView)a.findViewById(R.id.textView1), "00:03");
		waitFor((TextView)a.findViewById(R.id.textView2), "暂停");
		a.findViewById(R.id.imageButton1).performClick();
		String[] names=dir.list();
		Arrays.sort(names);
		assertEquals(2, names.length);
		for(String n:names) {
			File f=new File(dir, n);
			assertTrue(n.endsWith(".amr"));
			assertEquals("#!AMR\n", head(f));
			//Robolectric的编码器原样输出PCM：1.5秒即24000字节
			assertEquals(6+24000, f.length());
		}
		assertFalse(prefs().getBoolean("IsRec", true));
	}

	@Test
	public void combineJoinsThePieces() throws Exception {
		prefs().edit().putInt("Combine", 1).commit();
		MainActivity a=record().get();
		waitFor((TextView)a.findViewById(R.id.textView1), "00:03");
		a.findViewById(R.id.imageButton1).performClick();
		File[] files=dir.listFiles();
		assertEquals(1, files.length);
		assertEquals("#!AMR\n", head(files[0]));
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
		MainActivity a=record().get();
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
		ResolveInfo home=new ResolveInfo();
		home.activityInfo=new ActivityInfo();
		home.activityInfo.packageName="com.example.launcher";
		home.activityInfo.name="com.example.launcher.Home";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
		MainActivity a=Robolectric.setupActivity(MainActivity.class);
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("com.example.launcher.Home", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(a.isFinishing());
	}

	@Test
	public void destroyStopsRecording() {
		ActivityController<MainActivity> c=record();
		assertTrue(prefs().getBoolean("IsRec", false));
		c.pause().stop().destroy();
		assertFalse(prefs().getBoolean("IsRec", true));
		assertEquals(RecordServer.class.getName(), shadowOf(c.get()).getNextStoppedService().getComponent().getClassName());
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
