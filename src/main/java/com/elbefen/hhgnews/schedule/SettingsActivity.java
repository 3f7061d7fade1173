/*
 * Builds a one-screen layout in code with a title and a seek bar bound to the system alarm stream
 * volume. The bar's range is the stream's maximum, it starts at the current volume, and only user
 * drags write a new level back.
 */
package com.elbefen.hhgnews.schedule;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 闹钟设置：闹钟音量（系统的闹钟音量）
 */
public class SettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// 16dp of padding, converted to pixels with the screen density.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		root.setPadding(pad, pad, pad, pad);
		TextView title = new TextView(this);
		title.setText("闹钟音量");
		title.setTextSize(18);
		root.addView(title);
		SeekBar volume = new SeekBar(this);
		volume.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));
		volume.setProgress(audio.getStreamVolume(AudioManager.STREAM_ALARM));
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags change the system volume; progress set from code is ignored.
				if (fromUser) {
					// Flag 0 sets the volume without showing the system volume panel or playing a
					// sound.
					audio.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		root.addView(volume);
		setContentView(root);
	}
}
