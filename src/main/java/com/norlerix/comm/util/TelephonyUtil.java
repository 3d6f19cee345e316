package com.norlerix.comm.util;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class TelephonyUtil {
    private TelephonyManager mTelephonyManager;
    private AudioManager mAudioManager;
	private PhoneCallListener mPhoneCallListener;
	// 静音前用户的铃声模式，-1表示当前没有被静音
	private int mRingerMode = -1;
	public TelephonyUtil(Context context){
	    try{
	    	mPhoneCallListener=new PhoneCallListener();
		    mTelephonyManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  
	        mAudioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	        // The listener stays registered as long as the TelephonyManager holds it. No code here
	        // unregisters it.
	        mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
	    }catch(Exception e){
	    	// If any step fails, the error is only printed, and fields set after the failure
	    	// remain null.
	    	e.printStackTrace();
	    }
	}
	public class PhoneCallListener extends PhoneStateListener{  
        @Override  
        public void onCallStateChanged(int state, String incomingNumber) {  
        	// The ringer is silenced first for every state, after the user's mode is kept. States
        	// that do not set it back, such as OFFHOOK, leave the phone silent until IDLE.
        	if (mRingerMode < 0) {
        		mRingerMode = mAudioManager.getRingerMode();
        	}
        	mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);//静音
            switch (state) {  
            case TelephonyManager.CALL_STATE_IDLE:  
            	mAudioManager.setRingerMode(mRingerMode);
            	mRingerMode = -1;
                break;  
            case TelephonyManager.CALL_STATE_RINGING: 
            	// Only calls from this one fixed number are ended. All other incoming calls get
            	// the user's ringer mode back.
            	if("10000000001".equals(incomingNumber)){
            		endCall();
            	}else{
            		mAudioManager.setRingerMode(mRingerMode);
            		mRingerMode = -1;
            	}
                break;  
            case TelephonyManager.CALL_STATE_OFFHOOK:  
                break;  
            }  
            super.onCallStateChanged(state, incomingNumber);  
        }  
    }
	  
    private void endCall() {  
        Class<TelephonyManager> c = TelephonyManager.class;  
        try {  
            // getITelephony is a hidden method, reached through reflection. If it is missing or
            // access is denied, the exception is only logged.
            Method getITelephonyMethod = c.getDeclaredMethod("getITelephony",(Class<?>[]) null); 
            getITelephonyMethod.setAccessible(true);  
            ITelephony iTelephony = (ITelephony) getITelephonyMethod.invoke(mTelephonyManager,(Object[]) null);  
            iTelephony.endCall(); 
            Log.v(getClass().getName(), "endCall......");  
        } catch (Exception e) {   
        	Log.e(getClass().getName(), "endCallError", e);
        }  
    }

}
