/*
 * Shows a drill-down list of contact groups and people, built from a JSON tree cached in the app
 * file contactsgroup.inf. Two parallel stacks hold the navigation state: totalData keeps one list
 * per opened level, and pathData keeps one breadcrumb entry per level below the root. Tapping a
 * group that has children pushes a level, and the back key or the path bar pops one through
 * returnUP. At the root, or on a leaf group, the page instead broadcasts to the contacts main page
 * to switch to page 1 and sends the chosen group name. Pull-to-refresh resyncs over a socket in
 * GetDataTask and rebuilds the root level.
 */
package com.elbefen.hhgnews.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.datacontent.ContactsGroupContent;
import com.elbefen.hhgnews.datacontent.ContactsListContent;
import com.elbefen.hhgnews.datacontent.ContactsPathContent;
import com.elbefen.hhgnews.helper.GetDataFunction;
import com.elbefen.hhgnews.lib.PullToRefreshBase;
import com.elbefen.hhgnews.lib.PullToRefreshListView;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsGroupPage extends Activity
{

	// ----------控件参数define

	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Inner list of the pull-to-refresh widget; the adapter and the item taps are attached to this
	 * view, not to the wrapper.
	 */
	private ListView actualListView;
	
	private LinearLayout showpathLayout = null;//跳转至上一页面
	private TextView pathTextView = null;
	private TextView cgsearchTextView = null;
	private ContactsGroupAdapter adapter = null;

	// ----------普通参数define
	private Context context;
	private Button movechangeback;// 切换至上一页的功能

	// ----------定义广播参数

	private MyReceiver receiver;

	// ----------普通参数define
	final String[] mItems = new String[] { "发起会话", "添加群聊", "查看详细", "返回" };
	/**
	 * Root JSON array of the group tree, filled from the cache in init and overwritten on the
	 * background thread by GetDataTask.
	 */
	private JSONArray contactsGroup = null; // 联系人更新缓存对象
	private String rolename = ""; // 选取职位名称
	/**
	 * Stack of levels: index 0 is the root, and the last element is always what the adapter is
	 * showing.
	 */
	public List<List<ContactsGroupContent>> totalData = null;
	/**
	 * One breadcrumb per pushed level, so its size stays at totalData.size() - 1 after each push
	 * or pop; the last entry's groupid is mirrored into ContactsPage.groupid.
	 */
	public List<ContactsPathContent> pathData = null;
	/**
	 * Group name sent with the groupname broadcasts; it is set by taps, by showPath and by the
	 * groupname11 receiver.
	 */
	private String groupname;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contactsgrouppage);
		ApplicationApp.lastpage = "ContactsGroupPage"; // 登记当前页面

		// getViewId must run first because init uses mPullRefreshListView, and addListener must
		// run last because it needs actualListView, which init assigns.
		getViewId();
		init();
		addListener(); // response listener

	}

	private void getViewId()
	{
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.contactsgroupList);
		showpathLayout = (LinearLayout) findViewById(R.id.showpathLayout);
		cgsearchTextView = (TextView) findViewById(R.id.cgsearchTextView);
		pathTextView = (TextView) findViewById(R.id.pathTextView);
		cgsearchTextView = (TextView) findViewById(R.id.cgsearchTextView);
		movechangeback = (Button) findViewById(R.id.but_movechangeback); // moveback按钮	

	}

	private void init()
	{
		context = this; // 将当前界面的上下文对象指向context

		totalData = new ArrayList<List<ContactsGroupContent>>();
		pathData = new ArrayList<ContactsPathContent>();

		// Any failure here (missing file, a stored object that is not a String, bad JSON) is
		// swallowed, leaving totalData empty and the list blank until a refresh succeeds.
		try
		{
			// 如果本地存在联系人数据，就先加载
			InputStream is = this.openFileInput("contactsgroup.inf");
			try
			{
				ObjectInputStream in = new ObjectInputStream(is);
				contactsGroup = new JSONArray((String) in.readObject());
				in.close();
			}
			finally
			{
				is.close();
			}

			totalData.add(getJSONData(contactsGroup));
		}
		catch (Exception e)
		{
		}

		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
				{
					@Override
					public void onRefresh()
					{
						new GetDataTask().execute();
					}
				});
		actualListView = mPullRefreshListView.getRefreshableView();

		if (totalData.size() > 0)
		{
			adapter = new ContactsGroupAdapter(context,
					totalData.get(0), actualListView);
		}
		else
		{
			adapter = new ContactsGroupAdapter(context,
					new ArrayList<ContactsGroupContent>(), actualListView);
		}

		actualListView.setAdapter(adapter); // 将daapter与listView绑定
 
	}

	private void addListener()
	{ 
		cgsearchTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
 
				Intent intent = new Intent();
				intent.setClass(context, ContactsGroupSearchPage.class);
				startActivity(intent);
			}
		}); 

		movechangeback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{ 
				// 返回至联系人界面
				Intent intent = new Intent();
				intent.setAction("android.intent.action.contactsmainpage");
				intent.putExtra("action", "changepage");
				intent.putExtra("page", 1); // 通知父activity
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent); 

				// Uses addbroadcast1, so the current groupname is sent and kept rather than reset.
				addbroadcast1();
			}
		});
 
		ImageView mTopImageView = (ImageView) findViewById(R.id.lv_backtotop); 
		mPullRefreshListView.setBackToTopView(mTopImageView);
 
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{

				// Taps less than 500 ms after the last accepted tap anywhere in the app are
				// ignored, because ApplicationApp.clickTime is shared. With Math.abs, a clock that
				// jumps backwards by more than 500 ms also lets the tap through.
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500L)
				{
					ApplicationApp.clickTime = System.currentTimeMillis();
					
					// ------查询在线信息
					GetDataFunction.getOnLineData(context, null,
						"Contacts setOnItemLongClickListener");
					try
					{
						// Looks the item up in the top level only, since that is the list the
						// adapter currently displays.
						if (totalData.get(totalData.size() - 1).get(position).getJsonObject() != null)
						{
							// 读取父类id
							ContactsPage.groupid = totalData
									.get(totalData.size() - 1)
									.get(position)
									.getJsonObject()
									.getLong("id");
							ContactsPathContent temp = new ContactsPathContent(
									totalData
											.get(totalData.size() - 1)
											.get(position)
											.getJsonObject()
											.getString("name"),
									ContactsPage.groupid);
							
							groupname = totalData.get(totalData.size() - 1).get(position)
									.getJsonObject().getString("name");

							// getJSONArray throws when "child" is missing or is not an array; that
							// lands in the catch below and is handled like a leaf.
							JSONArray child = totalData.get(totalData.size() - 1)
									.get(position)
									.getJsonObject()
									.getJSONArray("child");
							if (child.length() > 0)
							{
								List<ContactsGroupContent> list = new ArrayList<ContactsGroupContent>();
								list = getJSONData(child);
								totalData.add(list); 
								adapter.setcgrouplistData(totalData.get(totalData.size() - 1));
								adapter.notifyDataSetChanged();																
								// The breadcrumb is pushed only together with a new level, which
								// keeps the two stacks in step.
								pathData.add(temp);
							}
							else
							{
								// Empty child array: the group is a leaf. groupname already holds
								// its name, so addbroadcast sends that name and then resets it.
								Intent intent = new Intent(); 
								intent.setAction("android.intent.action.contactsmainpage");
								intent.putExtra("action", "changepage");
								intent.putExtra("page", 1); // 通知父activity
								intent.setPackage(context.getPackageName());
								context.sendBroadcast(intent); 
								// 切换到上级页面 
								
								addbroadcast();
							}
 
						}
						
					}
					catch (Exception e)
					{
						// Any failure while reading the item, including a missing "id", "name" or
						// "child", falls back to the same leaf behaviour.
						Intent intent = new Intent(); 
						intent.setAction("android.intent.action.contactsmainpage");
						intent.putExtra("action", "changepage");
						intent.putExtra("page", 1); // 通知父activity
						intent.setPackage(context.getPackageName());
						context.sendBroadcast(intent); 
						// 切换到上级页面 
						addbroadcast();
						e.printStackTrace(); 
					}
  
					// Runs after every accepted tap. At the root this sends a second groupname
					// broadcast, this time with "所有".
					showPath();

				}
			}  
		}); 
 
		showpathLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 500L)
				{
					ApplicationApp.clickTime = System.currentTimeMillis();
					returnUP();
				}
			}
		});

		// ----------Receiver广播动作
		receiver = new MyReceiver();
		// Registered once here and unregistered in onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.contactsgrouppage");
		filter.addAction("android.intent.action.contactsmainpage.groupname11");
  
		registerReceiver(receiver, filter);
	}

	private void showPath()
	{
		// Joins the breadcrumbs with a trailing slash: for [Sales, North] the text is
		// "Sales/North/" and groupname ends as North.
		String path = "";
		for (int i = 0; i < pathData.size(); i++)
		{
			path += pathData.get(i).getPath() + "/";
			groupname = pathData.get(i).getPath();
		}
		pathTextView.setText(path);
		// Holds only when the loop ran zero times, because path then still refers to the same
		// literal it started with.
		if(path == "")
		{
			groupname = "所有";
			addbroadcast();
		}	
	}
	
	/**
	 * Same path text as showPath, but it never changes groupname or broadcasts; it is used after a
	 * refresh.
	 */
	private void showPath1()
	{
		String path = "";
		for (int i = 0; i < pathData.size(); i++)
		{
			path += pathData.get(i).getPath() + "/";
		}
		pathTextView.setText(path);
	}

	public boolean returnUP()
	{
		// For example, with 3 levels and 2 breadcrumbs, one of each is popped and groupid becomes
		// the remaining breadcrumb's id; with a single breadcrumb left to pop it becomes -1.
		if (totalData.size() > 1)
		{
			totalData.remove(totalData.size() - 1);
			if (pathData.size() > 0)
				pathData.remove(pathData.size() - 1);
			else
				ContactsPage.groupid = -1;

			if (pathData.size() > 0)
				ContactsPage.groupid = pathData.get(pathData.size() - 1)
						.getGroupid();
			else
				ContactsPage.groupid = -1;

			adapter.setcgrouplistData(totalData.get(totalData.size() - 1)); 
			adapter.notifyDataSetChanged();
			
			showPath();
		}
		else
		{
			// Already at the root: showPath broadcasts "所有" because pathData is now empty, then
			// the page switch and a second groupname broadcast follow.
			pathData.clear();
			ContactsPage.groupid = -1;
			showPath();
			// 返回至联系人界面
			Intent intent1 = new Intent();
			intent1.setAction("android.intent.action.contactsmainpage");
			intent1.putExtra("action", "changepage");
			intent1.putExtra("page", 1); // 通知父activity
			intent1.setPackage(context.getPackageName());
			context.sendBroadcast(intent1);

			addbroadcast();
		}

		// Always true, so onKeyDown consumes every back press and the back key never closes this
		// activity itself.
		return true;
	}

	/**
	 * Splits the entries into groups (those with a "child" array) and people, keeping the original
	 * order within each kind. For example, [person A, group G, person B] becomes [G, A, B]. A null
	 * or empty array gives a new empty list.
	 */
	public List<ContactsGroupContent> getJSONData(JSONArray jsonArray)
	{
		List<ContactsGroupContent> list = new ArrayList<ContactsGroupContent>();
		if (jsonArray != null && jsonArray.length() > 0)
		{
			// 使用分组重新排列 联系人列表
			List<ContactsGroupContent> peopleList = new ArrayList<ContactsGroupContent>();

			// 分组在前，人员数据在后
			for (int i = 0; i < jsonArray.length(); i++)
			{
				try
				{
					JSONObject tempObject = jsonArray.getJSONObject(i);
					// Entries that are not objects or whose "id" cannot be read throw here and are
					// dropped silently.
					String mainId = tempObject.getString("id");
					try
					{
						// now if have , must be group
						JSONArray childs = tempObject
								.getJSONArray("child");
						if (childs != null)
							list.add(new ContactsGroupContent(mainId,
									tempObject));
						else
						{ // 人员分组
							peopleList.add(new ContactsGroupContent(mainId,
									tempObject));
						}
					}
					catch (Exception e)
					{
						peopleList.add(new ContactsGroupContent(mainId,
								tempObject)); // 人员
						e.printStackTrace();
					}
				}
				catch (JSONException e)
				{
				}
			}

			// Groups come first, then people.
			list.addAll(peopleList);

			return list;
		}
		else
		{
			return new ArrayList<ContactsGroupContent>();
		}
	}

	private class GetDataTask extends
			AsyncTask<Void, Void, List<ContactsListContent>>
	{
		/**
		 * Set on the background thread and read in onPostExecute, which runs after doInBackground
		 * returns.
		 */
		private boolean getSuccess = false;

		@Override
		protected List<ContactsListContent> doInBackground(Void... params)
		{
			getSuccess = false;
			try
			{
				Socket sc = new Socket(); //创建一个Socket对象  用于与服务器连接
				SocketAddress isa = new InetSocketAddress(
						ApplicationApp.ipAdd, ApplicationApp.port);
				// Connect timeout of 40000 ms.
				sc.connect(isa, 40000); //进行连接   

				// Each step runs only if the previous one returned true. contactsGroup is re-read
				// right after the first step, so it can change even when a later step fails, but
				// the screen is rebuilt only when all three succeed.
				if (GetDataFunction.get_ContactsGroup(context, sc))
				{
					InputStream is = openFileInput("contactsgroup.inf");
					try
					{
						ObjectInputStream in = new ObjectInputStream(is);
						contactsGroup = new JSONArray((String) in.readObject());
						in.close();
					}
					finally
					{
						is.close();
					}
					if (GetDataFunction.get_RoleList(context, sc))
					{
						// 获取联系人列表
						if (GetDataFunction.get_Contacts(context, sc, true))
							getSuccess = true;
					}
				}
			}
			catch (Exception e)
			{
				getSuccess = false;
			}

			// The result is unused; the data travels through contactsGroup and getSuccess.
			return null;
		}

		@Override
		protected void onPostExecute(List<ContactsListContent> result)
		{
			if (getSuccess)
			{
				// A successful sync resets navigation to the root level.
				totalData.clear();
				pathData.clear();
				totalData.add(getJSONData(contactsGroup));

				// -------刷新适配器
				adapter.setcgrouplistData(totalData.get(totalData.size() - 1));				
				adapter.notifyDataSetChanged();
				
				// Uses showPath1 so that a refresh sends no groupname broadcast.
				showPath1();
				// -----刷新ContactsPage
				Intent intent1 = new Intent();
				intent1.setAction("android.intent.action.contactspage");
				intent1.putExtra("action", "refresh");
				intent1.setPackage(context.getPackageName());
				context.sendBroadcast(intent1);

				ApplicationApp.toastShow("同步成功");
			}
			else
			{
				ApplicationApp.toastShow("同步失败");
			}

			// Call onRefreshComplete when the list has been refreshed.
			mPullRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Log.e("tag", "ContactsGroupPage onKeyDown");
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				return returnUP();
			default:
				break;
		}
		return false;
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private class MyReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				// Sent by ContactsGroupSearchPage: the role name goes into the search label and
				// the id into ContactsPage.roleid.
				if (intent.getAction().equals("android.intent.action.contactsgrouppage"))
				{
					Bundle bundle = intent.getExtras();
					rolename = bundle.getString("name");
					cgsearchTextView.setText(rolename);
					ContactsPage.roleid = bundle.getLong("id");
				}
				
				// Replaces groupname without sending anything.
				if (intent.getAction().equals("android.intent.action.contactsmainpage.groupname11"))
				{
					String aa = intent.getStringExtra("groupname");
					groupname = aa;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(); 
			}
		}
	}

	/**
	 * Sends the current groupname and then resets it to "所有", so the next send without a new name
	 * reports all groups.
	 */
	private void addbroadcast()
	{
		Intent intent2 = new Intent(); 
		intent2.setAction("android.intent.action.contactsmainpage.groupname");
		intent2.putExtra("groupname", groupname);		
		groupname = "所有";
		intent2.setPackage(context.getPackageName());
		context.sendBroadcast(intent2);
	}

	/**
	 * Like addbroadcast, but groupname is left unchanged.
	 */
	private void addbroadcast1()
	{
		Intent intent2 = new Intent(); 
		intent2.setAction("android.intent.action.contactsmainpage.groupname");
		intent2.putExtra("groupname", groupname);
		intent2.setPackage(context.getPackageName());
		context.sendBroadcast(intent2);
	} 
}
