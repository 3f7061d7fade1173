/*
 * Hosts a tabbed news screen: category names come from a cached JSON file, and each becomes a tab
 * in a horizontal strip and a page in a ViewPager, with a red underline that follows the drag
 * between tabs. onCreate starts a background download of the category list and calls initView,
 * which builds the UI only once the cache file holds a non-empty array; otherwise a 20-second
 * timeout message is queued on handler. MyReceiver turns download results and connectivity changes
 * into handler messages, so a successful download rebuilds through initView and a failure or
 * timeout opens reloadDialog. A drop-down grid offers the same categories as buttons and switches
 * the pager when one is tapped.
 */
package com.elbefen.hhgnews.newslist;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.lib.PartNoScrollViewPager;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment_ControlActivity extends FragmentActivity {
	Context context;// 获取当前类的上下文对象
	private PartNoScrollViewPager viewPager;// 按照标签分类显示内容的多页面的滚动类
	private LinearLayout myline;// 用来放置标签的线性布局
	private HorizontalScrollView scrollview;// 标签水平滚动类
	private ImageView slideline;// 标签栏滑动显示那个红色的线的图片
	BaseDialog dialog;
	private MyReceiver receiver;// 广播接收者，动态注册
	List<MyFragmentListView> viewData;// 每次产生的列表list都是不一样的所以将frgment的内容分开存储
	/**
	 * Set when the 20-second timeout fires; while true, download results in MyReceiver are ignored
	 * so the retry dialog stays in charge, and a retry that refetches clears it.
	 */
	private boolean istimeout = false;
	ArrayList<TextView> textviews1 = new ArrayList<TextView>();
	/**
	 * Horizontal padding of each tab in pixels (25dip converted in initView); the underline is
	 * drawn narrower than its tab by twice this value.
	 */
	private int viewDistance = 0;// 屏幕尺寸转换产生的偏移，标签栏
	/**
	 * Index of the page the pager settled on, updated when scrolling becomes idle and used to snap
	 * the underline.
	 */
	private int frompage = 0;
	private LinearLayout slidelayout;// 存放红色标签栏的线性布局类
	/**
	 * Built once when the activity object is created, from the static host and port held by
	 * ApplicationApp, so later changes to those values do not affect it.
	 */
	String titleurl = "http://" + ApplicationApp.ipAdd + ApplicationApp.httpport + "/cms/m/typename.php";// 标签的网址地址
	MyWebDataTask getcontent;// 静默访问网络的内容的方法
	boolean changetrue = true;// 是否还需要记录标签宽度
	int[] change;// 标签长度的数值数组，以防因为改变文字颜色导致标签栏尺寸改变
	public JSONArray webtotal;// 未启用
	private LinearLayout my_clickclose;
	private LinearLayout my_but_more;
	private ImageView moredownimage;
	/**
	 * True while the category grid is open; the more button toggles on it.
	 */
	boolean morepressed = false;
	private RelativeLayout ProgressBar;
	private GridView mygridview;
	private TextView toptxtmore;
	public JSONArray arraydata;//存放标签内容的数组，从文件中获取
	private ArrayList<Button> butlist = new ArrayList<Button>();//标签Gridview的视图组件内容，每个按钮都唯一，避免显示的时候出现重复引用的错误
	/**
	 * Stays true until initView has built the tab UI; message 4 uses it to decide whether to show
	 * the retry prompt after a network change.
	 */
	private boolean reload = true;//判断是否完成加载

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) { // 在这里屏蔽Activity的状态保存,必须放在super.onCreate之前
			savedInstanceState.putParcelable("android:support:fragments", null);
		}
		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		my_but_more = (LinearLayout) findViewById(R.id.mymorebut);
		my_but_more.setVisibility(8);
		ProgressBar = (RelativeLayout) findViewById(R.id.fragment_ProgressBar);
		// Type 1 with position 999 requests the category list; its result arrives later as an
		// android.intent.action.downloaddata broadcast handled by MyReceiver.
		getwebcontent(titleurl, 1, 999);// 获取新的标签地址
		// Runs right away against whatever category file is already cached, so earlier saved data
		// can show before the download finishes.
		initView();
		// 注册广播接收器
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");// 链接手机网络变化，包括wifi也包括手机的流量
		filter.addAction("android.intent.action.pagechange");// 切换到首个标签
		filter.addAction("android.intent.action.downloaddata");// 数据下载结果
		registerReceiver(receiver, filter);// 注册
		
		try{//加载上次关闭程序点击的记录
			SaveForFile openjson = new SaveForFile();
			String aa = openjson.openfile(context, "clicklink.obj");
			// Any failure, such as a missing file or bad JSON, is swallowed and
			// ApplicationApp.clickLink keeps its prior value.
			JSONObject mm = new JSONObject(aa);
			ApplicationApp.clickLink = mm;
		}
		catch(Exception e1){
			
		}
	}

	// 通过封装的类来访问网络，进行下载
	private void getwebcontent(String titleurl, int type, int pos) {
		// Each call makes a new task and overwrites getcontent, so only the last started task can
		// later be cancelled by reloadDialog.
		getcontent = new MyWebDataTask(context, titleurl, false, type, "" + pos);
		getcontent.execute();
	}

	/**
	 * True once getjson has created tab views; initView uses it so the tab UI is built at most
	 * once even when reached again from handler message 3 or the dialog.
	 */
	public boolean isloadData() {
		return textviews1.size() > 0;
	}

	/* 初始化视图控件 */
	private void initView() {
		// 从本地文件中读取数据，然后传数据
		if (judgejson()) {
			if (!isloadData()) {
				reload = false;
				ProgressBar.setVisibility(8);
				// Cancels the pending timeout because cached data is now being shown.
				handler.removeMessages(2);
				viewPager = (PartNoScrollViewPager) findViewById(R.id.viewpager);// 装多页的类
				scrollview = (HorizontalScrollView) findViewById(R.id.scroll);// 标签栏
				myline = (LinearLayout) findViewById(R.id.my_line);// 放置标签的线性布局
				slideline = (ImageView) findViewById(R.id.slideline);
				slidelayout = (LinearLayout) findViewById(R.id.slidelinelayout);
				// 下拉按钮展开标签IndicatorLayout
				my_but_more.setVisibility(0);
				moredownimage = (ImageView) findViewById(R.id.mymoreimage);
				// 缩放换算，将dip尺寸的标签边距换算到屏幕上去，（标签的游标跟随移动，计算游标的位置的时候用上）
				viewDistance = DataDispose.dip2px(context, 25);
				mygridview = (GridView) findViewById(R.id.myGridView1);
				
				my_clickclose = (LinearLayout) findViewById(R.id.mygrid);
				scrollview.setSmoothScrollingEnabled(true);// 设置滚动效果,真，使标签的点击和viewpager同步滑动
				toptxtmore = (TextView) findViewById(R.id.toptextmor);//标签的名字
				initViewPager();
			}
		} else {
			handler.sendEmptyMessageDelayed(2, 20000);// 如果加载时间超过20秒，就报警
		}
	}

	// 把标签放置到视图列表中去
	public void initViewPager() {
		// Guards against adding the tabs a second time if this runs again after the strip is
		// filled.
		if (myline.getChildCount() == 0) {
			getjson();
			// 逐个分类获取页面数据
			for (int pos = 0; pos < arraydata.length(); pos++) {
				try {
					// One download per category, typed 2 and tagged with its index; the URL ends
					// with an empty page parameter.
					getwebcontent("http://" + ApplicationApp.ipAdd + ApplicationApp.httpport + "/cms/m/content.php?ajax&typeid="
							+ arraydata.getJSONObject(pos).getString("typeid") + "&page=", 2, pos);// 获取数据，之后把它赋值给页面
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// One list fragment per category, added in arraydata order, so pager index i lines up
			// with tab i and grid button i.
			viewData = new ArrayList<MyFragmentListView>();
			for (int ii = 0; ii < arraydata.length(); ii++) {
				try {
					viewData.add(new MyFragmentListView(this, arraydata, arraydata.getJSONObject(ii).getString("typeid"), ii));// 将获取的分页列表，分页放置到数组和对应的位置
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			MainFragmentAdapter adapter = new MainFragmentAdapter(
					getSupportFragmentManager(), viewData);// 多页面的页面的adapter
			viewPager.setAdapter(adapter);
			// Sized to the number of tabs; onPageSelected fills it with the tab widths the first
			// time a page is selected.
			change= new int[textviews1.size()];
			// Delays the first underline draw by 1.4 seconds so the tab TextViews have been laid
			// out; getWidth returns 0 before layout.
			handler.sendEmptyMessageDelayed(1, 1400);
			addListener();
		}
	}

	// 根据滑动进度设置标签下划线的位置和宽度
	private void setLinePos(int from, int to, float distance) {
		// Moves and resizes the underline between tab from and its neighbour by the drag fraction
		// distance. With tab widths 200, 300, 250 and viewDistance 50: from 0, to 0, distance 0.5
		// gives width (300-200)*0.5+200-100 = 150 and left 0+200*0.5 = 100; from 1, to 0, distance
		// 0.5 gives the same width and left 200-200*0.5 = 100, so both drag directions meet at the
		// same spot.
		slideline.setVisibility(0);
		if (textviews1.size() > 0) {
			// Sum of widths of all tabs before from gives the left edge of the from tab.
			int slideto = 0;//缓慢滑动不能简单的确定当前的position
			for (int i = 0; i < from; i++) {
				slideto += textviews1.get(i).getWidth();//根据当前标签的位置加上宽度确定滑动距离
			}
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slidelayout
					.getLayoutParams();
			LinearLayout.LayoutParams imglp = (LinearLayout.LayoutParams) slideline
					.getLayoutParams();
			int imgwidth = 0;
			// Returns before changing any layout when the offset is zero, which is the state once
			// a drag settles; onPageScrollStateChanged snaps the line then.
			if (distance == 0) {
				return;
			}
			// Equal indices mean the drag is toward the next tab, so the line grows from tab to's
			// width toward tab to+1's width and slides right.
			if (from == to) {
				imgwidth = (int) ((textviews1.get(to + 1).getWidth() - textviews1
						.get(from).getWidth())
						* distance + textviews1.get(to).getWidth()
						- viewDistance * 2);
				slideto = slideto
						+ (int) (textviews1.get(to).getWidth() * distance);
			} else {
				imgwidth = (int) ((textviews1.get(from).getWidth() - textviews1
						.get(to).getWidth())
						* distance + textviews1.get(to).getWidth()
						- viewDistance * 2);
				slideto = slideto
						- (int) (textviews1.get(to).getWidth() * (1 - distance));
			}
			lp.leftMargin = slideto;
			imglp.width = imgwidth;
			slidelayout.setLayoutParams(lp);
			slideline.setLayoutParams(imglp);
			// Scrolls the tab strip by the same left offset, keeping the underlined tab near the
			// strip's left edge.
			scrollview.scrollTo(slideto, 0);// 标签滑动效果
		}
	}

	// 判断json是否存在,来检测标签是否存在联网标志
	private boolean judgejson() {
		// Reads the whole cached file into one buffer sized by available(), decodes it as GB2312
		// and parses a JSONArray; a missing file, bad JSON or an empty array all yield false.
		// arraydata is not touched here; getjson loads it.
		try {
			FileInputStream fin = openFileInput("arraydata.obj");
			int lenght = fin.available();
			byte[] buffer = new byte[lenght];
			fin.read(buffer);
			fin.close();
			String result = EncodingUtils.getString(buffer, "GB2312");
			JSONArray json = new JSONArray(result);
			if (json != null && json.length() != 0) {
				return true;
			} else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * 获取本地json文件中内容数据并解析成数组
	 */
	@SuppressLint("InflateParams")
	private void getjson() {
		// Loads arraydata from the same cache file, then builds one grid Button and one strip
		// TextView per category; exceptions in each stage are swallowed, so a bad entry only loses
		// its own view.
		try {
			FileInputStream fin = openFileInput("arraydata.obj");
			int lenght = fin.available();
			byte[] buffer = new byte[lenght];
			fin.read(buffer);
			fin.close();
			String result = EncodingUtils.getString(buffer, "GB2312");
			arraydata =  new JSONArray(result);
		} catch (Exception e1) {
		}
		//mygrid列表方式来选择标签内容
		try {
			View.OnClickListener aa = new View.OnClickListener() {
				public void onClick(View v) {
					// The tag set below is the category index, which is also the pager index.
					int i = (Integer) v.getTag();
					Log.e("more:", "" + i);
					// Only the tapped tab is turned red here; the others are greyed by
					// onPageSelected when the page change takes effect.
					textviews1.get(i).setTextColor(Color.parseColor("#ff0000"));
					viewPager.setCurrentItem(i);
					toptxtmore.setVisibility(8);
					mygridview.setVisibility(8);
					my_clickclose.setVisibility(8);
					viewPager.setVisibility(0);
					scrollview.setVisibility(0);
					moredownimage.setBackgroundResource(R.drawable.but_select_down);
					morepressed = false;
					Animation slideLeftIn = AnimationUtils.loadAnimation(context,
							R.anim.push_top_out21);// 向上划出的动画
					mygridview.startAnimation(slideLeftIn);
				}
			};
			for (int yy = 0; yy < arraydata.length(); yy++) {
				// Inflated with no parent so the grid adapter can hand back these exact views.
				Button view = (Button) LayoutInflater.from(this).inflate(R.layout.but_more_list, null);
				view.setText(arraydata.getJSONObject(yy).getString("typename"));
				view.setTag(yy);
				butlist.add(view);
				view.setOnClickListener(aa);
			}
		} catch (Exception e1) {
		}
		int i = 0;
		try {
			while (i < arraydata.length()) {
				try {
					TextView t = new TextView(this);
					t.setTag(i);
					t.setId(i + 2000);
					t.setText((arraydata.getJSONObject(i).getString("typename")));
					// Padding on both sides uses viewDistance, which is why the underline width
					// subtracts viewDistance twice to fit the text.
					t.setPadding(viewDistance, 0, viewDistance, 0);
					t.setTextSize(16);
					t.setSingleLine(true);
					// 17 is Gravity.CENTER.
					t.setGravity(17);
					if (i == 0) {
						t.setTextColor(Color.parseColor("#ff0000"));// 文字颜色（红色标记）
					} else {
						t.setTextColor(Color.parseColor("#aaaaaa"));// 文字颜色（灰色）
					}
					textviews1.add(t);
					myline.addView(t);
					myline.setGravity(Gravity.CENTER_VERTICAL);
					t.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int i = (Integer) v.getTag();
							textviews1.get(i).setTextColor(
									Color.parseColor("#ff0000"));
							viewPager.setCurrentItem(i);
						}
					});
				} catch (Exception e1) {
				}
				i++;
			}
		} catch (Exception e1) {
		}
	}

	// 标签的视图点击事件
	private void addListener() {
		// Called from initViewPager and again from handler message 3; each call replaces the
		// previous listeners rather than adding more.
		my_clickclose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toptxtmore.setVisibility(8);
				mygridview.setVisibility(8);
				my_clickclose.setVisibility(8);
				viewPager.setVisibility(0);
				scrollview.setVisibility(0);
				moredownimage.setBackgroundResource(R.drawable.but_select_down);
				morepressed = false;
				Animation slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_top_out21);// 向上划出的动画
				mygridview.startAnimation(slideLeftIn);
			}
		});
		my_but_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ignores a tap within 300 ms of the last one, using a timestamp shared through
				// ApplicationApp; abs also covers a clock set backwards.
				if(Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) <= 300){
					return;
				}
				ApplicationApp.clickTime = System.currentTimeMillis();
				if (morepressed) {
					toptxtmore.setVisibility(8);
					mygridview.setVisibility(8);
					my_clickclose.setVisibility(8);
					viewPager.setVisibility(0);
					scrollview.setVisibility(0);
					moredownimage.setBackgroundResource(R.drawable.but_select_down);
					morepressed = false;
					Animation slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_top_out21);// 向上划出的动画
					mygridview.startAnimation(slideLeftIn);
				} else {
					// A new adapter each time the grid opens, but it serves the same Button
					// instances from butlist.
					mygridview.setAdapter(new MyAdapter1(MyFragment_ControlActivity.this, butlist));
					mygridview.setVisibility(0);
					my_clickclose.setVisibility(0);
					viewPager.setVisibility(8);
					toptxtmore.setVisibility(0);
					scrollview.setVisibility(8);
					moredownimage.setBackgroundResource(R.drawable.but_select_up);
					morepressed = true;
					Animation slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.push_top_in21);// 展开的动画
					mygridview.startAnimation(slideLeftIn);
				}
			}
		});
		ViewPager.OnPageChangeListener pagelistenChangeListener = new ViewPager.OnPageChangeListener() {
			int aa;
			@Override
			public void onPageSelected(int position) {		
				if(changetrue){//将标签栏的长度信息提取出，避免在标签颜色改变的时候，导致起过的短的标签栏尺寸闹脾气
					for(int i=0;i<textviews1.size();i++){
						change[i] = textviews1.get(i).getWidth();
					}
					// Widths are copied only on the first page selection and reused for every
					// later one.
					changetrue = false;
				}
				// Centre of the selected tab: half its width plus the widths of all tabs before
				// it; widths 200, 300, 250 and position 2 give 125 + 500 = 625, kept in the
				// listener's aa field.
				aa = change[position]/2;
				for(int ii=0;ii<position;ii++){
					aa += change[ii];
				}//计算中心点
				
				// Greys every tab and then reds the selected one, so a single tab is highlighted.
				for (int i = 0; i < textviews1.size(); i++) {
					try {
						textviews1.get(i).setTextColor(Color.parseColor("#aaaaaa"));// 文字颜色（灰色）
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				textviews1.get(position).setTextColor(Color.parseColor("#ff0000"));
			}
			@Override
			public void onPageScrolled(int page, float arg1, int arg2) {
				// Passes the settled page as from and the page left of the current drag as to, so
				// to equals from while dragging toward the next page and is one less when dragging
				// back.
				setLinePos(viewPager.getCurrentItem(), page, arg1);
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				Log.e("tag", "arg0="+arg0);
				// 0 is ViewPager.SCROLL_STATE_IDLE: once the drag stops, the underline is snapped
				// to the current tab's left edge and width, since setLinePos returns early at zero
				// offset.
				if(arg0==0){
		        	frompage = viewPager.getCurrentItem();
				}
				if(arg0 == 0){
					int slideto = 0;
					for (int i = 0; i < frompage; i++) {
						slideto += textviews1.get(i).getWidth();
					}
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) slidelayout
							.getLayoutParams();
					LinearLayout.LayoutParams imglp = (LinearLayout.LayoutParams) slideline
							.getLayoutParams();

					imglp.width = textviews1.get(frompage).getWidth() - viewDistance * 2;
					lp.leftMargin = slideto;
					slidelayout.setLayoutParams(lp);
					slideline.setLayoutParams(imglp);
				}
			}
		};
		viewPager.setOnPageChangeListener(pagelistenChangeListener);
	}

	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 设置画面长度的时候如果 质量或者网速不行会出现错误
				try {
					// Each case first drops other queued copies of its own code, so repeated sends
					// collapse into one run.
					handler.removeMessages(1);
					// An offset of 0.01 draws the underline at almost exactly the first tab's
					// position and width; zero would return early without drawing.
					setLinePos(0, 0, (float) 0.01);// 初始化标签
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2://数据文件下载超过20秒没反应的话，就提示
				try {
					handler.removeMessages(2);
					istimeout = true;
					// Keeps a single retry dialog on screen at a time.
					if(dialog == null || !dialog.isShowing()){
						reloadDialog();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 3:// 网络数据加载成功之后，重新绑定数据
				try {
					handler.removeMessages(3);
					initView();
					addListener();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 4://网络变化时若仍未加载完成，提示重试
				try {
					handler.removeMessages(4);
					// Only prompts if the tab UI has not been built yet.
					if(reload){
						handler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};
	
	//重新加载对话框
	private void reloadDialog(){
		// Positive button: if the cache file now holds categories, stop the download and build
		// from cache; otherwise restart the category download with a fresh 20-second timer.
		// Negative button closes the activity.
		dialog = new BaseDialog(context,0,1,new BaseDialogListener() {
			@Override
			public void OnClick(View view, String editTextStr) {				
				dialog.cancel();
				if (view.getId() == R.id.dialogsure) {
					try {
						if(judgejson()){
							getcontent.cancel(true);
							initView();
						}else{
							getcontent.cancel(true);
							handler.removeMessages(2);
							getwebcontent(titleurl, 1, 999);// 获取新的标签地址
							handler.sendEmptyMessageDelayed(2, 20000);// 如果加载时间超过20秒，就报警
							istimeout = false;//标志重做
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(view.getId() == R.id.dialogcancel){
					finish();
				}
			}
		});
		dialog.setTitleText("提示");
		dialog.setContentText("数据加载失败，是否重试！");// 设置提示内容
		dialog.setButtonText("确定","退出");
		dialog.setCancelable(false);
		dialog.show();
	}

	// 卸载广播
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
		// Drops all pending handler messages so none runs against views after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		
		// Returns false without calling super, so the Activity's default onKeyDown handling is
		// skipped for every key.
		return false;
	}

	// 添加总标签按钮
	class MyAdapter1 extends BaseAdapter {
		private ArrayList<Button> butlist;

		MyAdapter1(Context context,ArrayList<Button> butlist) {
			this.butlist = butlist;
		}

		@Override
		public int getCount() {
			// The count follows arraydata, not the button list held by this adapter.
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
		public View getView(int position, View view, ViewGroup parent) {
			// Returns the prebuilt Button for each position and ignores the recycled view, so each
			// category keeps its own view instance.
			return butlist.get(position);
		}
		class ViewHolder {
			Button adapterbut;
		}
	}
	
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {// 响应网络变化
				//网络变化时在对话框中询问是否重试加载数据
				try{
					// Queues message 4 on every connectivity change; it shows the retry dialog
					// only while the UI is still unbuilt.
					handler.sendEmptyMessageDelayed(4, 1500);
				}catch(Exception e){
					
				}
				try {
					ConnectivityManager connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					if (info != null) {
						// Refetches the category list only when a network is available and the
						// loaded list has at most one entry; a null arraydata skips the refetch.
						if (info.isAvailable() && arraydata!=null && arraydata.length()  <= 1) {
							getwebcontent(titleurl, 1, 999);
						}
					}
				} catch (Exception e) {
				}
			} else if (intent.getAction().equals("android.intent.action.pagechange")) {// 左右滑动更新标签
				try {
					// Only page 0 is acted on: tab 0 is turned red and selected, and every other
					// tab is greyed.
					int index = intent.getExtras().getInt("page");
					if(index == 0){
						for (int i = 0; i < textviews1.size(); i++) {
							if (i == 0) {
								if (i == 0) {// 滑动到首页
									textviews1.get(i).setTextColor(Color.parseColor("#ff0000"));
									viewPager.setCurrentItem(i);
								}
							} else {
								textviews1.get(i).setTextColor(Color.parseColor("#aaaaaa"));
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
							if (i == 0) {// 滑动到首页
								textviews1.get(i).setTextColor(
										Color.parseColor("#ff0000"));
								viewPager.setCurrentItem(i);
							}
						} else {
							textviews1.get(i).setTextColor(
									Color.parseColor("#aaaaaa"));
						}
					}
				} catch (Exception e) {
				}

			} else if (intent.getAction().equals(
					"android.intent.action.downloaddata")) {
				// 下载结果
				String actionStr = intent.getExtras().getString("action");
				// A successful load cancels the timeout and rebuilds through message 3, unless the
				// timeout has already fired.
				if(actionStr.equals("loadtrue")){
					//加载数据成功
					if(!istimeout){
						handler.removeMessages(2);
						handler.sendEmptyMessage(3);// 网络数据加载成功之后，重新绑定数据
					}
				}else if(actionStr.equals("loadfalse")){
					//加载数据失败
					if(arraydata == null &&  !istimeout){
						handler.removeMessages(2);
						if(dialog == null || !dialog.isShowing()){
							reloadDialog();
						}
					}
				}
			}
		}
	}
}
