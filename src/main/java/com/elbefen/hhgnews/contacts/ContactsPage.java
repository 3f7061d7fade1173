/*
 * Shows the signed-in user's contacts from the local SQLite table MsgUserInf and narrows them by
 * online state, the static role and group ids, and a search term. quarySQL queries on a worker
 * thread and posts codes to the UI-thread handler. The handler runs setQuaryData to build listData
 * and mark online contacts, and then resultData filters that list into setlistData for the
 * adapter. Pulling the header down runs GetDataTask, which sends local id/hash pairs to the server
 * over a socket, writes the returned rows to the table and reloads the list. MyReceiver reacts to
 * online, face, refresh and group-name broadcasts.
 */
package com.elbefen.hhgnews.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.chat.AddPersonPage;
import com.elbefen.hhgnews.chat.MsgSendPage;
import com.elbefen.hhgnews.datacontent.ContactsListContent;
import com.elbefen.hhgnews.helper.CheckDispose;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.helper.GetDataFunction;
import com.elbefen.hhgnews.helper.PinYin;
import com.elbefen.hhgnews.lib.LoadingDialog;
import com.elbefen.hhgnews.lib.SideBar;
import com.elbefen.hhgnews.lib.UpPullToRefreshView;
import com.elbefen.hhgnews.modify.DetailInfPage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsPage extends Activity {

	/**
	 * Filters applied by resultData: -1 means no filter, any other value keeps only contacts whose
	 * role or group id is equal to it. Being static, they outlive an instance, so onDestroy resets
	 * both.
	 */
	public static long roleid = -1;
	public static long groupid = -1;

	private ListView actualListView;
	public EditText consearchEt;
	/**
	 * Master list of every stored contact except the user, filled by setQuaryData; all filtered
	 * lists are built from it.
	 */
	public List<ContactsListContent> listData = null;
	public List<ContactsListContent> listData2 = null;
	/**
	 * Working list for resultData, which ends each call with it empty; GetDataTask also returns it
	 * as its result.
	 */
	public List<ContactsListContent> templistData = null;
	/**
	 * The list handed to the adapter by resultData; it is cleared and refilled on every call
	 * rather than replaced.
	 */
	public List<ContactsListContent> setlistData = null;
	/**
	 * Scratch list shared by the role and group filters and by queryContactsByCursor; each user
	 * clears it before handing off.
	 */
	public List<ContactsListContent> tempsearchlistData = null;
	/**
	 * Group label shown by the UPLOAD_DATA7 message; the group-name broadcast replaces it.
	 */
	private String mygroupname = "所有";

	private View head;
	private SideBar indexBar;
	Dialog loadingDialog;
	private UpPullToRefreshView mPullRefresh;

	public ContactAdapter adapter = null;
	private Context context;
	private MyReceiver receiver;

	/**
	 * Handler codes: 1 refreshes the list and count, 2, 3 and 5 open a loading dialog with
	 * different text, 4 closes it, 6 reads the query cursor and 7 shows the group name.
	 */
	private final int UPLOAD_DATA1 = 1;
	private final int UPLOAD_DATA2 = 2;
	private final int UPLOAD_DATA3 = 3;
	private final int UPLOAD_DATA4 = 4;
	private final int UPLOAD_DATA5 = 5;
	private final int UPLOAD_DATA6 = 6;
	private final int UPLOAD_DATA7 = 7;

	/**
	 * Long-press menu entries; a row's index picks its action, and only indexes 0 to 2 have one,
	 * so the last entry just closes the dialog.
	 */
	final String[] mItems = { "发起会话", "添加群聊", "查看详细", "返回" };

	private String TAG = "mams";

	private Button movechangenext;

	public String deviceCode = "";
	private LinearLayout my_cont_liyout;
	private Button clear_search = null;
	private CheckBox showonline = null;
	private TextView onlinecount = null;
	private TextView contactscompany = null;
	/**
	 * Set in onDestroy so a sync that finishes afterwards does not start another query.
	 */
	private boolean isClose = false;

	// 联系人数据表里的查询
	public Cursor c = null;

	/**
	 * Fallback width until init reads the display width; it sizes the loading dialogs.
	 */
	int dialogWidth = 480;

	/**
	 * Long-press menu; while it is showing, plain item clicks are ignored.
	 */
	Dialog chooseDialog = null;

	// Refilters the list and updates the clear button as the search text changes
	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				// Every keystroke reruns the whole filter chain; any failure closes the page.
				resultData();
				handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
				if (s.toString().length() > 0) {
					clear_search.setVisibility(View.VISIBLE);
				} else {
					clear_search.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactspage);
		ApplicationApp.lastpage = "ContactsPage";
		// Finds the pull view and the page button that init wires up, so it has to run first.
		getViewId();
		init();
		addListener();
		// The guide page opens on each creation for as long as this preference is not true.
		if (!ApplicationApp.preferences.getBoolean("contactsguide", false)) {
			Intent intent = new Intent();
			intent.setClass(ContactsPage.this, ContactsGuideSlidePage.class);
			startActivity(intent);
		}
	}

	private void init() {
		mPullRefresh
				.setOnHeaderRefreshListener(new UpPullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(UpPullToRefreshView view) {
						// Each pull starts a new sync task; the task ends the header animation
						// whether it succeeds or fails.
						new GetDataTask().execute();
					}
				});

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dialogWidth = display.getWidth();

		ImageView lv_backtotop = (ImageView) findViewById(R.id.lv_backtotop);

		actualListView = (ListView) findViewById(R.id.contactslistview);
		context = this;

		listData = new ArrayList<ContactsListContent>();
		templistData = new ArrayList<ContactsListContent>();
		setlistData = new ArrayList<ContactsListContent>();
		tempsearchlistData = new ArrayList<ContactsListContent>();

		indexBar = (SideBar) findViewById(R.id.sideBar);
		// The search, online-count and group header is added as list row 0, so every contact sits
		// one position below its index in the adapter's list.
		head = LayoutInflater.from(this).inflate(R.layout.head, null);
		my_cont_liyout = (LinearLayout) head.findViewById(R.id.linear_con_head);
		my_cont_liyout.setVisibility(View.VISIBLE);
		consearchEt = (EditText) head.findViewById(R.id.contactsearch);
		onlinecount = (TextView) head.findViewById(R.id.onlinecount);
		contactscompany = (TextView) head.findViewById(R.id.contactscompany);
		showonline = (CheckBox) head.findViewById(R.id.showonline);
		consearchEt.addTextChangedListener(watcher);
		clear_search = (Button) head.findViewById(R.id.search_delete);
		clear_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				consearchEt.setText("");
			}
		});

		// Sends two broadcasts: one asks for page 2, the other carries the group label now shown.
		movechangenext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainintent = new Intent();
				mainintent
						.setAction("android.intent.action.contactsmainpage");
				mainintent.putExtra("action", "changepage");
				mainintent.putExtra("page", 2);
				ContactsPage.this.context.sendBroadcast(mainintent);
				Intent mainintent1 = new Intent();
				mainintent1
						.setAction("android.intent.action.contactsmainpage.groupname11");
				mainintent1.putExtra("groupname", contactscompany.getText()
						.toString());
				ContactsPage.this.context.sendBroadcast(mainintent1);

			}
		});
		clear_search.setVisibility(View.GONE);
		actualListView.addHeaderView(head);

		indexBar.setTextView(ContactsMainPage.mDialogText);

		// The adapter starts on listData; resultData later gives it setlistData through setList.
		adapter = new ContactAdapter(context, listData, actualListView);
		actualListView.setAdapter(adapter);

		indexBar.setListView(actualListView);

		adapter.notifyDataSetChanged();
		if (ApplicationApp.showonline) {
			showonline.setChecked(true);
		}

		// listData was created empty a few lines above, so this branch always loads from the
		// database.
		if (listData.size() == 0) {
			quarySQL();
		} else {
			resultData();
		}

	}

	private void addListener() {
		actualListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// A long press that is not consumed can be followed by a click on release,
						// and this check stops that click from also opening the detail page.
						if (chooseDialog != null && chooseDialog.isShowing()) {
							return;
						} else {
							GetDataFunction.getOnLineData(context, null,
									"Contacts setOnItemClickListener");
							Intent intent = new Intent();
							intent.setClass(context, DetailInfPage.class);
							Bundle bundle = new Bundle();
							// Subtracts one for the header row: the contact at position 1 is index
							// 0 of the adapter's list.
							bundle.putLong("id", adapter.listData
									.get(position - 1).getId());
							intent.putExtras(bundle);
							context.startActivity(intent);
						}
					}
				});
		actualListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, final int position, long arg3) {
						// Position 0 is the header row, which has no menu.
						if (position != 0) {
							GetDataFunction.getOnLineData(context, null,
									"Contacts setOnItemLongClickListener");

							View loading_view = LayoutInflater.from(context)
									.inflate(R.layout.choose_list, null);
							chooseDialog = new Dialog(ContactsMainPage.context,
									R.style.loading_dialog);
							chooseDialog.setCancelable(true);
							chooseDialog.setCanceledOnTouchOutside(true);

							// The dialog is 90% of the stored width: the default 480 gives 432
							// pixels.
							chooseDialog
									.setContentView(
											loading_view,
											new LinearLayout.LayoutParams(
													(int) (ApplicationApp.preferences.getInt(
															"dialogWidth", 480) * 0.9),
													LinearLayout.LayoutParams.FILL_PARENT));

							LinearLayout listLayout = (LinearLayout) loading_view
									.findViewById(R.id.commit_theme_list);

							TextView choose1 = new TextView(context);
							choose1.setPadding(
									DataDispose.dip2px(context, 20),
									DataDispose.dip2px(context, 12),
									DataDispose.dip2px(context, 20),
									DataDispose.dip2px(context, 12));
							choose1.setTextColor(Color.parseColor("#007aff"));
							choose1.setBackgroundResource(R.drawable.dialog_btn3);
							choose1.setGravity(Gravity.LEFT);
							choose1.setTextSize(19);
							choose1.setText("请选择");
							listLayout.addView(choose1);
							ImageView line = new ImageView(context);
							line.setBackgroundColor(Color.parseColor("#b2b2b2"));
							ViewPager.LayoutParams para = new ViewPager.LayoutParams();
							para.height = 2;
							line.setLayoutParams(para);
							listLayout.addView(line);
							// One row per entry with a divider between rows; the first and last
							// rows share a background and middle rows use another.
							for (int i = 0; i < mItems.length; i++) {
								final TextView choose = new TextView(context);
								choose.setPadding(
										DataDispose.dip2px(context, 20),
										DataDispose.dip2px(context, 12),
										DataDispose.dip2px(context, 20),
										DataDispose.dip2px(context, 12));
								choose.setTextColor(Color.parseColor("#454648"));
								if (i == 0) {
									choose.setBackgroundResource(R.drawable.dialog_btn);
								} else if (i == mItems.length - 1) {
									choose.setBackgroundResource(R.drawable.dialog_btn);
								} else {
									choose.setBackgroundResource(R.drawable.dialog_btn2);
								}
								choose.setGravity(Gravity.CENTER);
								choose.setTextSize(17);
								choose.setText(mItems[i]);
								// the item index is kept in the hint
								choose.setHint("" + i);
								choose.getPaint().setAntiAlias(true);
								choose.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Reads the index back from the hint, so the hint must
										// stay the plain number set above.
										int chooseId = Integer.valueOf(""
												+ choose.getHint());
										chooseDialog.dismiss();
										if (chooseId == 0) {
											Intent intent = new Intent();
											intent.setClass(context,
													MsgSendPage.class);
											Bundle bundle = new Bundle();
											JSONArray groupjons = new JSONArray();
											// Orders the two ids so the smaller comes first as
											// strings: user 7 and contact 12 give ["7","12"]
											// whichever of them starts the chat.
											if(ApplicationApp.selfId>adapter.listData.get(position-1).getId()){
												groupjons.put(""+adapter.listData.get(position-1).getId());
												groupjons.put(""+ApplicationApp.selfId);
											}else{
												groupjons.put(""+ApplicationApp.selfId);
												groupjons.put(""+adapter.listData.get(position-1).getId());
											}
											bundle.putString("sendgroup",
													groupjons.toString());
											intent.putExtras(bundle);
											context.startActivity(intent);
										} else if (chooseId == 1) {
											Intent intent = new Intent();
											intent.setClass(context,
													AddPersonPage.class);
											JSONArray jsonArray = new JSONArray();
											try {
												// Here the ids go in as numbers, unlike the string
												// ids used for a chat.
												jsonArray.put(ApplicationApp.selfId);
												jsonArray.put((adapter.listData.get(position-1).getId()));
											} catch (Exception e) {
												ApplicationApp
														.Loge(TAG,
																"jsonArray.put(listData.get(position).getId())");
												e.printStackTrace();
											}
											Bundle bundle = new Bundle();
											bundle.putString("person",
													jsonArray.toString());
											bundle.putBoolean("sharemsg", false);
											intent.putExtras(bundle);
											context.startActivity(intent);
										} else if (chooseId == 2) {
											Intent intent = new Intent();
											intent.setClass(context,
													DetailInfPage.class);
											Bundle bundle = new Bundle();
											bundle.putLong(
													"id",
													adapter.listData.get(position-1).getId());
											intent.putExtras(bundle);
											context.startActivity(intent);
										}
									}
								});
								listLayout.addView(choose);
								if (i < mItems.length - 1) {
									ImageView line2 = new ImageView(context);
									line2.setBackgroundColor(Color
											.parseColor("#b2b2b2"));
									ViewPager.LayoutParams para2 = new ViewPager.LayoutParams();
									para2.height = 1;
									line2.setLayoutParams(para2);
									listLayout.addView(line2);
								}
							}
							chooseDialog.show();
							// Returns false, so the long press is not reported as consumed.
							return false;
						}
						return false;
					}
				});
		showonline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The choice is stored app-wide; init reads it back to set the box on the next
				// creation.
				ApplicationApp.showonline = isChecked;
				resultData();
				handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
			}
		});
		// Registered for as long as the activity lives; onDestroy unregisters it.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.onlinechange");
		filter.addAction("android.intent.action.facechange");
		filter.addAction("android.intent.action.contactspage");
		filter.addAction("android.intent.action.contactsmainpage.groupname");
		registerReceiver(receiver, filter);
	}

	private void getViewId() {
		mPullRefresh = (UpPullToRefreshView) findViewById(R.id.contactsList);
		movechangenext = (Button) findViewById(R.id.but_movechangenext);
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// get data from sqlite3
	public void quarySQL() {
		// Runs the query off the UI thread; each result is reported through the handler, which
		// works on the UI thread.
		new Thread() {
			public void run() {
				// The looper is quit before loop(), so the thread ends after the query. The handler
				// was created on the UI thread, so the messages sent here run there.
				Looper.prepare();
				// Locks on the class so two loads cannot clear and fill the shared list or cursor
				// at the same time.
				synchronized (ContactsPage.class) {
					try {
						// Opens the loading dialog; code 4 closes it on every path below, directly
						// or after setQuaryData.
						handler.sendEmptyMessageDelayed(UPLOAD_DATA2, 0);
						listData.clear();

						// Rows come back sorted by index letter, and setQuaryData keeps that
						// order.
						String sql = "select * from MsgUserInf where username='"
								+ escapeSql(ApplicationApp.mamsname) + "' order by letter ASC";
						c = ApplicationApp.mamsDB.querySQL(sql);
						// With rows, the open cursor is passed to the UI thread through code 6;
						// with none, the dialog is closed and the cursor released.
						if (c.moveToFirst()) {
							handler.sendEmptyMessageDelayed(UPLOAD_DATA6, 0);
						} else {
							handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
							c.close();
						}
					} catch (Exception e) {
						ApplicationApp.Loge(TAG,
								"contactspage LoadData Exception e");
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
						handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
					}
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
		}.start();
	}

	public void setQuaryData() {
		try {
			// A do-while, because quarySQL has already moved the cursor to its first row.
			do {
				// The user's own row is left out of the list.
				if (c.getLong(c.getColumnIndex("id")) != ApplicationApp.selfId) {
					listData.add(new ContactsListContent(c.getLong(c
							.getColumnIndex("id")), c.getString(c
							.getColumnIndex("letter")), c.getString(c
							.getColumnIndex("phone")), c.getString(c
							.getColumnIndex("loginname")), c.getString(c
							.getColumnIndex("groupname")), c.getLong(c
							.getColumnIndex("groupid")), c.getString(c
							.getColumnIndex("rolename")), c.getLong(c
							.getColumnIndex("roleid")), c.getString(c
							.getColumnIndex("faceurl")), c.getString(c
							.getColumnIndex("hash")), "", "", "", "", "", "",
							"", c.getString(c.getColumnIndex("isparty")), 0,c.getString(c.getColumnIndex("other"))));
				}
			} while (c.moveToNext());

			// isonline maps id strings to values; a non-empty value marks the contact online. A
			// missing id throws, and the empty catch leaves that contact offline.
			if (ApplicationApp.isonline != null) {
				int size = listData.size();
				for (int i = 0; i < size; i++) {
					long onlineid = listData.get(i).getId();
					try {
						if (ApplicationApp.isonline.getString(""+ onlineid)
								.length() > 0) {
							listData.get(i).setOnline(true);
						}
					} catch (Exception e) {
					}
				}
			}

			// Filters the fresh list into the adapter, then closes the loading dialog.
			resultData();
			handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
			handler.sendEmptyMessageDelayed(UPLOAD_DATA4, 0);
		}
	}

	// Handler that updates the list, the loading dialogs and the group name.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA1:
				try {
					adapter.notifyDataSetChanged();
					// The count is the number of rows the adapter shows after filtering; only the
					// colour tells whether the online filter is on.
					if (ApplicationApp.showonline) {
						onlinecount.setTextColor(Color.parseColor("#f2ad41"));
						onlinecount.setText(""+adapter.getCount());
						
					} else {
						onlinecount.setTextColor(Color.parseColor("#c3c3c3"));
						onlinecount.setText("" + adapter.getCount());
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					finish();
				}
				break;
			case UPLOAD_DATA2:
				try {
					// Each show code builds a new dialog and keeps only the latest, which is the
					// one code 4 closes.
					LoadingDialog ld = new LoadingDialog(
							ContactsMainPage.context, dialogWidth, "数据准备中....");
					loadingDialog = ld.getLoadingDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA3:// 获取数据成功
				try {
					LoadingDialog ld = new LoadingDialog(
							ContactsMainPage.context, dialogWidth,
							"数据获取成功...正在处理中....");
					loadingDialog = ld.getLoadingDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA4:// 所有数据处理完成
				try {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case UPLOAD_DATA5:// 获取数据中
				try {
					LoadingDialog ld = new LoadingDialog(
							ContactsMainPage.context, dialogWidth,
							"数据获取中...请稍后....");
					loadingDialog = ld.getLoadingDialog();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case UPLOAD_DATA6:

				setQuaryData();
				break;
			case UPLOAD_DATA7:
				contactscompany.setText(mygroupname);
				// Falls back to the default label when the group name is empty; this case then
				// runs into default, which only breaks.
				if(contactscompany.getText().toString()==""||mygroupname.isEmpty()){
					contactscompany.setText("所有");
				}
			default:
				break;
			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private class GetDataTask extends
			AsyncTask<Void, Void, List<ContactsListContent>> {

		/**
		 * Tells onPostExecute whether jsonArray was filled with server rows.
		 */
		private boolean getSuccess = false;
		JSONArray jsonArray = null;

		@Override
		protected List<ContactsListContent> doInBackground(Void... params) {
			getSuccess = false;
			// With no security code the task stops at once; getSuccess stays false, so a failure
			// toast is shown.
			if (ApplicationApp.securitycode.length() == 0) {
				return null;
			}
			ApplicationApp.getonlinetime = 0;
			GetDataFunction.getOnLineData(context, null,
					"ContactsPage GetDataTask");
			JSONObject sendJson = new JSONObject();
			// The local id-to-hash map is sent only when the list is non-empty and its first
			// contact's getAllLetter has more than one character; otherwise an empty object "{}"
			// goes out.
			if(listData.size()>0 && listData.get(0).getAllLetter().length()>1){
				String sql = "select * from MsgUserInf where username='"
						+ escapeSql(ApplicationApp.mamsname) + "'";
				Cursor c1 = ApplicationApp.mamsDB.querySQL(sql);
				if (c1.moveToFirst()) {
					do {
						try {
							sendJson.put(""
									+ c1.getLong(c1.getColumnIndex("id")), c1
									.getString(c1.getColumnIndex("hash")));
						} catch (JSONException e) {
							e.printStackTrace();
							return templistData;
						}
					} while (c1.moveToNext());
				}
				c1.close();
			}
			Socket sc = null;
			try {
				JSONArray jsonsynchronization = new JSONArray();
				// Request: command name, user id, security code and the hash map, each value
				// URL-encoded as UTF-8.
				jsonsynchronization.put("get_different_user");
				jsonsynchronization.put(URLEncoder.encode("" + ApplicationApp.selfId, "UTF-8"));
				jsonsynchronization.put(URLEncoder.encode( ApplicationApp.securitycode, "UTF-8"));
				jsonsynchronization.put(URLEncoder.encode(sendJson.toString(), "UTF-8"));
				sc = new Socket();
				SocketAddress isa = new InetSocketAddress(ApplicationApp.ipAdd,
						ApplicationApp.port);
				// Waits up to 40 seconds to connect; a timeout lands in the generic catch and
				// returns without success.
				sc.connect(isa, 40000);
				// The name-to-letter table is fetched over this same socket first when it is not
				// loaded yet; failing that ends the sync.
				if (ApplicationApp.baijiaxing == null || ApplicationApp.baijiaxing.length() == 0) {
					if (!GetDataFunction.get_BaiJiaXing(context, sc)) {
						return templistData;
					}
				}
				byte[] requestdata = DataDispose
						.StringCompressionToGZIP(jsonsynchronization.toString());
				OutputStream opStream = sc.getOutputStream();
				// Sends a header line with the compressed size, e.g. "gzip 120\r\n" for 120 bytes,
				// and waits for a reply line starting with "+" before sending the body.
				opStream.write(("gzip " + requestdata.length + "\r\n")
						.getBytes());
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(sc.getInputStream()));
				String mycz = reader.readLine();
				if (!mycz.startsWith("+")) {
					return null;
				} else {
					opStream.write(requestdata);
					opStream.flush();
					String result = reader.readLine();
					// A non-zero check code is passed to errorReturn and the sync counts as
					// failed.
					int checktype = CheckDispose.CheckStrReturn(result);
					if (checktype != 0) {
						CheckDispose.errorReturn(checktype, context);
						getSuccess = false;
						return templistData;
					}
					// Drops the reply's first character and parses the rest as the array of
					// changed contacts.
					jsonArray = new JSONArray(result
							.substring(1, result.length()));
					jsonArray.length();
					getSuccess = true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ApplicationApp.Loge(TAG, "contactspage get json exception ");
				return templistData;
			} catch (Exception e) {
				ApplicationApp.Loge(TAG, "GetDataTask mySocket exception");
				e.printStackTrace();
				return templistData;
			} finally {
				// Closes the socket on every path out of the try.
				try {
					if (sc != null) {
						sc.close();
					}
				} catch (Exception e) {
				}
			}
			return templistData;
		}

		@Override
		protected void onPostExecute(List<ContactsListContent> result) {

			if (getSuccess) {
				try {
					// Runs on the UI thread after the task and writes every returned record inside
					// one transaction.
					ApplicationApp.db.beginTransaction();
					JSONObject other = new JSONObject();
					other.put("facechange", "1");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject tempJson = null;
						try {
							tempJson = jsonArray.getJSONObject(i);
							char[] tempChar = null;
							try {
								// Index letter from the first character of the login name: the
								// loaded table first, then the pinyin initial, then "0".
								tempChar = ApplicationApp.baijiaxing.getString(tempJson.getString("loginname").substring(0,1)).toCharArray();
							}catch(Exception e2){
								try {
									tempChar = PinYin.hanziToPingHead(tempJson.getString("loginname").substring(0,1)).toCharArray();
								}catch (Exception e3) {
									tempChar = "0".toCharArray();
								}
							}

							// 首字母的判断
							String tempString = new String(tempChar);
							if (tempString != null && !tempString.isEmpty()) {
								// Letters from 'a' to 'z' or '@' to 'Z' are uppercased and
								// anything else becomes "?", e.g. "z" becomes "Z" and "0" becomes
								// "?".
								if (('a' <= tempChar[0] && tempChar[0] <= 'z')|| ('@' <= tempChar[0] && tempChar[0] <= 'Z')) {
									tempString = tempString.toUpperCase();
								}else{
									tempString = "?";
								}
							} else {
								tempString = "?";
							}
							// Missing role ids are stored as 0.
							long roieid = 0;
							try{
								roieid = tempJson.getLong("roleid");
							}catch (Exception e2) {
								
							}
							// Replace into inserts or overwrites the row, and each written row
							// gets other set to facechange=1.
							ApplicationApp.mamsDB.execSQL("replace into MsgUserInf(username,id,letter,phone,loginname,groupname,groupid,rolename,roleid,faceurl,sex,workphone,birthday,address,qq,email,remark,isparty,myorder,hash,other) values('"+ escapeSql(ApplicationApp.mamsname)+ "','"+tempJson.getLong("id")+ "','" + escapeSql(tempString.toUpperCase()) + "','"+escapeSql(tempJson.getString("phone"))+"','"+ escapeSql(tempJson.getString("loginname"))+ "','"+escapeSql(tempJson.getString("groupname"))+ "','"+ escapeSql(tempJson.getString("groupid"))+ "','"+ escapeSql(tempJson.getString("rolename"))+ "',"+roieid+",'"+ escapeSql(tempJson.getString("faceurl"))+ "','','"+ escapeSql(tempJson.getString("work_phone").replace("-", ""))+ "','','','','','','0','0','"+ escapeSql(tempJson.getString("hash"))+ "','"+ escapeSql(other.toString()) + "')");
						} catch (Exception e) {
							e.printStackTrace();
							// A record missing any field read above ends up here; if its delete
							// field is "1", its row is removed by id.
							try {
								if (tempJson.getString("delete").equals("1")) {
									ApplicationApp.mamsDB.execSQL("delete from MsgUserInf where id='"+ escapeSql(tempJson.getString("id"))+ "'");
								}
							} catch (Exception e2) {
								e.printStackTrace();
							}
						}
					}
				 }catch (Exception e) {
					e.printStackTrace();
					ApplicationApp.Loge(TAG,"contactspage  exception ");
				 }finally{
					 // The transaction is marked successful even after an exception, so rows
					 // written before a failure are kept.
					 ApplicationApp.db.setTransactionSuccessful();
					 ApplicationApp.db.endTransaction();
				 }
				// Reloads from the database only when rows came back and the page is still open.
				if (jsonArray.length() > 0 && !isClose) {
					quarySQL();
				}
				ApplicationApp.toastShow("同步成功");
				Intent intent1 = new Intent();
				// After a successful sync a network_ok broadcast goes out.
				intent1.setAction("android.intent.action.netchange");
				intent1.putExtra("action", "network_ok");
				context.sendBroadcast(intent1);
			} else {
				ApplicationApp.toastShow("同步失败");
			}
			mPullRefresh.onHeaderRefreshComplete();
			super.onPostExecute(result);
		}
	}

	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {

			// A plain if rather than else-if; the group-name action matches none of the checks
			// below.
			if(intent.getAction().equals("android.intent.action.contactsmainpage.groupname")){
				String aa = intent.getStringExtra("groupname");
				mygroupname =aa ;
				handler.sendEmptyMessage(UPLOAD_DATA7);
			}
			// Refilters the existing list; online flags in listData are only set in setQuaryData.
			if (intent.getAction().equals("android.intent.action.onlinechange")) {
				try {
					resultData();
				} catch (Exception e) {
					ApplicationApp.Logi(TAG,
							"mamsListPage action is not onlinechange");
				}
			} else if (intent.getAction().equals("android.intent.action.facechange")) {
				// Updates the picture of every contact with this id and posts a list refresh for
				// each one.
				long id = intent.getExtras().getLong("id");
				for (int i = 0; i < listData.size(); i++) {
					if (listData.get(i).getId() == id) {
						listData.get(i).setFaceurl(intent.getExtras().getString("faceurl"));
						handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
					}
				}
			} else if (intent.getAction().equals("android.intent.action.contactspage")) {
				// "refresh" reloads from the database; "changepage" only refilters.
				if (intent.getExtras().getString("action").equals("refresh")) {
					quarySQL();
				} else if (intent.getExtras().getString("action")
						.equals("changepage")) {
					resultData();
				}
			}
		}
	}

	/**
	 * Filter chain: online, then role, then group, then search. For example, 10 contacts with 4
	 * online and the box ticked leave 4, and a role id matching 2 of those leaves 2.
	 */
	private void resultData() {
		setlistData.clear();
		templistData.clear();
		tempsearchlistData.clear();

		// Reads the checkbox, not the app-wide flag; the checkbox listener keeps the two the same.
		if (showonline.isChecked()) {
			int size = listData.size();
			for (int i = 0; i < size; i++) {
				if (listData.get(i).isOnline()) {
					templistData.add(listData.get(i));
				}
			}
		} else {
			templistData.addAll(listData);
		}

		if (roleid != -1) {
			int size = templistData.size();
			for (int i = 0; i < size; i++) {
				if (templistData.get(i).getRoleid() == roleid) {
					tempsearchlistData.add(templistData.get(i));
				}
			}
			templistData.clear();
			templistData.addAll(tempsearchlistData);
			tempsearchlistData.clear();
		}

		if (groupid != -1) {
			int size = templistData.size();
			for (int i = 0; i < size; i++) {
				if (templistData.get(i).getGroupid() == groupid) {
					tempsearchlistData.add(templistData.get(i));
				}
			}
			templistData.clear();
			templistData.addAll(tempsearchlistData);
			tempsearchlistData.clear();
		}

		// 关键词的过滤
		if (consearchEt.getText().toString().length() != 0) {
			List<ContactsListContent> tlistData = queryContactsByCursor(consearchEt.getText().toString(),templistData);
			templistData.clear();
			templistData.addAll(tlistData);
			 tlistData.clear();
		}
		
		setlistData.addAll(templistData);
		templistData.clear();
		adapter.setList(setlistData);
		// the list may lay out before the queued message: it must hear of the new rows at once
		adapter.notifyDataSetChanged();
		handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 0);
	}

	/**
	 * Narrows the list in two stages: first to the contacts in the index-letter bucket of the
	 * term's first character, then to those whose name matches the term as a prefix.
	 */
	public List<ContactsListContent> queryContactsByCursor(String tag,List<ContactsListContent> slistData) {
		char[] tempChar = null;
		try{
			// Letter for the first typed character, from the loaded table or, failing that, from
			// its pinyin initial.
			tempChar = ApplicationApp.baijiaxing.getString(tag.substring(0,1)).toCharArray();
		}catch(Exception e2){
			tempChar = PinYin.hanziToPingHead(tag.substring(0,1)).toCharArray();
		}
		
		// Same letter rule as the sync: a letter picks its uppercase bucket, anything else the "?"
		// bucket.
		if (('a' <= tempChar[0] && tempChar[0] <= 'z')|| ('@' <= tempChar[0] && tempChar[0] <= 'Z')) {
			for (ContactsListContent c : slistData) {
				if (c.getLetter().equals((""+tempChar[0]).toUpperCase())) {
					tempsearchlistData.add(c);
				}
			}
		}else{
			for (ContactsListContent c : slistData) {
				if (c.getLetter().equals("?")) {
					tempsearchlistData.add(c);
				}
			}
		}
		List<ContactsListContent> quarylistData = new ArrayList<ContactsListContent>();
		for (ContactsListContent c : tempsearchlistData) {
			String tempString = c.getLoginname();
			// 判断输入首字母的情况！
			if (tempString.startsWith(tag)) {
				quarylistData.add(c);
			} else if (PinYin.hanziToPingHead(tempString).startsWith(tag)) {
				quarylistData.add(c);
			} else {
				try {
					String coverString = "";
					if (tempString.length() > 1) {
						coverString = new String(tempChar)
								+ PinYin.hanziToPingHead(tempString.substring(
										1, tempString.length()));
					} else if (tag.length() == 1) {
						// A one-character name matches a one-character term through the letters
						// alone.
						coverString = new String(tempChar);
					}
					if (coverString.startsWith(tag)) {
						quarylistData.add(c);
					}
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
		}
		
		// Leaves the shared scratch list empty for the next resultData call.
		tempsearchlistData.clear();
		return quarylistData;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.e("tag", "ContactsPage onKeyDown");
		// Returns false without calling super, so this activity does no default key handling, such
		// as closing on back.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Resets the static filters so a new page starts unfiltered, and marks the page closed so
		// a sync still running does not requery.
		roleid = -1;
		groupid = -1;
		isClose = true;
		
		
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
