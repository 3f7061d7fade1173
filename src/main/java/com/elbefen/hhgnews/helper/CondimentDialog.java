/*
 * A title-less, wrap-content dialog that shows voice recording feedback: a sound-level icon, a
 * cancel hint, and one of three panels (loading, send, cancel). Each public action queues a
 * message with zero delay on an internal Handler, and handleMessage makes the view change. Updates
 * therefore apply later, on the thread that built the dialog, not during the call. The showcancel
 * flag, set by callers, makes setStep ignore level updates.
 */
package com.elbefen.hhgnews.helper;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.R;

public class CondimentDialog extends Dialog {
	private ImageView soundImg;
	private LinearLayout voicesendLayout = null;
	private LinearLayout voicecancelLayout = null;
	private LinearLayout voiceloadLayout = null;
	private LinearLayout record_dialog = null;
	private ImageView record_cancel_img;
	private TextView record_cancel_txt;
	/**
	 * When true, setStep drops level updates; the constructor resets it to false.
	 */
	private boolean showcancel = false;
	private boolean issend = true;

	public boolean isShowcancel() {
		return showcancel;
	}

	public boolean getIssend() {
		return issend;
	}

	public void setIssend(boolean b) {
		issend = b;
	}

	public void setShowcancel(boolean showcancel) {
		this.showcancel = showcancel;
	}

	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	private final int UPLOAD_DATA4 = 4;
	private final int UPLOAD_DATA5 = 5;
	private final int UPLOAD_DATA6 = 6;
	private final int UPLOAD_DATA7 = 7;
	private final int UPLOAD_DATA8 = 8;
	private final int UPLOAD_DATA9 = 9;
	/**
	 * The no-argument constructor binds it to the Looper of the thread creating the dialog. The
	 * view fields it touches are assigned in the constructor before any public method can post.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				soundImg.setImageResource(R.drawable.speak1);
				break;
			case UPLOAD_DATA2:
				soundImg.setImageResource(R.drawable.speak2);
				break;
			case UPLOAD_DATA3:
				soundImg.setImageResource(R.drawable.speak3);
				break;
			case UPLOAD_DATA4:
				soundImg.setImageResource(R.drawable.speak0);
				break;
			// Cases 5 and 6 switch the cancel hint between its release-to-cancel and
			// slide-here-to-cancel icon and text.
			case UPLOAD_DATA5:
				record_cancel_img.setImageResource(R.drawable.record_not_send);
				record_cancel_txt.setText("松开后取消发送");
				break;
			case UPLOAD_DATA6:
				record_cancel_img.setImageResource(R.drawable.record_delete);
				record_cancel_txt.setText("滑到这里取消");
				break;
			// Cases 7 to 9 keep exactly one of the three panels visible and set the other two to
			// GONE.
			case UPLOAD_DATA7:
				voiceloadLayout.setVisibility(View.VISIBLE);
				voicesendLayout.setVisibility(View.GONE);
				voicecancelLayout.setVisibility(View.GONE);
				break;
			case UPLOAD_DATA8:
				voiceloadLayout.setVisibility(View.GONE);
				voicesendLayout.setVisibility(View.VISIBLE);
				voicecancelLayout.setVisibility(View.GONE);
				break;
			case UPLOAD_DATA9:
				voiceloadLayout.setVisibility(View.GONE);
				voicesendLayout.setVisibility(View.GONE);
				voicecancelLayout.setVisibility(View.VISIBLE);
				break;
			// Unknown codes reset the icon to speak0, the same image as case 4.
			default:
				soundImg.setImageResource(R.drawable.speak0);
				break;
			}
		}
	};

	public void cancelSend() {
		handler.sendEmptyMessageDelayed(UPLOAD_DATA5, 0);
	}

	public void cancelShow() {
		handler.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
	}

	/**
	 * Like any View size, this is 0 until the dialog has been laid out.
	 */
	public int returnWidth() {
		return record_dialog.getWidth();
	}

	public int returnHeight() {
		return record_dialog.getHeight();
	}

	public CondimentDialog(Context context, int theme) {
		super(context, theme);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog);
		soundImg = (ImageView) findViewById(R.id.soundImg);
		record_cancel_img = (ImageView) findViewById(R.id.record_cancel_img);
		record_cancel_txt = (TextView) findViewById(R.id.record_cancel_txt);
		voicesendLayout = (LinearLayout) findViewById(R.id.voicesendlayout);
		voicecancelLayout = (LinearLayout) findViewById(R.id.voicecancellayout);
		voiceloadLayout = (LinearLayout) findViewById(R.id.voiceloadlayout);
		record_dialog = (LinearLayout) findViewById(R.id.record_dialog);
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(params);
		// The dialog starts with the send panel shown and the cancel panel hidden; the load panel
		// keeps its visibility from the layout.
		showcancel = false;
		voicesendLayout.setVisibility(View.VISIBLE);
		voicecancelLayout.setVisibility(View.GONE);
	}

	public void ShowLoad() {
		handler.sendEmptyMessageDelayed(UPLOAD_DATA7, 0);
	}

	public void ShowSend() {
		handler.sendEmptyMessageDelayed(UPLOAD_DATA8, 0);
	}

	public void ShowCancel() {
		handler.sendEmptyMessageDelayed(UPLOAD_DATA9, 0);
	}

	/**
	 * Stopping the dialog always dismisses it.
	 */
	@Override
	protected void onStop() {
		this.dismiss();
	}

	/**
	 * Values 1 to 3 select speak1 to speak3; 4 and any other value, such as 0 or -2, select
	 * speak0.
	 */
	public void setStep(int value) {
		if (!showcancel) {
			switch (value) {
			case 1:
				handler.sendEmptyMessageDelayed(1, 0);
				break;
			case 2:
				handler.sendEmptyMessageDelayed(2, 0);
				break;
			case 3:
				handler.sendEmptyMessageDelayed(3, 0);
				break;
			case 4:
				handler.sendEmptyMessageDelayed(4, 0);
				break;
			default:
				handler.sendEmptyMessageDelayed(4, 0);
				break;
			}
		}
	}
}
