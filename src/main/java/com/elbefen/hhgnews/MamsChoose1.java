/*
 * Shows the moreinfo layout with no title bar and closes on any touch the layout does not consume;
 * judgelogin reports whether securitycode holds text.
 */
package com.elbefen.hhgnews;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MamsChoose1 extends Activity{
	private ImageView loaginimg;
	private TextView loagining;
	private LinearLayout choose1;
	private LinearLayout choose2;
	private LinearLayout choose3;
	private LinearLayout choose5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moreinfo);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true marks the touch as handled after finishing.
		finish();
		return true;
	}

	private boolean judgelogin() {
		if (ApplicationApp.securitycode != ""
				&& !ApplicationApp.securitycode.isEmpty())
			return true;
		else
			return false;
	}

}
