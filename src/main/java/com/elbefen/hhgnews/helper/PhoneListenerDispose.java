/*
 * Shows a floating caller card on top of other apps for an incoming or outgoing number and lets
 * the user drag or close it. createView must run first: it fills the shared
 * ApplicationApp.wmParams and attaches the drag and close listeners to ApplicationApp.view.
 * addPopFloatView then normalises the number, looks it up in MsgUserInf by phone and then by
 * workphone, fills the card and adds it to the window manager. A delayed task removes the card
 * after five seconds. The static isaddview flag is shared by the add, remove and move paths and
 * tracks whether the card is attached.
 */
package com.elbefen.hhgnews.helper;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;

import java.io.File;
import java.io.FileInputStream;

public class PhoneListenerDispose {
	/**
	 * True from addView until the timer or the close button removes the card; while true, further
	 * popups are ignored and drag updates are applied.
	 */
	public static boolean isaddview = false;

	public static void addPopFloatView(String number) {
		
		synchronized (number) {
			
			// Only one card is shown at a time; a call made while the card is attached does
			// nothing.
			if (isaddview == false) {
				
				String comNumber =number;
				
				//17951,17909
				if(number.startsWith("17951")
						|| number.startsWith("17909"))
				{
					// Strips the five-digit prefix, e.g. "1795113812345678" becomes "13812345678".
					comNumber = number.substring(5, number.length());
				}
				
				String operstr = "";
				// 号码作为查询参数绑定
				String operarg = null;
				// Numbers shorter than 11 digits are matched exactly as given.
				if(comNumber.length() < 11)
				{
					operstr = "= ?";
					operarg = comNumber;
				}
				else
				{
					//0开头
					if(comNumber.length() == 11 && comNumber.startsWith("0"))
					{
						// Keeps only the last 7 digits, e.g. "01012345678" becomes "2345678",
						// which is then matched exactly.
						comNumber = comNumber.substring(comNumber.length()-7, comNumber.length());
						operstr = "= ?";
						operarg = comNumber;
					}
					//1开头
					else if(comNumber.length() == 11 && comNumber.startsWith("1"))
					{
						operstr = "= ?";
						operarg = comNumber;
					}
					//其它比如多次拨号
					else
					{
						// Longer strings are cut to their last 11 digits and matched as a suffix,
						// e.g. "8613812345678" gives the pattern "%13812345678".
						comNumber = comNumber.substring(comNumber.length()-11, comNumber.length());
						operstr = "like ?";
						operarg = "%" + comNumber;
					}
				}
				// Every branch above sets operarg, so the query always gets exactly one bound
				// argument.
				String[] args = operarg == null ? new String[] {} : new String[] { operarg };
				Log.e("pltest","addPopFloatView comNumber="+comNumber);
				String sql = "select * from MsgUserInf where phone "
						+ operstr;
				// Looks up the phone column first; the workphone column is queried only when this
				// returns no row.
				Cursor c = ApplicationApp.db.rawQuery(sql, args);

				if (!c.moveToFirst()) {
					c.close();
					sql = "select * from MsgUserInf where workphone "
							+ operstr;
					c = ApplicationApp.db.rawQuery(sql,
							args);
					if (c.moveToFirst()) {
						// The shown number becomes the stored value rather than the dialled
						// string.
						number = c.getString(c.getColumnIndex("workphone"));
					}
				}
				else
				{
					number = c.getString(c.getColumnIndex("phone"));
				}
				// c is whichever cursor ran last, so this is true only when one of the two lookups
				// found a contact.
				if (c.moveToFirst()) {
					String name = c.getString(c.getColumnIndex("loginname"));
					String groupname = c.getString(c
							.getColumnIndex("groupname"));
					String rolename = c.getString(c.getColumnIndex("rolename"));

					String faceurl = c.getString(c.getColumnIndex("faceurl"));

					// The card is filled and shown only if the window manager and view already
					// exist.
					if (ApplicationApp.wm != null
							&& ApplicationApp.view != null) {
						TextView popname = (TextView) ApplicationApp.view
								.findViewById(R.id.popname);
						popname.setText(name);
						TextView poptel = (TextView) ApplicationApp.view
								.findViewById(R.id.poptel);
						poptel.setText(number);
						TextView popgroupname = (TextView) ApplicationApp.view
								.findViewById(R.id.popgroupname);
						popgroupname.setText(groupname);
						TextView poprolename = (TextView) ApplicationApp.view
								.findViewById(R.id.poprolename);
						poprolename.setText(rolename);

						ImageView popfloatimg = (ImageView) ApplicationApp.view
								.findViewById(R.id.popfloatimg);
						// The cached face image is the avatar path under savePath with "1"
						// appended.
						File facefile = new File(
								ApplicationApp.savePath + faceurl + "1");
						Bitmap bitmap = null;
						if (!facefile.exists()) {
							bitmap = BitmapDispose.getBitmap_from_Resouce(
									R.drawable.face_0, ApplicationApp.context);
							// Falls back to the rounded default face, or to the unrounded resource
							// if rounding returns null.
							Bitmap b = BitmapDispose.toRoundBitmap(bitmap);
							if (b != null) {
								popfloatimg.setImageBitmap(b);
							} else {
								popfloatimg.setImageResource(R.drawable.face_0);
							}
						} else {
							try {
								FileInputStream fips = new FileInputStream(
										facefile);
								bitmap = BitmapFactory.decodeStream(fips);

								Bitmap b = BitmapDispose.toRoundBitmap(bitmap);
								fips.close(); // 关闭流
								if (b != null) {
									popfloatimg.setImageBitmap(b);
								} else {
									popfloatimg
											.setImageResource(R.drawable.face_0);
								}
							} catch (Exception e) {
								try {
									bitmap = BitmapDispose
											.getBitmap_from_Resouce(
													R.drawable.face_0,
													ApplicationApp.context);
									Bitmap b = BitmapDispose
											.toRoundBitmap(bitmap);

									if (b != null) {
										popfloatimg.setImageBitmap(b);
									} else {
										popfloatimg
												.setImageResource(R.drawable.face_0);
									}

									e.printStackTrace();
								} catch (Exception e2) {
									e2.printStackTrace();
								}

							}
						}

						// Uses the layout params prepared by createView; calling this before
						// createView leaves wmParams unset.
						ApplicationApp.wm.addView(ApplicationApp.view,
								ApplicationApp.wmParams);
						isaddview = true;
						// The removal task is created once and reused for every later popup.
						if (startAct == null) {
							startAct = new Runnable() {
								@Override
								public void run() {
									try {
										Log.i("pltest", "PhoneListener=IDLE");
										// Skips removal when the close button already took the
										// card down.
										if (isaddview == true
												&& ApplicationApp.wm != null
												&& ApplicationApp.view != null) {
											isaddview = false;
											ApplicationApp.wm
													.removeView(ApplicationApp.view);
										}
									} catch (Exception e) {
										// Clears the flag even if removal throws, so a later call
										// can show the card again.
										isaddview = false;
									}
								}
							};
						}

						// 5秒后自动移除悬浮窗
						new Handler().postDelayed(startAct, 5000);
					}
				}
				// Closes the cursor whether or not a contact was found.
				c.close();
			}
		}
	}

