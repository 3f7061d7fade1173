package com.elbefen.hhgnews.helper;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.elbefen.hhgnews.ApplicationApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckDisposeTest {

	@Test
	public void replyCodes() {
		assertEquals(0, CheckDispose.CheckStrReturn("+[101,\"x\"]"));
		assertEquals(1, CheckDispose.CheckStrReturn("-100"));
		assertEquals(2, CheckDispose.CheckStrReturn("-200"));
		assertEquals(3, CheckDispose.CheckStrReturn("-300"));
		assertEquals(4, CheckDispose.CheckStrReturn("-400"));
		assertEquals(5, CheckDispose.CheckStrReturn("-500"));
		assertEquals(-1, CheckDispose.CheckStrReturn("-1"));
		assertEquals(-1, CheckDispose.CheckStrReturn(""));
		assertEquals(-1, CheckDispose.CheckStrReturn(null));
	}

	private int users() {
		Cursor c = ApplicationApp.mamsDB.querySQL("select * from MsgUserInf");
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void onlyLoginErrorsClearTheUser() {
		ApplicationApp.mamsDB.execSQL("insert into MsgUserInf(username,id,loginname) values('a','7','b')");
		CheckDispose.errorReturn(5, RuntimeEnvironment.getApplication());
		CheckDispose.errorReturn(-1, RuntimeEnvironment.getApplication());
		assertEquals(1, users());
		CheckDispose.errorReturn(4, RuntimeEnvironment.getApplication());
		assertEquals(0, users());
	}
}
