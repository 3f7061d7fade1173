/*
 * Shows one news category as a scrolling list: a cached JSON response builds the rows, an optional
 * header carousel of top stories and a footer, and background tasks fetch fresh or further pages
 * over HTTP. onViewCreated calls init and starts an initial refresh; scrolling near the end,
 * pulling down and timed handler messages start MyAsyn tasks. Each task's onPostExecute appends to
 * or replaces newslist and posts status messages back to the handler. The handler also advances
 * the carousel every 4 seconds, retries init while no cache exists, and reports refresh success,
 * timeout or error. The flags isupoload, isload, isLoadingFinish and loadouttime are shared by the
 * scroll listener, the task and the handler to keep loads from overlapping.
 */
package com.elbefen.hhgnews.newslist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.WebDataContent;
import com.elbefen.hhgnews.helper.DataDispose;
import com.elbefen.hhgnews.lib.DoubleViewPager;
import com.elbefen.hhgnews.lib.UpPullToRefreshView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFragmentListView extends Fragment implements
		UpPullToRefreshView.OnHeaderRefreshListener {

	private DoubleViewPager viewpage;
	private LinearLayout dot;
	private ArrayList<View> viewList;
	protected static final String tag = "Web_Activity";
	private UpPullToRefreshView uppull;
	/**
	 * Carousel entries from the "webslider" array of the cached data; they drive the header pages,
	 * the dots and the touch-to-article mapping.
	 */
	JSONArray topnewslist;
	NetworkImageView top_title_pic;
	private TextView top_title_text;
	private ListView mylistview;
	private View header;
	private View footer;
	MyAdapter01 adapter;
	MyWebDataTask getupdatecontent;
	/**
	 * Category descriptors; the entry at thispage supplies "load_num" and "typeid" for network
	 * requests.
	 */
	JSONArray webdatatotal;
	private String typeid;
	/**
	 * Index into webdatatotal, also used to derive the cache file name, so each category keeps its
	 * own cache.
	 */
	int thispage;
	private LinearLayout loadcontent;
	private LinearLayout nonecontent;
	/**
	 * Handler message codes: 1 retries init, 2 marks no more pages, 3 is the refresh timeout, 4 a
	 * parse error, 5 refresh success, 6 a forced refresh and 7 a carousel tick.
	 */
	public final int UPLOAD_DATA1 = 0x01;
	public final int UPLOAD_DATA2 = 0x02;
	public final int UPLOAD_DATA3 = 0x03;
	public final int UPLOAD_DATA4 = 0x04;
	public final int UPLOAD_DATA5 = 0x05;
	public final int UPLOAD_DATA6 = 0x06;
	public final int UPLOAD_DATA7 = 0x07;
	/**
	 * True while more pages may be loaded; UPLOAD_DATA2 clears it and a successful pull refresh
	 * sets it again.
	 */
	boolean isupoload = true;
	/**
	 * Set by the scroll listener when it starts a load-more and cleared in onPostExecute, so
	 * repeated scroll events queue only one load.
	 */
	boolean isload = false;
	/**
	 * Set when the 10-second UPLOAD_DATA3 timeout fires; a refresh result arriving after that is
	 * discarded.
	 */
	boolean loadouttime = false;
	ArrayList<ImageView> dots;
	/**
	 * Last page fetched; starts at 1 because the cached or refreshed data is the first page, and
	 * is reset to 1 after each refresh.
	 */
	int pagenumber = 1;
	MyAsyn mytask;
	boolean isStop = false;
	/**
	 * onLoadMore starts a task only while this is true; a load-more task clears it in the
	 * background and sets it again in onPostExecute.
	 */
	private boolean isLoadingFinish = true;
	/**
	 * Rows shown by the adapter; load-more appends to this array in place, while a refresh
	 * replaces it.
	 */
	JSONArray newslist;
	JSONObject data;

	public MyFragmentListView(Context context, JSONArray webdata,
			String typeId, int page) {
		this.context = context;
		this.webdatatotal = webdata;
		this.typeid = typeId;
		this.thispage = page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.newsmianlist, container, false);
	}

	@Override
	public void onStart() {
		Log.e("", "自动开始");
		isStop = false;
		super.onStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches the request code used when a list row opens WebContentActivity; the returned row
		// index and click string update that row's count.
		if (requestCode == 993 && resultCode == 993) {
			int item = data.getExtras().getInt("item");
			String click = data.getExtras().getString("click");
			adapter.setclicknum(item, click);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mylistview = (ListView) view.findViewById(R.id.mynewsmainlist);
		uppull = (UpPullToRefreshView) view.findViewById(R.id.uppull);
		uppull.setOnHeaderRefreshListener(this);
		isStop = false;
		// init builds from the cache first, then mode 3 fetches fresh data in the background
		// either way.
		init();
		onLoadMore(3);
	}

	/**
	 * Reads this page's cache file and sets data and topnewslist as side effects. Returns true
	 * only when "list" has at least one entry; a missing file, bad JSON or a missing "webslider"
	 * array all end in the catch and return false.
	 */
	private boolean getJSONobject() {
		try {
			SaveForFile save = new SaveForFile();
			String result = save.openfile(context, "mainwebdata" + com.elbefen.mynciclib.helper.DataDispose.getStringMD5("" + thispage)
					+ ".obj");
			data = new JSONObject(result);
			topnewslist = data.getJSONArray("webslider");
			if (data != null && data.getJSONArray("list").length() >= 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	@SuppressLint("InflateParams")
	private void init() {
		if (getJSONobject()) {
			// A cache has been found, so the pending forced refresh is cancelled.
			handler.removeMessages(UPLOAD_DATA6);
			footer = LayoutInflater.from(context).inflate(
					R.layout.newsfooterview, null);
			loadcontent = (LinearLayout) footer.findViewById(R.id.loadcontent);
			nonecontent = (LinearLayout) footer.findViewById(R.id.nonecontent);
			// If an earlier load-more found no further pages, the new footer starts in its
			// no-content state.
			if (!isupoload) {
				nonecontent.setVisibility(View.VISIBLE);
				loadcontent.setVisibility(View.GONE);
			}
			mylistview.addFooterView(footer);
			if (topnewslist.length() > 0) {
				header = LayoutInflater.from(context).inflate(
						R.layout.newsheadview, null);
				viewpage = (DoubleViewPager) header.findViewById(R.id.guidePages);
				dot = (LinearLayout) header.findViewById(R.id.ll_point_group);
				// The header is added before setAdapter, which older ListView versions require.
				mylistview.addHeaderView(header);
				fillGuanggao(topnewslist);
			}
			try {
				newslist = data.getJSONArray("list");
				adapter = new MyAdapter01(context, newslist);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mylistview.setAdapter(adapter);
			listener();
			// First carousel tick; the handler re-posts UPLOAD_DATA7 itself after each one.
			handler.sendEmptyMessageDelayed(UPLOAD_DATA7, 4000);
		} else {
			handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 500);
			if (!handler.hasMessages(UPLOAD_DATA6)) {
				handler.sendEmptyMessageDelayed(UPLOAD_DATA6, 10 * 1000);
			}
		}
	}

	/**
	 * Builds one dot per slider entry with the first highlighted, then fills viewList with page
	 * views and starts the pager in the middle of its virtual range.
	 */
	public void fillGuanggao(final JSONArray topnewslist) {
		Log.e("初始化换灯条：", "初始化换灯条");
		try {
			// 重置底部圆点内容
			dot.removeAllViews();
			dots = new ArrayList<ImageView>();
			for (int i = 0; i < topnewslist.length(); i++) {
				ImageView img = new ImageView(context);
				if (i == 0) {
					img.setBackgroundResource(R.drawable.dot_shape_red);
				} else {
					img.setBackgroundResource(R.drawable.dot_shape_white);
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						DataDispose.dip2px(context, 5),
						DataDispose.dip2px(context, 5));
				params.setMargins(DataDispose.dip2px(context, 3),
						DataDispose.dip2px(context, 11),
						DataDispose.dip2px(context, 3),
						DataDispose.dip2px(context, 12));
				img.setLayoutParams(params);
				dots.add(img);
				dot.addView(dots.get(i));
				dot.setGravity(Gravity.CENTER);
			}
		} catch (Exception e1) {
		}
		viewList = new ArrayList<View>();
		// Each view can sit at only one pager position, so few entries are copied to give at least
		// four pages: 1 entry gives 4 pages, 2 give 4, 3 give 6; 0 or 4 and more are added once.
		// With 3 entries, page 4 maps to dot 4 % 3 = 1.
		if (topnewslist.length() < 4 && topnewslist.length() > 1) {
			for (int ss = 0; ss < 2; ss++) {
				addtoppin();
			}
		} else if (topnewslist.length() == 1) {
			for (int ss = 0; ss < 4; ss++) {
				addtoppin();
			}
		} else {
			addtoppin();
		}
		viewpage.setAdapter(new MyViewPagerAdapter(viewList));
		// 从中间位置开始，使轮播可向两边无限滑动
		index = Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2
				% viewList.size();
		viewpage.setCurrentItem(index);
	}

	int index;

	@SuppressLint("InflateParams")
	private void addtoppin() {
		for (int i = 0; i < topnewslist.length(); i++) {
			// 定义View
			View topview = null;
			topview = LayoutInflater.from(context).inflate(
					R.layout.news_top_title, null);
			top_title_pic = (NetworkImageView) topview
					.findViewById(R.id.top_news_pic);
			top_title_text = (TextView) topview
					.findViewById(R.id.tv_image_description);
			try {
				// 加载顶部介绍
				top_title_text.setText(topnewslist.getJSONObject(i).getString(
						"title"));
				top_title_text.setTextSize(DataDispose.dip2px(context, 5));
				// Right padding grows by 12 dp per slider entry.
				top_title_text.setPadding(
						0,
						0,
						DataDispose.dip2px(context,
								12 * topnewslist.length()), 0);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			// 加载顶部图片
			top_title_pic
					.setDefaultImageResId(R.drawable.error_image_big);
			top_title_pic
					.setErrorImageResId(R.drawable.error_image_big);
			try {
				// The image URL is the server host plus the entry's relative "litpic" path; the
				// error image shows until loading succeeds.
				top_title_pic.setImageUrl("http://" + ApplicationApp.ipAdd
						+ topnewslist.getJSONObject(i).getString("litpic"),
						ApplicationApp.imageLoader);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 加载View
			viewList.add(topview);
		}
	}

	private void listener() {
		Log.e("listener", "listener");
		try {
			if (topnewslist.length() > 0) {
				viewpage.setOnSingleTouchListener(new DoubleViewPager.OnSingleTouchListener() {

					@Override
					public void onSingleTouch(int index) {
						// Pager positions run far past the entry count, so the modulo maps back to
						// an entry; duplicated pages keep entry order, so this holds for them too.
						int pos = index % topnewslist.length();
						Log.e("onSingleTouch", "" + pos);
						String url = "";
						String title = "";
						String click = "";
						String pubdate = "";
						String aid = "";
						String source = "";
						try {
							url = "http://" + ApplicationApp.ipAdd
									+ topnewslist.getJSONObject(pos).getString(
											"url");
							title = topnewslist.getJSONObject(pos).getString(
									"title");
							click = topnewslist.getJSONObject(pos).getString(
									"click")
									+ "";
							pubdate = topnewslist.getJSONObject(pos).getString(
									"stime")
									+ "";
							aid = topnewslist.getJSONObject(pos).getString("id");
							source = topnewslist.getJSONObject(pos).getString(
									"source");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						Log.e("onSingleTouch", url + "");
						Intent intent = new Intent(context,
								WebContentActivity.class);
						Bundle bl = new Bundle();
						bl.putString("url", url);
						bl.putString("title", title);
						bl.putString("click", click);
						bl.putString("pubdate", pubdate);
						bl.putString("aid", aid);
						bl.putString("source", source);
						intent.putExtras(bl);
						// Carousel articles open with startActivity, so no click count comes back
						// for them.
						startActivity(intent);
					}

				});
			}
			mylistview.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					Log.e("", "滑动状态：" + scrollState);

				}

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// Counts items below the visible window, header and footer included; total 25,
					// visible 8, first 10 gives 7, which is under 9 and triggers a load.
					int lastindex = totalItemCount - visibleItemCount
							- firstVisibleItem;
					try {
						if (3 * 3 > lastindex && isupoload && !isload) {
							Log.e("onScroll", "onScrollonScrollonScroll");
							isload = true;
							onLoadMore(1);
						}
						if (!isupoload) {
							Log.e("onScroll", "onScrol");
						}
					} catch (Exception e) {
					}
				}
			});
			mylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The footer has no article behind it.
					if (view == footer) {
						return;
					}
					int item = 0;
					String url = "";
					String title = "";
					String click = "";
					String pubdate = "";
					String aid = "";
					String source = "";
					try {
						// When slider entries exist the header occupies list position 0, so row
						// position 3 reads newslist entry 2.
						if (topnewslist.length() > 0) {
							adapter.setitemcolor(
									newslist.getJSONObject(position - 1)
											.getString("id"), position - 1);
							item = (position - 1);
							url = "http://" + ApplicationApp.ipAdd
									+ newslist.getJSONObject(position - 1)
											.getString("url");
							title = newslist.getJSONObject(position - 1)
									.getString("title");
							click = newslist.getJSONObject(position - 1)
									.getString("click")
									+ "";
							pubdate = newslist.getJSONObject(position - 1)
									.getString("stime")
									+ "";
							aid = newslist.getJSONObject(position - 1)
									.getString("id");
							source = newslist.getJSONObject(position - 1)
									.getString("source");
						} else {
							adapter.setitemcolor(
									newslist.getJSONObject(position)
											.getString("id"), (position));
							url = "http://" + ApplicationApp.ipAdd
									+ newslist.getJSONObject(position).getString(
											"url");
							item = (position);
							title = newslist.getJSONObject(position).getString(
									"title");
							click = newslist.getJSONObject(position).getString(
									"click")
									+ "";
							pubdate = newslist.getJSONObject(position).getString(
									"stime")
									+ "";
							aid = newslist.getJSONObject(position).getString("id")
									+ "";
							source = newslist.getJSONObject(position).getString(
									"source")
									+ "";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Intent intent = new Intent(context, WebContentActivity.class);
					Bundle bl = new Bundle();
					bl.putString("url", url);
					bl.putString("title", title);
					bl.putString("click", click);
					bl.putString("pubdate", pubdate);
					bl.putString("aid", aid);
					bl.putString("source", source);
					bl.putInt("item", item);
					intent.putExtras(bl);
					// Passes the row index so onActivityResult can update that row's click count.
					startActivityForResult(intent, 993);
				}

			});
			// 轮播页面切换时更新圆点
			if (topnewslist.length() > 0) {
				viewpage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int arg0) {
						// resettime restarts the 4-second delay so an auto-advance does not follow
						// straight after a manual swipe.
						int page = arg0 % viewList.size();
						resettime();
						for (int i = 0; i < dots.size(); i++) {
							if (i == (page % dots.size())) {
								dots.get(i).setBackgroundResource(
										R.drawable.dot_shape_red);
							} else {
								dots.get(i).setBackgroundResource(
										R.drawable.dot_shape_white);
							}
						}
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onHeaderRefresh(UpPullToRefreshView view) {
		onLoadMore(2);
	}

	/**
	 * Mode 1 loads the next page, 2 is a pull refresh and 3 the initial fetch; calls arriving
	 * while a load-more is running are dropped.
	 */
	public void onLoadMore(int mode) {
		// mode 1为加载更多，2为下拉刷新，3为初始化
		if (isLoadingFinish) {
			mytask = new MyAsyn(mode);
			mytask.execute();
		}
	}

	final class MyAsyn extends AsyncTask<Void, Void, Void> {

		private WebDataContent webData;
		private int upordown = 0;

		public MyAsyn(int upordown) {
			this.upordown = upordown;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The network fetch runs off the main thread; all list and adapter changes wait for
			// onPostExecute.
			onloaddate();
			if (upordown == 1) {
				isLoadingFinish = false;
			}
			return null;
		}

		private void onloaddate() {
			Log.e("", "开始下载");
			if (upordown == 1) {
				try {
					// "load_num" caps the pages for this category; once pagenumber reaches it,
					// UPLOAD_DATA2 switches the footer to its no-more-content state.
					int load_num = Integer.parseInt(webdatatotal.getJSONObject(
							thispage).getString("load_num"));
					if (load_num > pagenumber) {
						pagenumber++;
						String page = Integer.toString(pagenumber);
						webData = getCookieHtmlData("http://"
								+ ApplicationApp.ipAdd
								+ "/cms/m/content.php?ajax&typeid="
								+ typeid + "&page=" + page);
						if (webData == null) {
							// A failed fetch rolls the counter back so the next scroll retries the
							// same page.
							pagenumber--;
						}
						Thread.sleep(100);
					} else {
						handler.sendEmptyMessage(UPLOAD_DATA2);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			if (upordown == 2 || upordown == 3) {
				try {
					loadouttime = false;
					// The timeout is posted before the request; if it fires first, loadouttime
					// makes onPostExecute ignore the result, and a saved result cancels it.
					handler.sendEmptyMessageDelayed(UPLOAD_DATA3, 10 * 1000);
					webData = getCookieHtmlData("http://"
							+ ApplicationApp.ipAdd
							+ "/cms/m/content.php?ajax&typeid="
							+ webdatatotal.getJSONObject(thispage).getString(
									"typeid") + "&page=");
				} catch (Exception e1) {
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if (upordown == 1) {
				try {
					// New entries are appended one by one to the existing newslist, so rows
					// already shown keep their positions.
					if (webData != null) {
						Log.e("原本的长度是：", newslist.length() + "");
						JSONObject newdata = new JSONObject(webData.data);
						JSONArray Mdataweblist = newdata.getJSONArray("list");
						for (int i = 0; i < Mdataweblist.length(); i++) {
							try {
								newslist.put(Mdataweblist.getJSONObject(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						Log.e("这次下载的长度是：", (newslist.length() + "")
								+ "这次下载的是第" + pagenumber);
						if (Mdataweblist.length() > 0) {
							adapter.setDataweblist(newslist);
						} else {
							// An empty page rolls the counter back, as a failed fetch does.
							pagenumber--;
						}
					}
				} catch (Exception e) {
				}
				try {
					// The flags are reset even after a parse failure so later scrolls can still
					// load.
					isLoadingFinish = true;
					adapter.notifyDataSetChanged();
					isload = false;
				} catch (Exception e) {
				}
			} else {
				// Refresh modes replace the rows and reset paging, but only a response with more
				// than one entry is written to the cache and counts as done.
				if (upordown == 2 && !loadouttime || upordown == 3
						&& !loadouttime) {
					if (webData != null) {
						try {
							data = new JSONObject(webData.data);
							JSONArray Mdataweblist = data.getJSONArray("list");
							newslist = Mdataweblist;
							if (adapter != null) {
								adapter.setDataweblist(newslist);
							}
							pagenumber = 1;
							if (Mdataweblist.length() > 1) {
								SaveForFile save = new SaveForFile();
								save.savefile(context, webData.data,
										"mainwebdata" + com.elbefen.mynciclib.helper.DataDispose.getStringMD5("" + thispage) + ".obj");
								handler.removeMessages(UPLOAD_DATA3);
								if (upordown == 2) {
									// Only a pull refresh reports success; the initial mode 3
									// fetch completes silently.
									handler.sendEmptyMessage(UPLOAD_DATA5);
								} else if (upordown == 3) {
									Log.e("", "数据初始化完成！！！！！！");
								}
							}
						} catch (Exception e) {
							Log.e("", "更新失败了！！！！！！");
							handler.sendEmptyMessage(UPLOAD_DATA4);
						}
					}
				}
			}
			super.onPostExecute(result);
		}

		/**
		 * Sends a POST with no body and reads the reply as text. The charset comes from the
		 * Content-Type "charset=" parameter, so "text/html; charset=\"UTF-8\"" gives "utf-8";
		 * gb2312 is used when the header is absent, empty or has no charset. Returns null on a
		 * non-200 status or any exception, and the connection is disconnected in every case.
		 */
		private WebDataContent getCookieHtmlData(String urladdress) {
			if (urladdress == null) {
				return null;
			}
			try {
				URL url = new URL(urladdress);
				httpConn = (HttpURLConnection) url.openConnection();
				// 设置输入和输出流
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				httpConn.setUseCaches(true); //允许使用缓存

				// 设置post的方式

				httpConn.setRequestMethod("POST");

				String contenttype = null;
				try {
					// Reading a header makes the connection connect and send the request.
					contenttype = httpConn.getContentType().toLowerCase();
					if (contenttype.length() == 0) {
						contenttype = "gb2312";
					} else {
						int pos = contenttype.indexOf("charset=");
						if (pos != -1) {
							contenttype = contenttype.substring(pos + 8).split(";")[0].trim().replace("\"", "");
						} else {
							contenttype = "gb2312";
						}
					}

				} catch (Exception e) {
					contenttype = "gb2312";
				}
				int responseCode = httpConn.getResponseCode();
				// Taken after connecting, so it reflects any redirects followed.
				String httpUrl = httpConn.getURL().toString().toLowerCase();
				if (HttpURLConnection.HTTP_OK == responseCode) {
					StringBuffer sb = new StringBuffer();

					InputStream ins = httpConn.getInputStream();
					try {
						InputStreamReader insr = new InputStreamReader(ins,
								contenttype);
						BufferedReader responseReader = new BufferedReader(insr);
						String readLine = null;

						while ((readLine = responseReader.readLine()) != null) {
							// Lines are rejoined with "\n", so the body keeps its line breaks but
							// not its original line endings.
							sb.append(readLine).append("\n");
						}

						responseReader.close();
					} finally {
						ins.close();
					}
					return new WebDataContent(httpUrl, sb.toString(),
							contenttype);
				} else {
					return null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			} finally {
				if (httpConn != null) {
					httpConn.disconnect();
				}
			}
		}

		HttpURLConnection httpConn;
	}

	/**
	 * Bound to the looper of the thread that creates the fragment; every case touches views or
	 * starts tasks, and tasks post back here.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_DATA7:
				// 自动轮换图片
				try {
					// The pager maps any position onto viewList by modulo, so stepping by one
					// loops through the pages; while stopped the tick keeps re-posting but does
					// not advance.
					if (!isStop && topnewslist.length() > 0) {
						viewpage.setCurrentItem(viewpage.getCurrentItem() + 1);
					}
				} catch (Exception e) {
				}
				// Removing before re-posting keeps a single pending tick.
				removeMessages(UPLOAD_DATA7);
				sendEmptyMessageDelayed(UPLOAD_DATA7, 4000);
				break;
			case UPLOAD_DATA5:
				// A successful refresh starts paging again from page 1, so load-more is
				// re-enabled.
				isupoload = true;
				// The footer exists only once init has found the cache; a forced refresh can
				// succeed before that.
				if (nonecontent != null) {
					nonecontent.setVisibility(View.GONE);
					loadcontent.setVisibility(View.VISIBLE);
				}
				Toast.makeText(context, "更新成功！", Toast.LENGTH_SHORT).show();
				uppull.onHeaderRefreshComplete();
				handler.removeMessages(UPLOAD_DATA5);
				break;
			case UPLOAD_DATA3:
				// Marks the pending refresh as stale and ends the pull animation.
				loadouttime = true;
				uppull.onHeaderRefreshComplete();
				Toast.makeText(context, "更新失败，请重试！", Toast.LENGTH_SHORT).show();
				handler.removeMessages(UPLOAD_DATA3);
				break;
			case UPLOAD_DATA6:
				Log.e("UPLOAD_DATA6", "更新数据！");
				handler.removeMessages(UPLOAD_DATA1);
				// Forces a refresh, then retries init 3 seconds later so a cache saved by that
				// refresh can be picked up.
				onLoadMore(2);
				handler.sendEmptyMessageDelayed(UPLOAD_DATA1, 3000);
				break;
			case UPLOAD_DATA2:
				isupoload = false;
				nonecontent.setVisibility(View.VISIBLE);
				loadcontent.setVisibility(View.GONE);
				handler.removeMessages(UPLOAD_DATA2);
				break;
			case UPLOAD_DATA4:
				Toast.makeText(context, "更新数据出错，请重试！", Toast.LENGTH_SHORT)
						.show();
				uppull.onHeaderRefreshComplete();
				handler.removeMessages(UPLOAD_DATA4);
				break;
			case UPLOAD_DATA1:
				try {
					handler.removeMessages(UPLOAD_DATA1);
					Log.e("UPLOAD_DATA1", "没有获取到数据0.5秒后重新初始化！");
					// If there is still no cache, init posts this message again.
					init();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Presents viewList as an endless sequence: with more than one page the count is
	 * Integer.MAX_VALUE and each position maps to position % size; a single page gives a count of
	 * 1 and no looping.
	 */
	public class MyViewPagerAdapter extends PagerAdapter {

		private List<View> mListViews;

		public MyViewPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是我们的页卡
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mListViews.get(position % mListViews.size()));// 删除页卡
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) { // 这个方法用来实例化页卡
			try {
				// The catch leaves the page as is when adding fails, such as when the view is
				// already attached at another position.
				container.addView(mListViews.get(position % mListViews.size()));// 添加页卡
			} catch (Exception e) {
			}
			return mListViews.get(position % mListViews.size());
		}

		@Override
		public int getCount() {
			return mListViews.size() > 1 ? Integer.MAX_VALUE : mListViews.size();// 返回页卡的数量
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Restarts the 4-second carousel delay from now.
	 */
	private void resettime() {
		handler.removeMessages(UPLOAD_DATA7);
		handler.sendEmptyMessageDelayed(UPLOAD_DATA7, 4000);
	}

	@Override
	public void onStop() {
		isStop = true;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Drops every pending message so none fires on the destroyed fragment.
		handler.removeMessages(UPLOAD_DATA1);
		handler.removeMessages(UPLOAD_DATA2);
		handler.removeMessages(UPLOAD_DATA3);
		handler.removeMessages(UPLOAD_DATA4);
		handler.removeMessages(UPLOAD_DATA5);
		handler.removeMessages(UPLOAD_DATA6);
		handler.removeMessages(UPLOAD_DATA7);
		isStop = true;
		super.onDestroy();
	}

	Context context;
}