	/**
	 * The auto-remove task shared across calls; it is null until the first card is shown.
	 */
	static Runnable startAct = null;

	public static void createView() {
		try {
			ApplicationApp.wmParams = ApplicationApp.getMywmParams();
			// TYPE_PHONE 优先级较高的电话窗口
			ApplicationApp.wmParams.type = LayoutParams.TYPE_PHONE;
			// LayoutParams.FLAG_NOT_FOCUSABLE 不能获得按键输入焦点
			ApplicationApp.wmParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
			ApplicationApp.wmParams.gravity = Gravity.LEFT | Gravity.TOP;// 调整悬浮窗口至左上角
			// 以屏幕左上角为原点，设置x、y初始值
			ApplicationApp.wmParams.x = 50;
			ApplicationApp.wmParams.y = 300;
			// 设置悬浮窗口长宽数据 根据视图宽度调整
			ApplicationApp.wmParams.width = LayoutParams.WRAP_CONTENT;
			ApplicationApp.wmParams.height = LayoutParams.WRAP_CONTENT;

			ApplicationApp.wmParams.format = 1;
			
			// Dragging moves the card by tracking raw screen coordinates against the touch point
			// inside the view.
			ApplicationApp.view.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// 获取相对屏幕的坐标，即以屏幕左上角为原点
					x = event.getRawX();
					y = event.getRawY() - 50; // 减去状态栏高度
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Stores where inside the card the finger landed, so the card keeps that
						// point under the finger while it moves.
						mTouchStartX = event.getX();
						mTouchStartY = event.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						// For example, a touch at (20,10) inside the card with a raw position of
						// (120,360) gives y = 310 and moves the card to (100,300).
						updateViewPosition();
						break;
					case MotionEvent.ACTION_UP:
						updateViewPosition();
						mTouchStartX = mTouchStartY = 0;
						break;
					}
					// Returning true consumes the DOWN event, so the MOVE and UP events reach this
					// listener.
					return true;
				}
			});

			// 事件处理
			ImageView popclose = (ImageView) ApplicationApp.view
					.findViewById(R.id.popclose);
			// 关闭按钮点击事件
			popclose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The flag is cleared before removal so that a later timer run skips its
						// own removeView.
						isaddview = false;
						if (ApplicationApp.wm != null
								&& ApplicationApp.view != null) {
							isaddview = false;
							ApplicationApp.wm.removeView(ApplicationApp.view);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last raw touch position, with y offset by 50, written by the touch listener and read by
	 * updateViewPosition.
	 */
	public static float x;
	public static float y;
	public static float mTouchStartX;
	public static float mTouchStartY;

	/**
	 * 更新小悬浮窗在屏幕中的位置
	 */
	public static void updateViewPosition() {
		try {
			// 更新浮动窗口位置参数
			ApplicationApp.wmParams.x = (int) (x - mTouchStartX);
			ApplicationApp.wmParams.y = (int) (y - mTouchStartY);
			// 手指移动的时候更新小悬浮窗的位置
			if (isaddview) {
				ApplicationApp.wm.updateViewLayout(ApplicationApp.view,
						ApplicationApp.wmParams);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
