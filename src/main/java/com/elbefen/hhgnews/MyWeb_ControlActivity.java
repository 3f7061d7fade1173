/*
 * Shows a news screen whose tab strip and swipeable pages are built from a JSON array of
 * categories, each entry carrying a "typename" label and a "url" path. onCreate first builds the
 * tabs, the "more" grid buttons and a ViewPager of MyFragment pages from a cached copy of that
 * array. It then starts MyWebTitleDataTask, which posts to the server off the UI thread and, when
 * the reply differs, rewrites the cache and calls initViewPager again. Tab i, page i and grid
 * button i all stand for array entry i, and the page listener slides an underline beneath the tab
 * being scrolled to. A broadcast receiver refetches titles when the network comes back and returns
 * to the first tab on request.
 */
package com.elbefen.hhgnews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbefen.hhgnews.lib.PartNoScrollViewPager;
import com.elbefen.mynciclib.helper.DataDispose;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class MyWeb_ControlActivity extends FragmentActivity {
	Context context;
	private PartNoScrollViewPager viewPager;
	private LinearLayout my_but_more;
	private GridView mygridview;
	private LinearLayout myline;
	private HorizontalScrollView scrollview; // 横向滑动的标题
	private ImageView moredownimage;
	// 显示当前标题下面的滑动块
	private ImageView slideline;
	private LinearLayout slidelayout;
	MyWebTitleDataTask mytitle;
	MyWebTitleDataTask mytitletask = null;
	/**
	 * Category array parsed from the cache file; null until getjson succeeds, and the source of
	 * both the page list and the grid's item count.
	 */
	public JSONArray arraydata;

	private TextView toptxtmore;
	/**
	 * True while the "more" grid replaces the tab strip and pager; the "more" button and the grid
	 * buttons both flip it.
	 */
	boolean morepressed = false;
	/**
	 * Tab labels in array order; each view's tag is its index, which is also the pager page it
	 * selects.
	 */
	ArrayList<TextView> textviews1 = new ArrayList<TextView>();

	private String titleContent = "";
	private int linedistance = 0; // 标题滑动块的间隔
	// textview距离边框的间隔
	private int viewDistance = 0;
	// 点击前，是在第几页
	private int frompage = 0;

	/**
	 * Cleared once change has been filled, so tab widths are measured only on the first page
	 * selection.
	 */
	boolean changetrue = true;
	/**
	 * Cached tab widths, sized to the tab count when the adapter is set.
	 */
	int[] change;
	// 点击更多后，title里面的内容
	private ArrayList<Button> butlist = new ArrayList<Button>();

	private MyReceiver receiver; // 接收系统发送过来的广播

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		context = this;
		// initView must run first, because initViewPager and getjson use the views it looks up.
		initView();
		// Building from the cache before the request gives the screen content while the download
		// is still running.
		initViewPager();
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		// 设置需要截取的广播
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.intent.action.pagechange");
		registerReceiver(receiver, filter);
		gettitle();
		addListener();

	}

	private void gettitle() {
		// 获取标题
		mytitletask = new MyWebTitleDataTask(getApplicationContext(),
				"http://" + ApplicationApp.ipAdd + ApplicationApp.httpport
						+ "/cms/typename.php");
		// The task runs asynchronously, and its result is handled in onPostExecute on the UI
		// thread.
		mytitletask.execute();
	}

	/***
	 * 初始化控件
	 */
	private void initView() {
		viewPager = (PartNoScrollViewPager) findViewById(R.id.viewpager);
		scrollview = (HorizontalScrollView) findViewById(R.id.scroll);
		myline = (LinearLayout) findViewById(R.id.my_line);
		slideline = (ImageView) findViewById(R.id.slideline);
		slidelayout = (LinearLayout) findViewById(R.id.slidelinelayout);
		my_but_more = (LinearLayout) findViewById(R.id.mymorebut);
		moredownimage = (ImageView) findViewById(R.id.mymoreimage);
		viewDistance = DataDispose.dip2px(context, 25.0F);
		mygridview = (GridView) findViewById(R.id.myGridView1);
		scrollview.setSmoothScrollingEnabled(true);// 设置滑动效果
		toptxtmore = (TextView) findViewById(R.id.toptextmor);

	}

	/****
	 * 初始化viewpager
	 */
	public void initViewPager() {

		// Tabs are built only while the strip is empty, so a call after a successful build adds
		// nothing; an updated cache is shown only once the strip is built from scratch.
		if (myline.getChildCount() == 0) {
			// getjson fills arraydata, butlist and textviews1 as side effects and returns false
			// when the cache file is missing, unreadable or empty; the pager then stays without an
			// adapter.
			boolean boo = getjson();
			if (boo) {
				List<MyFragment> viewData = new ArrayList<MyFragment>();
				// Pages are added in array order so that page i pairs with tab i; an entry whose
				// url cannot be read adds no page.
				for (int i = 0; i < arraydata.length(); i++) {
					try {
						viewData.add(new MyFragment("http://"
								+ ApplicationApp.ipAdd + ApplicationApp.httpport
								+ arraydata.getJSONObject(i).getString("url")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				FragmentAdapter adapter = new FragmentAdapter(
						getSupportFragmentManager(), viewData);
				viewPager.setAdapter(adapter);

				change = new int[textviews1.size()];
				// 发送消息
				handler.sendEmptyMessageDelayed(1, 500);
			}
		}
	}

	// 用于发送handler消息使用
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					// Passes 0.01 rather than 0 because setLinePos ignores an offset of 0. With
					// tabs of 100 and 120 px and 25 px padding, the width is
					// (int)(100-50+20*0.01)=50 px and the margin is (int)(100*0.01)=1 px.
					setLinePos(0, 0, (float) 0.01);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * 根据滑动条滑动的距离，还有viewpage的滑动添加来实时改变顶部栏的滑动槽位置以及对应的值
	 * 
	 * @param nowPage
	 *            当前页面
	 * @param page
	 *            滑动页面，也代表了文字的index
	 * @param positionOffset
	 */

	private void setLinePos(int nowPage, int page, float positionOffset) {

		// 获取到滑动块应该移动到的位置
		slideline.setVisibility(View.VISIBLE);
		// Moves the underline in step with a drag: slideto is the summed width of the tabs before
		// nowPage, and the line's width and left margin are interpolated by positionOffset.
		if (textviews1.size() > 0 && positionOffset != 0) {

			int slideto = 0;
			for (int i = 0; i < nowPage; i++) {
				slideto += textviews1.get(i).getWidth();
			}
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slidelayout
					.getLayoutParams();
			LinearLayout.LayoutParams imglp = (LinearLayout.LayoutParams) slideline
					.getLayoutParams();
			int imgwidth = 0;
			int layoutmargin = 0;
			// ViewPager reports page as the leftmost visible page, so page equal to the current
			// page means dragging toward the next page; this branch reads tab page+1, so that tab
			// must exist.
			if (nowPage == page) {

				// Example: tabs of 100 and 120 px, 25 px padding, nowPage=page=0 and offset 0.5
				// give width 50+20*0.5=60 px and margin 0+100*0.5=50 px.
				imgwidth = (int) (textviews1.get(page).getWidth() - viewDistance
						* 2 + (textviews1.get(page + 1).getWidth() - textviews1
						.get(nowPage).getWidth())
						* positionOffset);

				layoutmargin = slideto + (int) (textviews1.get(page).getWidth()
						* positionOffset);
			} else {
				// Dragging back toward the previous page. Example: nowPage=1, page=0, tabs of 100
				// and 120 px and offset 0.5 give width 60 px and margin 100-100*0.5=50 px,
				// matching the forward case at the same spot.
				imgwidth = (int) (textviews1.get(page).getWidth() - viewDistance
						* 2 + (textviews1.get(nowPage).getWidth() - textviews1
						.get(page).getWidth())
						* positionOffset);

				layoutmargin = slideto - (int) (textviews1.get(page).getWidth()
						* (1 - positionOffset));
			}

			lp.leftMargin = layoutmargin;
			imglp.width = imgwidth;
			slidelayout.setLayoutParams(lp);
			slideline.setLayoutParams(imglp);
			// Scrolls the strip so that the underline's left edge is at the start of the visible
			// area.
			scrollview.scrollTo(layoutmargin, 0);
		}
	}

	// 读取本地cache，并生成标题
	private boolean getjson() {
		boolean boo = true;
		try {
			fileList();
			// The file is written by onPostExecute after a download.
			FileInputStream fin = openFileInput("arraydata.obj");
			// available() is taken as the whole file length, and the file is read into the buffer
			// with a single read call.
			int lenght = fin.available();
			byte[] buffer = new byte[lenght];
			fin.read(buffer);
			fin.close();
			String result = EncodingUtils.getString(buffer, "UTF-8");
			arraydata = new JSONArray(result);

			if (arraydata == null) {
				return false;
			}
			if (arraydata.length() == 0) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}

		try {
			// 处理点击更多的button
			View.OnClickListener aa = new View.OnClickListener() {

				public void onClick(View view) {

					int i = (Integer) view.getTag();
					Log.e("more:", i + "");
					textviews1.get(i).setTextColor(Color.parseColor("#ff0000"));
					viewPager.setCurrentItem(i);

					toptxtmore.setVisibility(View.GONE);
					mygridview.setVisibility(View.GONE);
					viewPager.setVisibility(View.VISIBLE);
					scrollview.setVisibility(View.VISIBLE);
					moredownimage
							.setBackgroundResource(R.drawable.but_select_down);
					morepressed = false;
					Animation slideLeftIn = AnimationUtils.loadAnimation(
							context, R.anim.push_top_out21);
					mygridview.startAnimation(slideLeftIn);
				}
			};
			for (int i = 0; i < arraydata.length(); i++) {
				Button view = (Button) LayoutInflater.from(this).inflate(
						R.layout.but_more_list, null);
				view.setText(arraydata.getJSONObject(i).getString("typename"));
				// The tag carries the array index, which the click listener reads back as the page
				// to show.
				view.setTag(i);
				butlist.add(view);
				view.setOnClickListener(aa);
			}
		} catch (Exception ex) {
		}

		try {
			for (int i = 0; i < arraydata.length(); i++) {
				try {
					TextView t = new TextView(this);
					t.setTag(i);
					// Views get ids 2000+i, one per entry.
					t.setId(2000 + i);
					t.setText(arraydata.getJSONObject(i).getString("typename"));
					t.setPadding(viewDistance, 0, viewDistance, 0);
					t.setTextSize(16);
					t.setSingleLine(true);
					t.setGravity(Gravity.CENTER);


					// The first tab starts highlighted to match page 0.
					if (i == 0)
						t.setTextColor(Color.parseColor("#ff0000"));

					else {
						t.setTextColor(Color.parseColor("#aaaaaa"));
					}

					textviews1.add(t);
					myline.addView(t);
					myline.setGravity(Gravity.CENTER_VERTICAL);
					// 处理标题滑动导航
					t.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// Only the tapped tab is recolored here; onPageSelected greys the
							// others once the page changes.
							int i = (Integer) arg0.getTag();
							textviews1.get(i).setTextColor(
									Color.parseColor("#ff0000"));
							viewPager.setCurrentItem(i);
						}
					});
				} catch (Exception ex) {

				}
			}
		} catch (Exception ex) {

		}
		// Returns true whenever the cache parsed to a non-empty array, even if building some views
		// failed.
		return boo;
	}

	private void addListener() {
		my_but_more.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Ignores a click less than 300 ms after the time stored in
				// ApplicationApp.clickTime; Math.abs lets clicks through again if the clock moves
				// backward.
				if (Math.abs(System.currentTimeMillis()
						- ApplicationApp.clickTime) > 300) {
					ApplicationApp.clickTime = System.currentTimeMillis();
					if (morepressed) {

						toptxtmore.setVisibility(View.GONE);
						mygridview.setVisibility(View.GONE);
						viewPager.setVisibility(View.VISIBLE);
						scrollview.setVisibility(View.VISIBLE);
						moredownimage
								.setBackgroundResource(R.drawable.but_select_down);
						morepressed = false;
						Animation slideLeftIn = AnimationUtils.loadAnimation(
								context, R.anim.push_top_out21);
						mygridview.startAnimation(slideLeftIn);

					} else {
						// Creates a new adapter on each opening, but reuses the same prebuilt
						// buttons from butlist.
						mygridview.setAdapter(new MyAdapter1(
								MyWeb_ControlActivity.this, butlist));
						mygridview.setVisibility(View.VISIBLE);
						viewPager.setVisibility(View.GONE);
						toptxtmore.setVisibility(View.VISIBLE);
						scrollview.setVisibility(View.GONE);
						moredownimage
								.setBackgroundResource(R.drawable.but_select_up);
						morepressed = true;

						Animation slideLeftIn = AnimationUtils
								.loadAnimation(context, R.anim.push_top_in21);
						mygridview.startAnimation(slideLeftIn);

					}
				}
			}
		});

		// 监听viewpager的页面变化
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Widths are read once, on the first selection, and the cached values are reused
				// after that.
				if (changetrue) {
					for (int i = 0; i < textviews1.size(); i++) {
						change[i] = textviews1.get(i).getWidth();
					}
					changetrue = false;
				}
				int aa = 0;
				aa += change[position] / 2; // position 页面textview宽度的一半
				for (int i = 0; i < position; i++) {

					aa += change[i];
				}

				// 设置所有的文字颜色为灰色
				for (int i = 0; i < textviews1.size(); i++) {
					try {
						textviews1.get(i).setTextColor(
								Color.parseColor("#aaaaaa"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Leaves only the selected tab highlighted.
				textviews1.get(position).setTextColor(Color.parseColor("#ff0000"));

			}

			@Override
			public void onPageScrolled(int page, float arg1, int arg2) {
				// ViewPager supplies page as the leftmost visible page and arg1 as the fraction
				// scrolled past it.
				setLinePos(viewPager.getCurrentItem(), page, arg1);

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// 0:空闲状态
				// 1:正在拖动
				// 2:松手后自动滑向目标页
				Log.e("tag", "arg0=" + arg0);
				// Once scrolling settles, frompage records the page that ended up selected.
				if (arg0 == 0)
					frompage = viewPager.getCurrentItem();
				if (arg0 == 0) {
					// 非滑动状态下，修改滑动槽位置

					int slideto = 0;
					for (int i = 0; i < frompage; i++) {
						slideto += textviews1.get(i).getWidth();
					}
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slidelayout
							.getLayoutParams();
					LinearLayout.LayoutParams imglp = (LinearLayout.LayoutParams) slideline
							.getLayoutParams();

					// Snaps the underline under the settled tab. Example: with tabs of 100 and 120
					// px and frompage 1, the width is 120-50=70 px and the left margin is 100 px.
					imglp.width = textviews1.get(frompage).getWidth()
							- viewDistance * 2;
					lp.leftMargin = slideto;
					slidelayout.setLayoutParams(lp);
					slideline.setLayoutParams(imglp);

				}

			}
		});

	}

	class MyAdapter1 extends BaseAdapter {
		private Context context;
		private ArrayList<Button> butlist;

		MyAdapter1(Context context, ArrayList<Button> butlist) {
			this.context = context;
			this.butlist = butlist;
		}

		class ViewHolder {
			Button adapterbut;
		}

		@Override
		public int getCount() {
			// The count follows arraydata while getView indexes butlist, so both must hold the
			// same number of entries.
			return arraydata == null ? 0 : arraydata.length();
		}

		@Override
		public Object getItem(int item) {
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {

			// Always returns the prebuilt button for the position and ignores the recycled view.
			return butlist.get(position);
		}

	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {

		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling the superclass, so this activity handles no key press
		// itself.
		return false;
	}

	/*****
	 * 获取网络上标题
	 * 
	 */

	public class MyWebTitleDataTask extends
			AsyncTask<Void, Void, List<String>> {
		Context context;
		String loadUrl;
		HttpURLConnection httpConn;
		private WebDataContent webData;
		JSONArray datalist;

		public MyWebTitleDataTask(Context context, String loadurl2) {
			this.context = context;
			this.loadUrl = loadurl2;
		}

		@Override
		protected List<String> doInBackground(Void... unused) {
			try {
				Log.e("tag", "下载开始了!WebDataTask doInBackground");
				if (loadUrl != null && loadUrl.length() > 0) {
					webData = getCookieHtmlData(loadUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<String> result) {
			try {
				// 下载成功后，保存在缓存的文件里面
				if (this.webData != null) {

					datalist = new JSONArray(webData.data);

					// && binds tighter than ||, so the cache is written when no array was loaded,
					// or when the reply is non-empty and differs as text from the loaded one. An
					// empty "[]" reply never replaces an existing cache.
					if (arraydata == null || datalist.length() > 0
							&& arraydata != null
							&& !datalist.toString().equals(arraydata.toString())) {
						FileOutputStream fout = context.openFileOutput(
								"arraydata.obj", Context.MODE_PRIVATE);
						try {
							// getBytes uses the platform default charset, while getjson decodes
							// the file as UTF-8.
							byte[] bytes = webData.data.getBytes();
							fout.write(bytes);
						} finally {
							fout.close();
						}
						Log.e("tag", "下载结束了!WebDataTask doInBackground");
						// Rebuilds only if the tab strip is still empty, as initViewPager checks.
						initViewPager();

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}

		public void colseConnect() {
			try {
				if (this.httpConn != null) {
					this.httpConn.disconnect();
				}
			} catch (Exception e) {
			}

		}

		/**
		 * Sends a POST with no body and reads the reply as text. Returns null for a null address,
		 * for any status other than 200, and on any exception.
		 */
		private WebDataContent getCookieHtmlData(String urladdress) {
			InputStream ins;
			InputStreamReader insr;
			BufferedReader responseReader;
			WebDataContent webDataContent = null;
			if (urladdress == null)
				return null;
			try {
				URL url = new URL(urladdress);
				this.httpConn = (HttpURLConnection) url.openConnection();
				this.httpConn.setDoOutput(true);
				this.httpConn.setDoInput(true);
				this.httpConn.setUseCaches(true);
				this.httpConn.setRequestMethod("POST");
				// The charset comes from the Content-Type header, with "gb2312" as the fallback.
				// For example, "text/html; charset=UTF-8" is lowercased, cut after "charset=" and
				// up to ";", and yields "utf-8".
				String contenttype = "gb2312";
				try {
					contenttype = httpConn.getContentType().toLowerCase();
					if (contenttype.length() != 0) {
						int pos = contenttype.indexOf("charset=");
						if (pos != -1)
							contenttype = contenttype.substring(pos + 8).split(";")[0].trim().replace("\"", "");
						else
							contenttype = "gb2312";
					} else
						contenttype = "gb2312";
				} catch (Exception ex) {
					contenttype = "gb2312";
				}

				// 获取响应状态码
				int responseCode = this.httpConn.getResponseCode();
				// Stores the connection's URL, lowercased, alongside the body.
				String httpUrl = httpConn.getURL().toString().toLowerCase();
				// 通过返回码是否为200判断请求是否成功
				if (HttpURLConnection.HTTP_OK == responseCode) {
					StringBuffer sb = new StringBuffer();
					ins = this.httpConn.getInputStream();

					insr = new InputStreamReader(ins, contenttype);
					responseReader = new BufferedReader(insr);
					String readLine = null;
					while ((readLine = responseReader.readLine()) != null) {
						// Each line is re-terminated with "\n", so the text always ends with a
						// newline and uses a single line-ending style.
						sb.append(readLine).append("\n");
					}

					responseReader.close();
					webDataContent = new WebDataContent(httpUrl, sb.toString(),
							contenttype);
				}
			} catch (Exception ex) {
				ex.printStackTrace();

			}
			return webDataContent;
		}
	}

	// 接收广播

	private class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			if (intent.getAction().equals(
					"android.net.conn.CONNECTIVITY_CHANGE")) {
				try {
					ConnectivityManager connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetInfo = connectivityManager
							.getActiveNetworkInfo();
					// Refetches only when a network is available and the loaded array has at most
					// one entry; a null arraydata never triggers a refetch here.
					if (activeNetInfo != null && activeNetInfo.isAvailable()) {
						if (arraydata != null && arraydata.length() <= 1)
							gettitle();
					}
				} catch (Exception e) {

				}

			}

			if (intent.getAction().equals("android.intent.action.pagechange")) {
				try {
					Bundle extras = intent.getExtras();
					// Only a page value of 0 has an effect: it highlights the first tab, greys the
					// rest and shows page 0.
					int pager = extras.getInt("page");
					if (pager == 0) {
						for (int i = 0; i < textviews1.size(); i++) {
							if (i == 0) {
								textviews1.get(i).setTextColor(
										Color.parseColor("#ff0000"));
								viewPager.setCurrentItem(i);
							} else {
								textviews1.get(i).setTextColor(
										Color.parseColor("#aaaaaa"));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (intent.getAction().equals(
					"android.intent.action.updatawebpage")) {

				try {
					for (int i = 0; i < textviews1.size(); i++) {
						if (i == 0) {
							textviews1.get(i).setTextColor(
									Color.parseColor("#ff0000"));
							viewPager.setCurrentItem(i);
						} else {
							textviews1.get(i).setTextColor(
									Color.parseColor("#aaaaaa"));
						}
					}
				} catch (Exception e) {
				}

			}
		}
	}

}
