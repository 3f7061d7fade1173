/*
 * Edits, for five notification rows and one voice-chat row, the sound, the vibrate and read-aloud
 * switches and the volume kept in ApplicationApp.preferences. init loads the stored keys, fills
 * each row's labels and makes a row click open creatLittleDialog (rows 1-5, volume 0-7) or
 * creatLittleDialog4VoiceChat (row 6, volume 0-15). A dialog previews through the one shared
 * mediaPlayer on the alarm stream as its bar moves, and can start RingsChoosePage, whose result
 * onActivityResult parks in currentRingsURI and currentRingsName. Confirming copies the dialog
 * into a RingsDetail for the row and calls saveRings, which writes the preferences and the row
 * labels that the row click chose.
 */
package com.elbefen.hhgnews.modify;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.server.MamsServer;

public class RingsSetPage extends Activity {

	private View headLeft;

	/**
	 * Used to set the system alarm stream volume, which is how every preview and every confirm
	 * applies the chosen level.
	 */
	AudioManager mAudioManager;
	/**
	 * The one preview player shared by all dialogs; null when no preview is built, and released on
	 * cancel, confirm, a new pick and destroy.
	 */
	MediaPlayer mediaPlayer;

	/**
	 * In-memory copy of each row's last confirmed settings in this activity; while a row's copy is
	 * null, its dialog is filled from the values init read, which are captured once and never
	 * reread.
	 */
	private RingsDetail ring1, ring2, ring3, ring4, ring5, ring6;

	/**
	 * Labels of the row clicked last; saveRings writes the outcome into them, so the row click
	 * must set them before a dialog is confirmed. Row 6 sets only totalRingsSummary.
	 */
	public TextView totalRingsSummary = null;

	public TextView totalVibrateSummary = null;

	public TextView totalTTSSummary = null;

	/**
	 * Label and volume bar of the dialog whose choose row was clicked last, kept so
	 * onActivityResult can update that dialog.
	 */
	public TextView ringsSummary = null;

	public SeekBar controlBar = null;

	/**
	 * Pick returned by RingsChoosePage and not yet saved: a ringtone URI, "client" for silence,
	 * "remove" to return to the bundled sound, or empty when nothing was picked.
	 */
	private String currentRingsURI = "";

	/**
	 * Title of that pick; empty means the dialog keeps its current label.
	 */
	private String currentRingsName = "";

	/**
	 * Source the open dialog previews; empty makes the preview use the row's bundled raw sound
	 * instead.
	 */
	private String littleRingPath = "";

	/**
	 * ChooseRings is the request code that onActivityResult matches for chooser results.
	 */
	private final int Ringtone = 0, ChooseRings = 2;

	/**
	 * Volume chosen in the row dialog (bar 0-7) and in the voice-chat dialog (bar 0-15); each
	 * follows its bar on every change and is the value saveRings stores.
	 */
	private int leftVolume = 7, leftVolume4chat = 15;

	private Context context = null;

	private TextView titletext = null;

	private Button headRight = null;

	/**
	 * Time of the last accepted row click, for the 1000 ms double-tap guard that each row listener
	 * applies.
	 */
	private long clickTime = 0;

	/**
	 * Stored source per row from preferences rings1 to rings6; empty means none is stored.
	 */
	private String path1 = "", path2 = "", path3 = "", path4 = "", path5 = "",
			path6 = "";

	/**
	 * Ringtone titles resolved from those sources in init; shown only when the source is set and
	 * is not "client".
	 */
	private String title1 = "", title2 = "", title3 = "", title4 = "",
			title5 = "", title6 = "";

