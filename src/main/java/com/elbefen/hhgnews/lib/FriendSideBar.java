package com.elbefen.hhgnews.lib;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The friend list's letter index; the same bar as SideBar.
 */
public class FriendSideBar extends SideBar {

	public FriendSideBar(Context context) {
		super(context);
	}

	public FriendSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
