/*
 * A bound service records the microphone at 8000 Hz, mono, 16 bit, on its own thread, and keeps
 * only the loud stretches, each encoded to AMR-NB in its own numbered file. onBind stores the
 * parameters from the binding intent. The binder's start() resets the state and runs record();
 * cancel() stops that thread, waits for it and can join the pieces. The recording thread writes
 * the volatile progress, pause, wt and zt fields, which the getters read from other threads. open,
 * encode and close share codec and out and only run on the recording thread.
 */
package com.mivolix.luying;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 声控录音服务：声音大于阈值Px时录音，静音超过Ps秒后暂停，每段录音存成一个amr文件
 */
public class RecordServer extends Service {
	/**
	 * Every piece and the combined file begin with this header, and combine() skips it in each
	 * piece.
	 */
	private static final byte[] AMR_HEAD="#!AMR\n".getBytes();
	//录音参数，由MainActivity绑定时传入
	private int ps, px, cb;
	private String sdlc;
	private final GetInputBinder binder=new GetInputBinder();
	private Thread thread;
	private volatile boolean running;
	//当前音量(0-100)、是否暂停、已录下和已读取的采样数(8000个为一秒)
	private volatile int progress;
	private volatile boolean pause;
	private volatile long wt, zt;
	//本次录音的文件名(开始的日期时间)和各段文件
	private String name;
	private List<File> pieces=new ArrayList<File>();
	private MediaCodec codec;
	private FileOutputStream out;

	@Override
	public IBinder onBind(Intent intent) {
		// The extra keys are the strings "10", "50" and "0". When an extra is absent, the defaults
		// are ps=10 seconds of silence, px=5 percent and cb=0 (no combining).
		ps=intent.getIntExtra("10", 10);
		px=intent.getIntExtra("50", 5);
		cb=intent.getIntExtra("0", 0);
		sdlc=intent.getStringExtra("/sdcard/record_File/");
		return binder;
	}

	public class GetInputBinder extends Binder {
		//开始录音线程
		public void start(){
			// This start time, to the second, prefixes every piece name and the combined file
			// name.
			name=new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			pieces.clear();
			wt=zt=0;
			pause=true;
			running=true;
			thread=new Thread(){
				public void run(){
					record();
				}
			};
			thread.start();
		}
		//停止录音，需要合并时把各段合成一个文件
		public void cancel(){
			running=false;
			try {
				// Waiting here ensures record() has closed the last piece before combine() reads
				// it.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(cb==1 && !pieces.isEmpty())
				combine();
		}
		public int getProgress(){
			return progress;
		}
		public boolean getisPause(){
			return pause;
		}
		public int getwWt(){
			// Samples divided by 8000 give whole seconds, for example wt=24000 gives 3.
			return (int)(wt/8000);
		}
		public int getwZt(){
			return (int)(zt/8000);
		}
	}

	//读取麦克风，每20ms(160个采样)判断一次音量
	private void record(){
		int size=AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord ar=new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size*2);
		short[] buf=new short[160];
		//最后一次大声之后的静音采样数，开始时算作已暂停
		long quiet=ps*8000L+1;
		try {
			ar.startRecording();
			while(running){
				int n=ar.read(buf, 0, buf.length);
				if(n<0)
					break;
				int peak=0;
				for(int i=0;i<n;i++)
					peak=Math.max(peak, Math.abs(buf[i]));
				// The peak runs from 0 to 32768, because abs(-32768) is taken as an int, so
				// progress runs from 0 to 100. For example, a peak of 16000 gives 48.
				progress=peak*100/32768;
				zt+=n;
				quiet=progress>px ? 0 : quiet+n;
				// With ps=1, a 0.5 s loud burst followed by silence keeps recording for 8000 more
				// quiet samples and then pauses. That gives a piece of 12000 samples, or 24000 PCM
				// bytes.
				pause=quiet>ps*8000L;
				if(!pause){
					// A piece opens on the first block that is not paused and closes on the first
					// paused block, so each loud stretch plus its trailing quiet becomes one file.
					if(codec==null)
						open();
					encode(buf, n);
					wt+=n;
				}
				else if(codec!=null)
					close();
			}
			// Closes a piece still open when running turns false, so its last frames get written.
			if(codec!=null)
				close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// In finally, so the microphone is stopped and released even after an IOException.
			ar.stop();
			ar.release();
		}
	}
	//新开一段amr文件和AMR-NB编码器
	private void open() throws IOException{
		// Piece numbers count from 1, since the file is added to pieces only after its name is
		// built.
		File f=new File(sdlc, name+"_"+(pieces.size()+1)+".amr");
		pieces.add(f);
		out=new FileOutputStream(f);
		out.write(AMR_HEAD);
		// The MIME type "audio/3gpp" selects the AMR narrowband encoder, and 12200 is its 12.2
		// kbit/s mode.
		codec=MediaCodec.createEncoderByType("audio/3gpp");
		MediaFormat format=MediaFormat.createAudioFormat("audio/3gpp", 8000, 1);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
	}
	private void encode(short[] buf, int n) throws IOException{
		int i=codec.dequeueInputBuffer(-1);
		ByteBuffer in=codec.getInputBuffer(i);
		in.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(buf, 0, n);
		// The timestamp is in microseconds, and one sample at 8000 Hz lasts 125 µs, so wt=8000
		// gives 1,000,000.
		codec.queueInputBuffer(i, 0, n*2, wt*125, 0);
		drain(false);
	}
	//结束编码器，写完剩下的帧后关闭文件
	private void close() throws IOException{
		int i=codec.dequeueInputBuffer(-1);
		// An empty input buffer flagged end-of-stream makes the encoder flush its remaining
		// frames, which drain(true) then collects.
		codec.queueInputBuffer(i, 0, 0, wt*125, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		drain(true);
		codec.stop();
		codec.release();
		codec=null;
		out.close();
	}
	//把编码好的帧写入文件，eos时一直取到最后一帧
	private void drain(boolean eos) throws IOException{
		MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
		while(true){
			// While recording, it polls without waiting and returns once no output is ready. At
			// the end of the stream, it waits up to 10 ms per try and loops until the buffer
			// flagged end-of-stream arrives. Other negative codes just repeat the loop.
			int i=codec.dequeueOutputBuffer(info, eos ? 10000 : 0);
			if(i>=0){
				byte[] frame=new byte[info.size];
				codec.getOutputBuffer(i).get(frame);
				out.write(frame);
				codec.releaseOutputBuffer(i, false);
				if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)
					return;
			}
			else if(i==MediaCodec.INFO_TRY_AGAIN_LATER && !eos)
				return;
		}
	}
	//把各段合成一个amr文件(只留一个文件头)，并删除各段
	private void combine(){
		try {
			FileOutputStream all=new FileOutputStream(new File(sdlc, name+".amr"));
			all.write(AMR_HEAD);
			byte[] b=new byte[4096];
			for(File f:pieces){
				FileInputStream in=new FileInputStream(f);
				// Dropping each piece's 6-byte header leaves one header in the result; two pieces
				// of 6+24000 bytes give 6+48000.
				in.skip(AMR_HEAD.length);
				int n;
				while((n=in.read(b))>0)
					all.write(b, 0, n);
				in.close();
				f.delete();
			}
			all.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
