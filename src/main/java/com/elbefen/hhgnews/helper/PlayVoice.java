/*
 * Plays short sounds from a resource or from a file through one shared static MediaPlayer. Each
 * play stops and releases any sound that is still playing, and the completion listener releases
 * the player again. Playing from a file can switch the audio mode to in-call when the "invoice"
 * preference is set. Completion and failure on that path reset the mode to normal.
 */
package com.elbefen.hhgnews.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.elbefen.hhgnews.ApplicationApp;

import java.io.File;
import java.io.FileInputStream;

public class PlayVoice {
	/**
	 * The single player shared by both play methods; it is null after stopPlay.
	 */
	static MediaPlayer mp = null;

	public static void playVoice_Res(Context context, int res) {
		try {
			// The audio mode is reset here only when a previous sound was still playing.
			if (mp != null && mp.isPlaying()) {
				stopPlay();
				AudioManager am=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				am.setMode(AudioManager.MODE_NORMAL);
			}
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG,
					"PlayVoice playVoice_Res release exception e");
		}
		try {
			// MediaPlayer.create returns an already prepared player, so no prepare call follows;
			// if it returns null, the next call throws and the exception is only printed.
			mp = MediaPlayer.create(context, res);
			mp.setLooping(false);
			mp.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					stopPlay();
				}
			});
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void playVoice_Path(final Context context, String path) {
		try {
			if (mp != null && mp.isPlaying()) {
				stopPlay();
				AudioManager am=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				am.setMode(AudioManager.MODE_NORMAL);
			}
		} catch (Exception e) {
			ApplicationApp.Loge(ApplicationApp.TAG, "helper PlayVoice playVoice_Path release exception e");
		}
		try {
			
			// When the "invoice" preference is true, the sound plays in in-call audio mode.
			if(ApplicationApp.preferences.getBoolean("invoice", false))
			{
				AudioManager am=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);  
				am.setMode(AudioManager.MODE_IN_CALL);  
			}
			
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file); 
			try {
				mp = new MediaPlayer();
				// The player keeps its own reference to the file descriptor, so the stream can be
				// closed once setDataSource returns.
				mp.setDataSource(fis.getFD());
			} finally {
				fis.close();
			}
			mp.prepare();
			mp.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// Resets the in-call mode before the player is released.
					AudioManager am=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);  
					am.setMode(AudioManager.MODE_NORMAL); 
					
					stopPlay();
				}
			});
			mp.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Failures after the mode switch also restore normal mode.
			AudioManager am=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.setMode(AudioManager.MODE_NORMAL);
		}

	}

	/**
	 * Stops and releases the shared player, then clears it so later isPlaying checks are skipped;
	 * with no player, the exception is only printed.
	 */
	public static void stopPlay() {
		try {
			mp.stop();
			mp.release();
			mp = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
