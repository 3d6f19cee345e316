package com.norlerix.comm.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.norlerix.comm.R;

import java.io.File;
import java.io.FileInputStream;

/**
 * 多媒体工具类
 *
 */
public class MediaUtil {
	private String tag="MediaUtil";
	private Context context;
	private MediaRecorder mRecorder;
	private MediaPlayer mPlayer;
	private Object playTag;
	private Object RecordTag;
	public MediaUtil(Context context){
		this.context=context;
	}

	/**开始录音*/
	public boolean startRecording(String mFileName) {
		// The result stays false unless the recorder actually reaches start(), so callers can rely
		// on it.
		boolean suc = false;
		try {
			File file = new File(mFileName);
			// Any existing file at this path is deleted first, so each recording starts from an
			// empty file.
			if (file.exists()) {
				file.delete();
			}
			if (file.createNewFile()) {
				// The setters run in the order MediaRecorder requires: source, then format, then
				// output file, then encoder, then prepare().
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
				mRecorder.setOutputFile(mFileName);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
				mRecorder.prepare();
				mRecorder.start();
				suc = true;
				IsRecord = true;
			} else {
				UIHelper.ToastMessage(context, R.string.file_create_fail);
			}
		} catch (Exception e) {
			UIHelper.ToastMessage(context, R.string.record_init_fail);
			Log.e(tag, "startRecording:" + e.getMessage());
			// stopRecording() clears IsRecord and releases any recorder that was partly set up, so
			// a failed start leaves no recorder behind.
			stopRecording();
		}
		return suc;
	}
	private boolean IsRecord;
	/**停止录音*/
	public void stopRecording() {
		try {
			// The flag is cleared before stop(), so isRecording() reports false even if stop()
			// throws.
			IsRecord = false;
			if (mRecorder != null) {
				try {
					mRecorder.stop();
				} finally {
					// released even when stop() throws on a recorder that never started
					mRecorder.release();
					mRecorder = null;
				}
			}
		} catch (Exception e) {
			Log.e(tag, "stopRecording:" + e.getMessage());
		}
	}
	/**是否正在播放*/
	public boolean isPlaying(){
		return mPlayer!=null&&mPlayer.isPlaying();
	}
	
	/**是否正在录音*/
	public boolean isRecording(){
		// Both the flag and a live recorder are required, because the recorder may still exist
		// while the flag is cleared.
		return mRecorder!=null&&IsRecord;
	}
	
	/**
	 * 未实现，始终返回false
	 */
	public boolean startPlaying(String mfile, PlayCallback callback,boolean cach) {
		return false;
	}
	
	/**
	 * 播放
	 * mfile网络或本地路径
	 * cache是否缓存
	 * callback播放结束等消息回调
	 */
	public boolean startPlaying(String mfile,boolean cache, Context context,final PlayCallback callback)  {
		boolean suc=false;
		try{
			// A new player replaces mPlayer on every call, so call stopPlaying() first to release
			// any earlier one.
			mPlayer = new MediaPlayer( );
			String nfile= mfile;
			if(cache){
				nfile=CacheFileUtil.CacheWebFile(mfile, context);
			}		
			if(nfile.startsWith("http://")||nfile.startsWith("https://")){ 
				mPlayer.setDataSource(nfile);
			}else{
				File file =new File(nfile);
				FileInputStream fis=new FileInputStream(file);
				mPlayer.setDataSource(fis.getFD()); 
				fis.close();
			}
			
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(callback!=null){
						// The callbacks receive the path the caller passed in, not the cached path
						// that was actually played.
						callback.onCompletion(mfile);
					}
				}
			});
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError( MediaPlayer mp, int what,
				        int extra) {
					if(callback!=null){
						callback.onError(mfile);
					}
					// Returning false makes MediaPlayer also call the completion listener, so the
					// callback may get onError followed by onCompletion.
					return false;
				}
			});
			mPlayer.prepare( );	
			mPlayer.start( );
			suc=true;
		}catch(Exception e){
			UIHelper.ToastMessage(context, R.string.record_play_fail);
			Log.e(tag, "startPlaying:"+e.getMessage());
			stopPlaying();
		}
		return suc;
	}
	
	/**重新播放**/
	public void RePlay(){
		// Seeking only happens while playback is running; a paused or finished player is left as
		// it is.
		if(mPlayer!=null&&mPlayer.isPlaying()){
			mPlayer.seekTo(0);
		}
	}
	
	public void stopPlaying() {
		try{
		if(mPlayer!=null){
			// Any failure in stop() or release() is only logged, so callers never see an exception
			// here.
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		}catch(Exception e){
			Log.e(tag, "stopPlaying:"+e.getMessage());
		}
	}
	
	public interface PlayCallback{
		void onCompletion(String file);
		void onError(String file);
	}
	
	public Object GetPlayTag(){
		return playTag;
	}
	
	public void SetPlayTag(Object obj){
	    playTag=obj;
	}
	
	public Object GetRecordTag(){
		return RecordTag;
	}
	
	public void SetRecordTag(Object obj){
		RecordTag=obj;
	}
}