	/**
	 * Editor used by init's cleanup; saveRings takes a fresh one each time.
	 */
	private SharedPreferences.Editor editor = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rings_item);
		// context is set before init because init and the dialogs build views and read services
		// through it.
		context = this;
		init();
	}

	/**
	 * Runs once from onCreate: reads every stored row setting into locals, drops stored sources
	 * that no longer resolve, fills the row labels and wires the six row click handlers. The
	 * locals vibrate1-5, autoTTS1-5 and volume1-6 are captured by those handlers and never
	 * refreshed, so after a confirm the dialogs rely on the RingsDetail cache instead of them.
	 */
	public void init() {
		headLeft = (View) this.findViewById(R.id.headLeft);
		titletext = (TextView) findViewById(R.id.titletext);
		headRight = (Button) findViewById(R.id.headRight);
		titletext.setText("铃声设置");
		headRight.setVisibility(View.GONE);
		headLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back is debounced on the shared ApplicationApp.clickTime, so a tap 400 ms after
				// the last accepted one is ignored; Math.abs keeps the guard working if the clock
				// moves backward.
				if ((Math.abs(System.currentTimeMillis()
						- ApplicationApp.clickTime) > 1000)) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					finish();
				}
			}
		});

		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		// The dialogs are 90% of this width, e.g. a 1080-pixel display gives 972-pixel dialogs.
		dialogWidth = display.getWidth();

		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		// System default notification sound, used for rows with no stored source; when none is set
		// it is null, and such rows show the silent label and open with "client" at volume 0.
		Uri defaultRingPath = RingtoneManager.getActualDefaultRingtoneUri(
				context, RingtoneManager.TYPE_NOTIFICATION);

		path1 = ApplicationApp.preferences.getString("rings1", "");
		path2 = ApplicationApp.preferences.getString("rings2", "");
		path3 = ApplicationApp.preferences.getString("rings3", "");
		path4 = ApplicationApp.preferences.getString("rings4", "");
		path5 = ApplicationApp.preferences.getString("rings5", "");
		path6 = ApplicationApp.preferences.getString("rings6", "");

		boolean vibrate1 = ApplicationApp.preferences.getBoolean("vibrate1",
				false);
		boolean vibrate2 = ApplicationApp.preferences.getBoolean("vibrate2",
				false);
		boolean vibrate3 = ApplicationApp.preferences.getBoolean("vibrate3",
				false);
		boolean vibrate4 = ApplicationApp.preferences.getBoolean("vibrate4",
				false);
		boolean vibrate5 = ApplicationApp.preferences.getBoolean("vibrate5",
				false);

		boolean autoTTS1 = ApplicationApp.preferences.getBoolean("autoTTS1",
				false);
		boolean autoTTS2 = ApplicationApp.preferences.getBoolean("autoTTS2",
				false);
		boolean autoTTS3 = ApplicationApp.preferences.getBoolean("autoTTS3",
				false);
		boolean autoTTS4 = ApplicationApp.preferences.getBoolean("autoTTS4",
				false);
		boolean autoTTS5 = ApplicationApp.preferences.getBoolean("autoTTS5",
				false);

		// Rows 1-5 default to volume 7, the top of their 0-7 bar; row 6 defaults to 15, the top of
		// its 0-15 bar.
		int volume1 = ApplicationApp.preferences.getInt("volume1", 7);
		int volume2 = ApplicationApp.preferences.getInt("volume2", 7);
		int volume3 = ApplicationApp.preferences.getInt("volume3", 7);
		int volume4 = ApplicationApp.preferences.getInt("volume4", 7);
		int volume5 = ApplicationApp.preferences.getInt("volume5", 7);
		int volume6 = ApplicationApp.preferences.getInt("volume6", 15);

		final TextView summary1 = ((TextView) findViewById(R.id.levels_summary1));
		final TextView vibrateSummary1 = ((TextView) findViewById(R.id.vibrate1));
		final TextView ttsSummary1 = ((TextView) findViewById(R.id.playtts1));

		LinearLayout levels1 = (LinearLayout) findViewById(R.id.levels1);

		editor = ApplicationApp.preferences.edit();

		// A stored ringtone that can no longer be resolved is dropped
		try {
			if (path1.length() > 0) {
				Ringtone ring = RingtoneManager.getRingtone(context,
						Uri.parse(path1));
				// getTitle throws when the lookup returned null or failed, which sends control to
				// the cleanup below.
				title1 = ring.getTitle(context);
			}
		} catch (Exception e) {
			// The cleanup clears the field, removes the key and commits at once, and also empties
			// both shared chooser lists in ApplicationApp.
			path1 = "";
			editor.remove("rings1");
			editor.commit();
			ApplicationApp.rings_choose_listData.clear();
			ApplicationApp.rings_choose_alarm_listData.clear();
		}

		try {
			if (path2.length() > 0) {
				Ringtone ring = RingtoneManager.getRingtone(context,
						Uri.parse(path2));
				title2 = ring.getTitle(context);
			}
		} catch (Exception e) {
			path2 = "";
			editor.remove("rings2");
			editor.commit();
			ApplicationApp.rings_choose_listData.clear();
			ApplicationApp.rings_choose_alarm_listData.clear();
		}

		try {
			if (path3.length() > 0) {
				Ringtone ring = RingtoneManager.getRingtone(context,
						Uri.parse(path3));
				title3 = ring.getTitle(context);
			}
		} catch (Exception e) {
			path3 = "";
			editor.remove("rings3");
			editor.commit();
			ApplicationApp.rings_choose_listData.clear();
			ApplicationApp.rings_choose_alarm_listData.clear();
		}

		try {
			if (path4.length() > 0) {
				Ringtone ring = RingtoneManager.getRingtone(context,
						Uri.parse(path4));
				title4 = ring.getTitle(context);
			}
		} catch (Exception e) {
			path4 = "";
			editor.remove("rings4");
			editor.commit();
			ApplicationApp.rings_choose_listData.clear();
			ApplicationApp.rings_choose_alarm_listData.clear();
		}

		try {
			if (path5.length() > 0) {
				Ringtone ring = RingtoneManager.getRingtone(context,
						Uri.parse(path5));
				title5 = ring.getTitle(context);
			}
		} catch (Exception e) {
			path5 = "";
			editor.remove("rings5");
			editor.commit();
			ApplicationApp.rings_choose_listData.clear();
			ApplicationApp.rings_choose_alarm_listData.clear();
		}

		try {
			if (path6.length() > 0) {
				Ringtone ring = RingtoneManager.getRingtone(context,
						Uri.parse(path6));
				title6 = ring.getTitle(context);
			}
		} catch (Exception e) {
			path6 = "";
			editor.remove("rings6");
			editor.commit();
			ApplicationApp.rings_choose_listData.clear();
			ApplicationApp.rings_choose_alarm_listData.clear();
		}

		levels1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each row handler records which labels saveRings should update, then picks what
				// the dialog starts with: a stored source shows its title, or the silent label for
				// "client"; with no stored source it uses the system default and the row's
				// numbered default label, or "client" at volume 0 when no default exists.
				if ((Math.abs(System.currentTimeMillis() - clickTime) > 1000)) {
					clickTime = System.currentTimeMillis();
					totalRingsSummary = summary1;
					totalVibrateSummary = vibrateSummary1;
					totalTTSSummary = ttsSummary1;
					try {
						if (path1.length() > 0) {
							String currentRings1 = "";
							if (!path1.equals("client")) {
								currentRings1 = title1;
							} else {
								currentRings1 = "静音";
							}
							creatLittleDialog("rings1", path1, "vibrate1",
									vibrate1, "autoTTS1", autoTTS1,
									currentRings1, "volume1", volume1);
						} else {
							if (defaultRingPath == null) {
								String currentRings1 = "静音";
								creatLittleDialog("rings1", "client", "vibrate1",
										vibrate1, "autoTTS1", autoTTS1,
										currentRings1, "volume1", 0);
							} else {
								String currentRings1 = "默认铃声1";
								creatLittleDialog("rings1",
										defaultRingPath.toString(), "vibrate1",
										vibrate1, "autoTTS1", autoTTS1,
										currentRings1, "volume1", volume1);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		final TextView summary2 = ((TextView) findViewById(R.id.levels_summary2));
		LinearLayout levels2 = (LinearLayout) findViewById(R.id.levels2);
		final TextView vibrateSummary2 = ((TextView) findViewById(R.id.vibrate2));
		final TextView ttsSummary2 = ((TextView) findViewById(R.id.playtts2));

		levels2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as row 1, with the row-2 keys, locals and labels.
				if ((Math.abs(System.currentTimeMillis() - clickTime) > 1000)) {
					clickTime = System.currentTimeMillis();
					totalRingsSummary = summary2;
					totalVibrateSummary = vibrateSummary2;
					totalTTSSummary = ttsSummary2;
					try {
						if (path2.length() > 0) {
							String currentRings2 = "";
							if (!path2.equals("client")) {
								currentRings2 = title2;
							} else {
								currentRings2 = "静音";
							}
							creatLittleDialog("rings2", path2, "vibrate2",
									vibrate2, "autoTTS2", autoTTS2,
									currentRings2, "volume2", volume2);
						} else {
							if (defaultRingPath == null) {
								String currentRings2 = "静音";
								creatLittleDialog("rings2", "client", "vibrate2",
										vibrate2, "autoTTS2", autoTTS2,
										currentRings2, "volume2", 0);
							} else {
								String currentRings2 = "默认铃声2";
								creatLittleDialog("rings2",
										defaultRingPath.toString(), "vibrate2",
										vibrate2, "autoTTS2", autoTTS2,
										currentRings2, "volume2", volume2);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		final TextView summary3 = ((TextView) findViewById(R.id.levels_summary3));

		LinearLayout levels3 = (LinearLayout) findViewById(R.id.levels3);
		final TextView vibrateSummary3 = ((TextView) findViewById(R.id.vibrate3));
		final TextView ttsSummary3 = ((TextView) findViewById(R.id.playtts3));

		levels3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as row 1, with the row-3 keys, locals and labels.
				if ((Math.abs(System.currentTimeMillis() - clickTime) > 1000)) {
					clickTime = System.currentTimeMillis();
					totalRingsSummary = summary3;
					totalVibrateSummary = vibrateSummary3;
					totalTTSSummary = ttsSummary3;
					try {
						if (path3.length() > 0) {
							String currentRings3 = "";
							if (!path3.equals("client")) {
								currentRings3 = title3;
							} else {
								currentRings3 = "静音";
							}
							creatLittleDialog("rings3", path3, "vibrate3",
									vibrate3, "autoTTS3", autoTTS3,
									currentRings3, "volume3", volume3);
						} else {
							if (defaultRingPath == null) {
								String currentRings3 = "静音";
								creatLittleDialog("rings3", "client", "vibrate3",
										vibrate3, "autoTTS3", autoTTS3,
										currentRings3, "volume3", 0);
							} else {
								String currentRings3 = "默认铃声3";
								creatLittleDialog("rings3",
										defaultRingPath.toString(), "vibrate3",
										vibrate3, "autoTTS3", autoTTS3,
										currentRings3, "volume3", volume3);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		final TextView summary4 = ((TextView) findViewById(R.id.levels_summary4));
		LinearLayout levels4 = (LinearLayout) findViewById(R.id.levels4);
		final TextView vibrateSummary4 = ((TextView) findViewById(R.id.vibrate4));
		final TextView ttsSummary4 = ((TextView) findViewById(R.id.playtts4));

		levels4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as row 1, with the row-4 keys, locals and labels.
				if ((Math.abs(System.currentTimeMillis() - clickTime) > 1000)) {
					clickTime = System.currentTimeMillis();
					totalRingsSummary = summary4;
					totalVibrateSummary = vibrateSummary4;
					totalTTSSummary = ttsSummary4;
					try {
						if (path4.length() > 0) {
							String currentRings4 = "";
							if (!path4.equals("client")) {
								currentRings4 = title4;
							} else {
								currentRings4 = "静音";
							}

							creatLittleDialog("rings4", path4, "vibrate4",
									vibrate4, "autoTTS4", autoTTS4,
									currentRings4, "volume4", volume4);
						} else {
							if (defaultRingPath == null) {
								String currentRings4 = "静音";
								creatLittleDialog("rings4", "client", "vibrate4",
										vibrate4, "autoTTS4", autoTTS4,
										currentRings4, "volume4", 0);
							} else {
								String currentRings4 = "默认铃声4";
								creatLittleDialog("rings4",
										defaultRingPath.toString(), "vibrate4",
										vibrate4, "autoTTS4", autoTTS4,
										currentRings4, "volume4", volume4);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		final TextView summary5 = ((TextView) findViewById(R.id.levels_summary5));
		LinearLayout levels5 = (LinearLayout) findViewById(R.id.levels5);
		final TextView vibrateSummary5 = ((TextView) findViewById(R.id.vibrate5));
		final TextView ttsSummary5 = ((TextView) findViewById(R.id.playtts5));

		levels5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as row 1, with the row-5 keys, locals and labels.
				if ((Math.abs(System.currentTimeMillis() - clickTime) > 1000)) {
					clickTime = System.currentTimeMillis();
					totalRingsSummary = summary5;
					totalVibrateSummary = vibrateSummary5;
					totalTTSSummary = ttsSummary5;
					try {
						if (path5.length() > 0) {
							String currentRings5 = "";
							if (!path5.equals("client")) {
								currentRings5 = title5;
							} else {
								currentRings5 = "静音";
							}
							creatLittleDialog("rings5", path5, "vibrate5",
									vibrate5, "autoTTS5", autoTTS5,
									currentRings5, "volume5", volume5);
						} else {
							if (defaultRingPath == null) {
								String currentRings5 = "静音";
								creatLittleDialog("rings5", "client", "vibrate5",
										vibrate5, "autoTTS5", autoTTS5,
										currentRings5, "volume5", 0);
							} else {
								String currentRings5 = "默认铃声5";
								creatLittleDialog("rings5",
										defaultRingPath.toString(), "vibrate5",
										vibrate5, "autoTTS5", autoTTS5,
										currentRings5, "volume5", volume5);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		final TextView summary6 = ((TextView) findViewById(R.id.levels_summary6));
		LinearLayout levels6 = (LinearLayout) findViewById(R.id.levels6);

		levels6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Row 6 sets only the ring label; saveRings skips the vibrate and read-aloud
				// labels for rings6, so the other two fields keep whatever row set them last.
				if ((Math.abs(System.currentTimeMillis() - clickTime) > 1000)) {
					clickTime = System.currentTimeMillis();
					totalRingsSummary = summary6;
					try {
						if (path6.length() > 0) {
							String currentRings6 = "";
							if (!path6.equals("client")) {
								currentRings6 = title6;
							} else {
								currentRings6 = "静音";
							}

							// The voice-chat dialog takes only a source, a label, a volume key and
							// a volume.
							creatLittleDialog4VoiceChat(path6, currentRings6,
									"volume6", volume6);
						} else {
							if (defaultRingPath == null) {
								String currentRings6 = "静音";
								creatLittleDialog4VoiceChat("client", currentRings6,
										"volume6", 0);
							} else {
								String currentRings6 = "默认铃声";
								creatLittleDialog4VoiceChat(
										defaultRingPath.toString(), currentRings6,
										"volume6", volume6);
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Initial row labels follow the same rule as the click handlers: "client" shows the silent
		// label, a stored source shows its title, and no source shows the default or silent label
		// depending on defaultRingPath.
		if (path1.length() > 0) {
			if (path1.equals("client")) {
				summary1.setText("静音");
			} else {
				summary1.setText("" + title1);
			}
		} else {
			if (defaultRingPath == null) {
				summary1.setText("静音");
			} else {
				summary1.setText("默认铃声1");
			}
		}

		if (path2.length() > 0) {
			if (path2.equals("client")) {
				summary2.setText("静音");
			} else {
				summary2.setText("" + title2);
			}
		} else {
			if (defaultRingPath == null) {
				summary2.setText("静音");
			} else {
				summary2.setText("默认铃声2");
			}
		}

		if (path3.length() > 0) {
			if (path3.equals("client")) {
				summary3.setText("静音");
			} else {
				summary3.setText("" + title3);
			}
		} else {
			if (defaultRingPath == null) {
				summary3.setText("静音");
			} else {
				summary3.setText("默认铃声3");
			}
		}

		if (path4.length() > 0) {
			if (path4.equals("client")) {
				summary4.setText("静音");
			} else {
				summary4.setText("" + title4);
			}
		} else {
			if (defaultRingPath == null) {
				summary4.setText("静音");
			} else {
				summary4.setText("默认铃声4");
			}
		}

		if (path5.length() > 0) {
			if (path5.equals("client")) {
				summary5.setText("静音");
			} else {
				summary5.setText("" + title5);
			}
		} else {
			if (defaultRingPath == null) {
				summary5.setText("静音");
			} else {
				summary5.setText("默认铃声5");
			}
		}

		if (path6.length() > 0) {
			if (path6.equals("client")) {
				summary6.setText("静音");
			} else {
				summary6.setText("" + title6);
			}
		} else {
			if (defaultRingPath == null) {
				summary6.setText("静音");
			} else {
				summary6.setText("默认铃声");
			}
		}

		// Switch labels reflect the stored booleans; row 6 has no switches.
		if (vibrate1) {
			vibrateSummary1.setText("震动开");
		} else {
			vibrateSummary1.setText("震动关");
		}

		if (vibrate2) {
			vibrateSummary2.setText("震动开");
		} else {
			vibrateSummary2.setText("震动关");
		}

		if (vibrate3) {
			vibrateSummary3.setText("震动开");
		} else {
			vibrateSummary3.setText("震动关");
		}

		if (vibrate4) {
			vibrateSummary4.setText("震动开");
		} else {
			vibrateSummary4.setText("震动关");
		}

		if (vibrate5) {
			vibrateSummary5.setText("震动开");
		} else {
			vibrateSummary5.setText("震动关");
		}

		if (autoTTS1) {
			ttsSummary1.setText("朗读通知开");
		} else {
			ttsSummary1.setText("朗读通知关");
		}

		if (autoTTS2) {
			ttsSummary2.setText("朗读通知开");
		} else {
			ttsSummary2.setText("朗读通知关");
		}

		if (autoTTS3) {
			ttsSummary3.setText("朗读通知开");
		} else {
			ttsSummary3.setText("朗读通知关");
		}

		if (autoTTS4) {
			ttsSummary4.setText("朗读通知开");
		} else {
			ttsSummary4.setText("朗读通知关");
		}

		if (autoTTS5) {
			ttsSummary5.setText("朗读通知开");
		} else {
			ttsSummary5.setText("朗读通知关");
		}
	}

	/**
	 * Builds and shows the edit dialog for one of rows 1-5. ring, vibrate, tts and volumeName are
	 * preference keys; path is the label to show, not a source; realPath, vibrateState, ttsStatus
	 * and saveVolume are the starting values when the row has no RingsDetail yet. Listeners share
	 * state through fields: the bar writes leftVolume and previews, the choose row hands
	 * ringsSummary and controlBar to onActivityResult, and confirm merges the pending pick into
	 * the RingsDetail before saveRings. Any exception while building is printed, and no dialog
	 * appears.
	 */
	public void creatLittleDialog(final String ring, String realPath,
			final String vibrate, boolean vibrateState, final String tts,
			boolean ttsStatus, final String path, final String volumeName,
			int saveVolume) {
		try {
			LayoutInflater factory = LayoutInflater.from(context);
			final View ringsDialogView = factory.inflate(R.layout.rings_dialog,
					null);
			final Dialog ringDialog = new Dialog(context,
					R.style.loading_dialog);
			// Back and outside touches cannot close it, so it closes only through cancel or
			// confirm, and both of those release the preview.
			ringDialog.setCancelable(false);
			ringDialog.setCanceledOnTouchOutside(false);
			ringDialog.setContentView(ringsDialogView,
					new LinearLayout.LayoutParams((int) (dialogWidth * 0.90),
							ViewGroup.LayoutParams.FILL_PARENT));
			Button dialogSure = (Button) ringsDialogView
					.findViewById(R.id.dialogsure);
			Button dialogCancel = (Button) ringsDialogView
					.findViewById(R.id.dialogcancel);
			RelativeLayout chooseRings = (RelativeLayout) ringsDialogView
					.findViewById(R.id.chooseRings);
			final TextView chooseRingsSummary = (TextView) ringsDialogView
					.findViewById(R.id.chooseRings_summary);
			RelativeLayout chooseVibrate = (RelativeLayout) ringsDialogView
					.findViewById(R.id.chooseVibrate);
			RelativeLayout choosePlayTTS = (RelativeLayout) ringsDialogView
					.findViewById(R.id.isAutoPlayTTS);
			final CheckBox isvibrate = (CheckBox) ringsDialogView
					.findViewById(R.id.isAutoVibrate);
			final CheckBox isPlayTTS = (CheckBox) ringsDialogView
					.findViewById(R.id.isReadTTS);

			final SeekBar volumeSetting = (SeekBar) ringsDialogView
					.findViewById(R.id.volumeSeekBar);
			// The alarm stream is forced to 7 as the dialog opens; previews then set it to
			// leftVolume, and confirm leaves it at the saved level.
			volumeSetting.setMax(7);
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 7, 0);

			// With a RingsDetail the dialog reflects the last confirm in this activity; without
			// one it uses the arguments.
			if (ring.equals("rings1")) {
				if (ring1 != null) {
					chooseRingsSummary.setText("" + ring1.name);
					isvibrate.setChecked(ring1.vibrate);
					isPlayTTS.setChecked(ring1.tts);
					littleRingPath = ring1.path;
					leftVolume = ring1.leftVolume;
					volumeSetting.setProgress(leftVolume);
					// A silent source disables the bar and shows it at 0, while leftVolume keeps
					// the cached value.
					if (ring1.path.equals("client")) {
						volumeSetting.setEnabled(false);
						volumeSetting.setProgress(0);
					} else {
						volumeSetting.setEnabled(true);
					}
				} else {
					// When the label is the default one, littleRingPath is cleared so that the
					// preview falls back to the bundled sound for the row.
					if (path.equals("默认铃声1")) {
						littleRingPath = "";
						chooseRingsSummary.setText("默认铃声1");
					} else {
						littleRingPath = realPath;
						chooseRingsSummary.setText("" + path);
					}
					isvibrate.setChecked(vibrateState);
					isPlayTTS.setChecked(ttsStatus);
					leftVolume = saveVolume;
					// For "client" the bar is disabled at 0 while leftVolume keeps saveVolume,
					// which confirm still stores.
					if (realPath.equals("client")) {
						volumeSetting.setEnabled(false);
						volumeSetting.setProgress(0);
					} else {
						volumeSetting.setEnabled(true);
						volumeSetting.setProgress(leftVolume);
					}
				}
			} else if (ring.equals("rings2")) {
				if (ring2 != null) {
					chooseRingsSummary.setText("" + ring2.name);
					isvibrate.setChecked(ring2.vibrate);
					isPlayTTS.setChecked(ring2.tts);
					littleRingPath = ring2.path;
					leftVolume = ring2.leftVolume;
					volumeSetting.setProgress(leftVolume);
					// Rows 2-5 with a cached silent source disable the bar but leave its progress
					// at the cached volume.
					if (ring2.path.equals("client")) {
						volumeSetting.setEnabled(false);
					} else {
						volumeSetting.setEnabled(true);
					}
				} else {
					if (path.equals("默认铃声2")) {
						littleRingPath = "";
						chooseRingsSummary.setText("默认铃声2");
					} else {
						littleRingPath = realPath;
						chooseRingsSummary.setText("" + path);
					}
					isvibrate.setChecked(vibrateState);
					isPlayTTS.setChecked(ttsStatus);
					leftVolume = saveVolume;
					if (realPath.equals("client")) {
						volumeSetting.setEnabled(false);
						volumeSetting.setProgress(0);
					} else {
						volumeSetting.setEnabled(true);
						volumeSetting.setProgress(leftVolume);
					}
				}
			} else if (ring.equals("rings3")) {
				if (ring3 != null) {
					chooseRingsSummary.setText("" + ring3.name);
					isvibrate.setChecked(ring3.vibrate);
					isPlayTTS.setChecked(ring3.tts);
					littleRingPath = ring3.path;
					leftVolume = ring3.leftVolume;
					volumeSetting.setProgress(leftVolume);
					if (ring3.path.equals("client")) {
						volumeSetting.setEnabled(false);
					} else {
						volumeSetting.setEnabled(true);
					}
				} else {
					if (path.equals("默认铃声3")) {
						littleRingPath = "";
						chooseRingsSummary.setText("默认铃声3");
					} else {
						littleRingPath = realPath;
						chooseRingsSummary.setText("" + path);
					}
					isvibrate.setChecked(vibrateState);
					isPlayTTS.setChecked(ttsStatus);
					leftVolume = saveVolume;
					if (realPath.equals("client")) {
						volumeSetting.setEnabled(false);
						volumeSetting.setProgress(0);
					} else {
						volumeSetting.setEnabled(true);
						volumeSetting.setProgress(leftVolume);
					}
				}
			} else if (ring.equals("rings4")) {
				if (ring4 != null) {
					chooseRingsSummary.setText("" + ring4.name);
					isvibrate.setChecked(ring4.vibrate);
					isPlayTTS.setChecked(ring4.tts);
					littleRingPath = ring4.path;
					leftVolume = ring4.leftVolume;
					volumeSetting.setProgress(leftVolume);
					if (ring4.path.equals("client")) {
						volumeSetting.setEnabled(false);
					} else {
						volumeSetting.setEnabled(true);
					}
				} else {
					if (path.equals("默认铃声4")) {
						littleRingPath = "";
						chooseRingsSummary.setText("默认铃声4");
					} else {
						littleRingPath = realPath;
						chooseRingsSummary.setText("" + path);
					}
					isvibrate.setChecked(vibrateState);
					isPlayTTS.setChecked(ttsStatus);
					leftVolume = saveVolume;
					if (realPath.equals("client")) {
						volumeSetting.setEnabled(false);
						volumeSetting.setProgress(0);
					} else {
						volumeSetting.setEnabled(true);
						volumeSetting.setProgress(leftVolume);
					}
				}
			} else if (ring.equals("rings5")) {
				if (ring5 != null) {
					chooseRingsSummary.setText("" + ring5.name);
					isvibrate.setChecked(ring5.vibrate);
					isPlayTTS.setChecked(ring5.tts);
					littleRingPath = ring5.path;
					leftVolume = ring5.leftVolume;
					volumeSetting.setProgress(leftVolume);
					if (ring5.path.equals("client")) {
						volumeSetting.setEnabled(false);
					} else {
						volumeSetting.setEnabled(true);
					}
				} else {
					if (path.equals("默认铃声5")) {
						littleRingPath = "";
						chooseRingsSummary.setText("默认铃声5");
					} else {
						littleRingPath = realPath;
						chooseRingsSummary.setText("" + path);
					}
					isvibrate.setChecked(vibrateState);
					isPlayTTS.setChecked(ttsStatus);
					leftVolume = saveVolume;
					if (realPath.equals("client")) {
						volumeSetting.setEnabled(false);
						volumeSetting.setProgress(0);
					} else {
						volumeSetting.setEnabled(true);
						volumeSetting.setProgress(leftVolume);
					}
				}
			}

			// The listener is attached after the initial setProgress calls, so filling the dialog
			// plays nothing; from then on every change, whether by drag or by code, updates
			// leftVolume and restarts the preview.
			volumeSetting
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							try {
								leftVolume = progress;

								// A picked or stored source plays from littleRingPath; an empty
								// one plays the row's bundled sound, e.g. row 3 calls
								// createMediaplayer(3). Type 0 makes the preview use leftVolume.
								if (ring.equals("rings1")) {
									if (littleRingPath.length() > 0) {
										createMediaplayer(littleRingPath, 0);
									} else {
										createMediaplayer(1);
									}
								}

								if (ring.equals("rings2")) {
									if (littleRingPath.length() > 0) {
										createMediaplayer(littleRingPath, 0);
									} else {
										createMediaplayer(2);
									}
								}

								if (ring.equals("rings3")) {
									if (littleRingPath.length() > 0) {
										createMediaplayer(littleRingPath, 0);
									} else {
										createMediaplayer(3);
									}
								}

								if (ring.equals("rings4")) {
									if (littleRingPath.length() > 0) {
										createMediaplayer(littleRingPath, 0);
									} else {
										createMediaplayer(4);
									}
								}

								if (ring.equals("rings5")) {
									if (littleRingPath.length() > 0) {
										createMediaplayer(littleRingPath, 0);
									} else {
										createMediaplayer(5);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			chooseRings.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The preview stops before leaving for the chooser, and ringsSummary and
					// controlBar let onActivityResult reach this dialog's label and bar.
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					ringsSummary = chooseRingsSummary;
					controlBar = volumeSetting;
					Intent intent = new Intent();
					intent.setClass(RingsSetPage.this, RingsChoosePage.class);
					Bundle bun = new Bundle();
					bun.putString("rings", ring);
					// The chooser gets the row key, type 0 and the current label, and its result
					// returns under request code ChooseRings.
					bun.putInt("type", 0);
					bun.putString("ringname", "" + chooseRingsSummary.getText());
					intent.putExtras(bun);
					startActivityForResult(intent, ChooseRings);
				}
			});

			chooseVibrate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the row flips the checkbox; its state is read only on confirm.
					if (isvibrate.isChecked()) {
						isvibrate.setChecked(false);
					} else {
						isvibrate.setChecked(true);
					}
				}
			});

			choosePlayTTS.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isPlayTTS.isChecked()) {
						isPlayTTS.setChecked(false);
					} else {
						isPlayTTS.setChecked(true);
					}
				}
			});

			dialogCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel discards the pending pick: nothing is saved, and currentRingsURI and
					// currentRingsName are cleared.
					ringDialog.dismiss();
					currentRingsURI = "";
					currentRingsName = "";
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}
			});

			dialogSure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirm first releases the preview, then merges the pending pick into the
					// row's RingsDetail, persists it and clears the pending pick.
					ringDialog.dismiss();
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						mediaPlayer.release();
						mediaPlayer = null;
					}
					if (ring.equals("rings1")) {
						if (ring1 == null) {
							// A new RingsDetail takes the picked name or else the shown label, and
							// the picked URI unless nothing was picked or it was "remove"; in that
							// case it takes littleRingPath, which onActivityResult empties for
							// "remove".
							ring1 = new RingsDetail(
									(currentRingsName.length() > 0 ? currentRingsName
											: path),
									(currentRingsURI.length() > 0
											&& !currentRingsURI.equals("remove") ? currentRingsURI
											: littleRingPath),
									isvibrate.isChecked(), isPlayTTS.isChecked(),
									leftVolume);
						} else {
							// An existing RingsDetail changes name and source only when something
							// was picked; "remove" sets the source to empty so the next dialog
							// previews the bundled sound.
							if (currentRingsName.length() > 0) {
								ring1.name = currentRingsName;
							}
							if (currentRingsURI.length() > 0) {
								ring1.path = currentRingsURI.equals("remove") ? ""
										: currentRingsURI;
							}
							ring1.vibrate = isvibrate.isChecked();
							ring1.tts = isPlayTTS.isChecked();
							ring1.leftVolume = leftVolume;
						}
					} else if (ring.equals("rings2")) {
						if (ring2 == null) {
							ring2 = new RingsDetail(
									(currentRingsName.length() > 0 ? currentRingsName
											: path),
									(currentRingsURI.length() > 0
											&& !currentRingsURI.equals("remove") ? currentRingsURI
											: littleRingPath),
									isvibrate.isChecked(), isPlayTTS.isChecked(),
									leftVolume);
						} else {
							if (currentRingsName.length() > 0) {
								ring2.name = currentRingsName;
							}
							if (currentRingsURI.length() > 0) {
								ring2.path = currentRingsURI.equals("remove") ? ""
										: currentRingsURI;
							}
							ring2.vibrate = isvibrate.isChecked();
							ring2.tts = isPlayTTS.isChecked();
							ring2.leftVolume = leftVolume;
						}
					} else if (ring.equals("rings3")) {
						if (ring3 == null) {
							ring3 = new RingsDetail(
									(currentRingsName.length() > 0 ? currentRingsName
											: path),
									(currentRingsURI.length() > 0
											&& !currentRingsURI.equals("remove") ? currentRingsURI
											: littleRingPath),
									isvibrate.isChecked(), isPlayTTS.isChecked(),
									leftVolume);
						} else {
							if (currentRingsName.length() > 0) {
								ring3.name = currentRingsName;
							}
							if (currentRingsURI.length() > 0) {
								ring3.path = currentRingsURI.equals("remove") ? ""
										: currentRingsURI;
							}
							ring3.vibrate = isvibrate.isChecked();
							ring3.tts = isPlayTTS.isChecked();
							ring3.leftVolume = leftVolume;
						}
					} else if (ring.equals("rings4")) {
						if (ring4 == null) {
							ring4 = new RingsDetail(
									(currentRingsName.length() > 0 ? currentRingsName
											: path),
									(currentRingsURI.length() > 0
											&& !currentRingsURI.equals("remove") ? currentRingsURI
											: littleRingPath),
									isvibrate.isChecked(), isPlayTTS.isChecked(),
									leftVolume);
						} else {
							if (currentRingsName.length() > 0) {
								ring4.name = currentRingsName;
							}
							if (currentRingsURI.length() > 0) {
								ring4.path = currentRingsURI.equals("remove") ? ""
										: currentRingsURI;
							}
							ring4.vibrate = isvibrate.isChecked();
							ring4.tts = isPlayTTS.isChecked();
							ring4.leftVolume = leftVolume;
						}
					} else if (ring.equals("rings5")) {
						if (ring5 == null) {
							ring5 = new RingsDetail(
									(currentRingsName.length() > 0 ? currentRingsName
											: path),
									(currentRingsURI.length() > 0
											&& !currentRingsURI.equals("remove") ? currentRingsURI
											: littleRingPath),
									isvibrate.isChecked(), isPlayTTS.isChecked(),
									leftVolume);
						} else {
							if (currentRingsName.length() > 0) {
								ring5.name = currentRingsName;
							}
							if (currentRingsURI.length() > 0) {
								ring5.path = currentRingsURI.equals("remove") ? ""
										: currentRingsURI;
							}
							ring5.vibrate = isvibrate.isChecked();
							ring5.tts = isPlayTTS.isChecked();
							ring5.leftVolume = leftVolume;
						}
					}

					// saveRings reads currentRingsURI and currentRingsName, so it must run before
					// they are cleared below; it also clears currentRingsURI itself.
					saveRings(ring, vibrate, isvibrate.isChecked(), tts,
							isPlayTTS.isChecked(), volumeName, leftVolume);
					currentRingsName = "";
					currentRingsURI = "";
					if (mediaPlayer != null) {
						mediaPlayer.release();
						mediaPlayer = null;
					}
					// Leaves the system alarm stream at the confirmed level.
					mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
							leftVolume, 0);
					// Cleared so the next dialog starts from its own source.
					littleRingPath = "";
				}
			});

			ringDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts at 480 and is overwritten in init with the display width before any dialog can open.
	 */
	int dialogWidth = 480;

	/**
	 * Edit dialog for the voice-chat row, which has only a source and a 0-15 volume bar. It
	 * follows creatLittleDialog but uses leftVolume4chat, the fixed key rings6 and the bundled
	 * call sound as the default preview; its RingsDetail stores vibrate and read-aloud as false,
	 * and neither is saved. realPath is the starting source, path the label and saveVolume the
	 * starting volume when ring6 is null.
	 */
	public void creatLittleDialog4VoiceChat(final String realPath,
			final String path, final String volumeName, int saveVolume) {
		try {
			LayoutInflater factory = LayoutInflater.from(context);
			final View ringsDialogView = factory.inflate(
					R.layout.rings_dialog_voice_chat, null);
			final Dialog ringDialog = new Dialog(context,
					R.style.loading_dialog);
			ringDialog.setCancelable(false);
			ringDialog.setCanceledOnTouchOutside(false);
			ringDialog.setContentView(ringsDialogView,
					new LinearLayout.LayoutParams((int) (dialogWidth * 0.90),
							ViewGroup.LayoutParams.FILL_PARENT));
			Button dialogSure = (Button) ringsDialogView
					.findViewById(R.id.dialogsure);
			Button dialogCancel = (Button) ringsDialogView
					.findViewById(R.id.dialogcancel);
			RelativeLayout chooseRings = (RelativeLayout) ringsDialogView
					.findViewById(R.id.chooseRings);
			final TextView chooseRingsSummary = (TextView) ringsDialogView
					.findViewById(R.id.chooseRings_summary);
			final SeekBar volumeSetting = (SeekBar) ringsDialogView
					.findViewById(R.id.volumeSeekBar);
			// Unlike rows 1-5, this dialog does not reset the alarm stream when it opens.
			volumeSetting.setMax(15);

			if (ring6 != null) {
				chooseRingsSummary.setText("" + ring6.name);
				littleRingPath = ring6.path;
				leftVolume4chat = ring6.leftVolume;
				volumeSetting.setProgress(leftVolume4chat);
				if (ring6.path.equals("client")) {
					volumeSetting.setEnabled(false);
					volumeSetting.setProgress(0);
				} else {
					volumeSetting.setEnabled(true);
				}
			} else {
				// The default label means no stored source, so the preview plays the bundled call
				// sound.
				if (path.equals("默认铃声")) {
					littleRingPath = "";
					chooseRingsSummary.setText("默认铃声");
				} else {
					littleRingPath = realPath;
					chooseRingsSummary.setText("" + path);
				}
				leftVolume4chat = saveVolume;
				if (realPath.equals("client")) {
					volumeSetting.setEnabled(false);
					volumeSetting.setProgress(0);
				} else {
					volumeSetting.setEnabled(true);
					volumeSetting.setProgress(leftVolume4chat);
				}
			}

			volumeSetting
					.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							try {
								// Type 6 makes createMediaplayer apply leftVolume4chat instead of
								// leftVolume.
								leftVolume4chat = progress;

								if (littleRingPath.length() > 0) {
									createMediaplayer(littleRingPath, 6);
								} else {
									createMediaplayer(6);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

			chooseRings.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
					}
					ringsSummary = chooseRingsSummary;
					controlBar = volumeSetting;
					Intent intent = new Intent();
					intent.setClass(RingsSetPage.this, RingsChoosePage.class);
					Bundle bun = new Bundle();
					// The chooser is always told the row is rings6.
					bun.putString("rings", "rings6");
					bun.putInt("type", 0);
					bun.putString("ringname", "" + chooseRingsSummary.getText());
					intent.putExtras(bun);
					startActivityForResult(intent, ChooseRings);
				}
			});

			dialogCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel releases the preview, closes the dialog and drops the pending pick
					// without saving.
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						mediaPlayer.release();
						mediaPlayer = null;
					}
					ringDialog.dismiss();
					currentRingsURI = "";
					currentRingsName = "";
				}
			});

			dialogSure.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ringDialog.dismiss();
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						mediaPlayer.release();
						mediaPlayer = null;
					}

					// Same merge rule as the row dialog, with vibrate and read-aloud fixed to
					// false.
					if (ring6 == null) {
						ring6 = new RingsDetail(
								(currentRingsName.length() > 0 ? currentRingsName
										: path),
								(currentRingsURI.length() > 0
										&& !currentRingsURI.equals("remove") ? currentRingsURI
										: littleRingPath), false, false,
								leftVolume4chat);
					} else {
						if (currentRingsName.length() > 0) {
							ring6.name = currentRingsName;
						}
						if (currentRingsURI.length() > 0) {
							ring6.path = currentRingsURI.equals("remove") ? ""
									: currentRingsURI;
						}
						ring6.leftVolume = leftVolume4chat;
					}

					// Empty vibrate and tts keys are passed because saveRings skips them for
					// rings6.
					saveRings("rings6", "", false, "", false, volumeName,
							leftVolume4chat);
					currentRingsName = "";
					currentRingsURI = "";
					if (mediaPlayer != null) {
						mediaPlayer.release();
						mediaPlayer = null;
					}
					littleRingPath = "";
				}
			});

			ringDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a RingsChoosePage result into a pending pick for the open dialog. resultCode is not
	 * checked; a null data throws on getExtras, and the empty catch leaves the pending pick as it
	 * was. An empty title is ignored. The path decides the pick: "client" is silence with the bar
	 * disabled at 0, a one-character path means back to the bundled sound, and anything else is a
	 * source URI that littleRingPath also previews.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (requestCode == ChooseRings) {
				Bundle bundle = data.getExtras();
				String name = bundle.getString("title");
				String path = bundle.getString("path");
				if (name.length() > 0) {
					if (path.equals("client")) {
						currentRingsURI = "client";
						controlBar.setEnabled(false);
						controlBar.setProgress(0);
					} else {
						// A one-character path makes the pending pick "remove" and empties
						// littleRingPath, so previews use the row's raw sound.
						if (path.length() == 1) {
							littleRingPath = "";
							controlBar.setEnabled(true);
							currentRingsURI = "remove";
						} else {
							littleRingPath = path;
							controlBar.setEnabled(true);
							currentRingsURI = path;
						}
					}
					if (ringsSummary != null && name != null) {
						ringsSummary.setText("" + name);
						currentRingsName = name;
					}
					// The old player is released because a reused player keeps the source it was
					// built with, so the next preview would not play the new pick.
					if (mediaPlayer != null) {
						mediaPlayer.release();
						mediaPlayer = null;
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Writes the open dialog's outcome to preferences and to the labels of the row clicked last,
	 * then commits and clears currentRingsURI. The ring key is touched only when a pick is
	 * pending. The stored volume comes from leftVolume, or from leftVolume4chat for rings6, not
	 * from saveVolume.
	 */
	private void saveRings(String ring, String vibrate, boolean isvibrate,
			String tts, boolean isPlayTTS, String volumeName, int saveVolume) {
		editor = ApplicationApp.preferences.edit();
		// "client" marks silence, "remove" falls back to the default ring
		if (currentRingsURI.length() > 7) {
			editor.putString(ring, currentRingsURI);
			totalRingsSummary.setText("" + currentRingsName);
		} else if (currentRingsURI.equals("client")) {
			editor.putString(ring, "client");
			totalRingsSummary.setText("" + currentRingsName);
		} else if (currentRingsURI.equals("remove")) {
			try {
				editor.remove(ring);

				totalRingsSummary.setText("" + currentRingsName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Rows 1-5 also store both switches and refresh their switch labels.
		if (!ring.equals("rings6")) {
			if (isvibrate) {
				editor.putBoolean(vibrate, true);
				totalVibrateSummary.setText("震动开");
			} else {
				editor.putBoolean(vibrate, false);
				totalVibrateSummary.setText("震动关");
			}

			if (isPlayTTS) {
				totalTTSSummary.setText("朗读通知开");
				editor.putBoolean(tts, true);
			} else {
				editor.putBoolean(tts, false);
				totalTTSSummary.setText("朗读通知关");
			}
		}

		if (ring.equals("rings6")) {
			editor.putInt(volumeName, leftVolume4chat);
		} else {
			editor.putInt(volumeName, leftVolume);
		}

		// commit writes synchronously before returning.
		editor.commit();
		currentRingsURI = "";
	}

	/**
	 * Plays ring through the shared player on the alarm stream. A playing preview is paused and
	 * rewound; a missing player is built with ring as its source and prepared synchronously; an
	 * existing one is reused as it is, so it keeps its first source. Loudness is set on the system
	 * alarm stream, not on the player: type 6 applies leftVolume4chat and any other type
	 * leftVolume, e.g. a row bar at 4 sets the alarm stream to 4 before start.
	 */
	private void createMediaplayer(String ring, int type) {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				mediaPlayer.seekTo(0);
			}

			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(ring);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				if (type == 6) {
					mAudioManager.setStreamVolume(
							AudioManager.STREAM_ALARM,
							leftVolume4chat, 0);
				} else {
					mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
							leftVolume, 0);
				}
				mediaPlayer.prepare();
			} else {
				if (type == 6) {
					mAudioManager.setStreamVolume(
							AudioManager.STREAM_ALARM,
							leftVolume4chat, 0);
				} else {
					mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
							leftVolume, 0);
				}
			}
			mediaPlayer.start();
		} catch (Exception e) {
			// On any failure the player is released and dropped so that the next call builds a
			// fresh player.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = null;
			e.printStackTrace();
		}
	}

	/**
	 * Same as the string variant, but the source is a bundled raw sound: 1-5 select level1 to
	 * level5 and 6 selects call, and 6 also selects leftVolume4chat. Any other value sets no
	 * source, so prepare fails and the catch releases the player.
	 */
	private void createMediaplayer(int ring) {
		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				mediaPlayer.seekTo(0);
			}

			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				if (ring == 1) {
					MamsServer.setDataSourceFromResource(getResources(),
							mediaPlayer, R.raw.level1);
				} else if (ring == 2) {
					MamsServer.setDataSourceFromResource(getResources(),
							mediaPlayer, R.raw.level2);
				} else if (ring == 3) {
					MamsServer.setDataSourceFromResource(getResources(),
							mediaPlayer, R.raw.level3);
				} else if (ring == 4) {
					MamsServer.setDataSourceFromResource(getResources(),
							mediaPlayer, R.raw.level4);
				} else if (ring == 5) {
					MamsServer.setDataSourceFromResource(getResources(),
							mediaPlayer, R.raw.level5);
				} else if (ring == 6) {
					MamsServer.setDataSourceFromResource(getResources(),
							mediaPlayer, R.raw.call);
				}

				mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

				if (ring == 6) {
					mAudioManager.setStreamVolume(
							AudioManager.STREAM_ALARM,
							leftVolume4chat, 0);
				} else {
					mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
							leftVolume, 0);
				}
				mediaPlayer.prepare();
			} else {
				if (ring == 6) {
					mAudioManager.setStreamVolume(
							AudioManager.STREAM_ALARM,
							leftVolume4chat, 0);
				} else {
					mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM,
							leftVolume, 0);
				}
			}
			mediaPlayer.start();
		} catch (Exception e) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = null;
			e.printStackTrace();
		}
	}

	/**
	 * Back finishes the activity; returning false for every key reports the event as not consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// Releases any preview still held when the activity closes with a dialog open.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * One row's settings as last confirmed in this activity: source (empty for the bundled sound,
	 * "client" for silence), label, switches and volume. It lives only in memory, while the
	 * preferences hold the saved copy.
	 */
	class RingsDetail {
		String path;
		String name;
		boolean vibrate;
		boolean tts;
		int leftVolume;

		public RingsDetail(String name, String path, boolean vibrate,
				boolean tts, int leftVolume) {
			this.path = path;
			this.name = name;
			this.vibrate = vibrate;
			this.tts = tts;
			this.leftVolume = leftVolume;
		}
	}
}
