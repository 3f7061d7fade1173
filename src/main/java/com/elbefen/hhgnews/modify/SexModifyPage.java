/*
 * Lets the user pick male or female and returns the choice to the caller. init pre-checks a box
 * from the incoming "content" extra ("1" male, "2" female) and creates bundle2. Each checkbox or
 * row click writes action "sex" and content into bundle2 and keeps the two boxes exclusive.
 * Confirm returns result code 3 with bundle2 merged into the incoming intent; cancel and back
 * finish without a result.
 */
package com.elbefen.hhgnews.modify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.elbefen.hhgnews.R;

/**
 * 性别
 *
 */

public class SexModifyPage extends Activity {
	private Button surebtn = null;
	private Button cancelbtn = null;
	private CheckBox check_male;// 男选择框
	private CheckBox check_fmale;// 女选择框

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sexmodifypage);
		getId();
		init();
	}

	private void getId() {
		surebtn = (Button) findViewById(R.id.dialogsure);
		cancelbtn = (Button) findViewById(R.id.dialogcancel);
		check_male = (CheckBox) findViewById(R.id.sexmale_check);
		check_fmale = (CheckBox) findViewById(R.id.sexfmale_check);
		// 男
		check_male.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records male and unchecks female. Tapping the box again keeps it checked and
				// records "1".
				bundle2.putString("action", "sex");
				bundle2.putString("content", "1");
				check_male.setChecked(true);
				check_fmale.setChecked(false);
			}
		});
		// 女
		check_fmale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bundle2.putString("action", "sex");
				bundle2.putString("content", "2");
				check_fmale.setChecked(true);
				check_male.setChecked(false);
			}
		});
		// 确定
		surebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// putExtras merges into the incoming intent, so if no choice was clicked the
				// caller gets back its own original "content" value.
				setResult(3, getIntent().putExtras(bundle2));
				finish();
			}
		});
		// 取消
		cancelbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((RelativeLayout) findViewById(R.id.male))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the row records the choice, checks this row's box and clears
						// the other box.
						check_male.setChecked(true);
						check_fmale.setChecked(false);
						bundle2.putString("action", "sex");
						bundle2.putString("content", "1");
					}
				});

		((RelativeLayout) findViewById(R.id.fmale))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						check_fmale.setChecked(true);
						check_male.setChecked(false);
						bundle2.putString("action", "sex");
						bundle2.putString("content", "2");
					}
				});
	}

	/**
	 * Empty until a box or row is clicked; the listeners only read it at click time, so creating
	 * it in init after getId is early enough.
	 */
	Bundle bundle2;

	private void init() {
		Intent intent = this.getIntent();
		Bundle bunde = intent.getExtras();
		// A missing "content" extra throws here; any value other than "1" or "2" leaves both boxes
		// unchecked.
		if (bunde.getString("content").equals("1")) {// 男
			check_male.setChecked(true);
		} else if (bunde.getString("content").equals("2")) {// 女
			check_fmale.setChecked(true);
		}
		bundle2 = new Bundle();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the page without setting a result, so the caller gets `RESULT_CANCELED`.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		this.finish();
		return true;
	}
}
