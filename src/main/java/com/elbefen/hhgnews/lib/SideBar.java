/*
 * Draws the 28 characters of letters evenly down its height and maps a touch's Y to one of them.
 * While the finger is down, it shows that character in the optional text view and scrolls the
 * optional list to the position its SectionIndexer adapter gives. On up or cancel it only hides
 * the text view. Both views are set from outside and may stay null.
 */
package com.elbefen.hhgnews.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 字母索引条: touching a letter shows it in the text view and moves the list to the first row
 * of that letter, asking the list's adapter (a SectionIndexer) for its position. "!" is the
 * top of the list and "?" the names without a letter.
 */
public class SideBar extends View {

	/**
	 * These chars themselves, promoted to int, are the section keys given to
	 * getPositionForSection, so the adapter must index sections by character code.
	 */
	private static final char[] letters = "!ABCDEFGHIJKLMNOPQRSTUVWXYZ?".toCharArray();
	private ListView listView;
	private TextView textView;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each letter gets an equal slot with its baseline 20% of a slot above the slot's bottom;
		// for example, a height of 560 gives h=20 and letter 0 drawn at y=16.
		float h = (float) getHeight() / letters.length;
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(Math.min(h * 0.8f, getWidth() * 0.8f));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < letters.length; i++) {
			canvas.drawText(String.valueOf(letters[i]), getWidth() / 2f, h * (i + 1) - h * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: with height 560, y=290 gives 290/560*28 = 14.5, truncated to 14, which is 'N'.
		// The clamp keeps touches above or below the view on the first or last letter.
		int i = (int) (event.getY() / getHeight() * letters.length);
		i = Math.max(0, Math.min(letters.length - 1, i));
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
			return true;
		}
		if (textView != null) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(String.valueOf(letters[i]));
		}
		if (listView != null) {
			ListAdapter adapter = listView.getAdapter();
			// A list with headers or footers wraps its adapter, so the inner adapter is unwrapped
			// before the SectionIndexer check.
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			if (adapter instanceof SectionIndexer) {
				int position = ((SectionIndexer) adapter).getPositionForSection(letters[i]);
				// -1 means the adapter has no row for that letter, and the list is left where it
				// is.
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		}
		return true;
	}
}
