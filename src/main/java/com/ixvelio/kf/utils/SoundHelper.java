/*
 * Plays one raw sound resource per call through a fresh SoundPool.
 */
package com.ixvelio.kf.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundHelper {
	 private static SoundPool soundPool = null;
	    
     @SuppressWarnings("deprecation")
	 public static void playSound(final Context context,final int soundID,final int number)
     {
         // Only one pool exists at a time, and releasing the old one frees the sound loaded by the
         // previous call.
         if (null != soundPool)
        	 soundPool.release();
         soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM,100);
         // Loading is asynchronous, so playback waits for the completion callback; the returned
         // value is the sample ID that play needs.
         final int stream = soundPool.load(context, soundID, 1);                                          

         soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
         {
             @Override
             public void onLoadComplete(SoundPool soundPool,
                	int sampleId, int status) {
            	 soundPool.play(stream, 1, 1, 1, 0, 1);
             }
         });

     }
}
