/*
 * Shows a swipeable, zoomable gallery of images whose URLs arrive as a JSON array string in the
 * "imgurl" intent extra, and lets the user save the image on the current page as a JPEG. onCreate
 * parses the array, installs SamplePagerAdapter, and updates a "current/total" title on page
 * changes only when there is more than one image. The adapter inflates one page per URL, tags it
 * with its position and fetches the bitmap through the app-wide Volley queue. Saving finds the
 * visible page by that position tag, so the tag set in instantiateItem and the lookup in the save
 * handler must stay in step.
 */
package com.elbefen.hhgnews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.photoview.HackyViewPager;
import com.elbefen.mynciclib.photoview.PhotoView;

import org.json.JSONArray;

public class ImgPreviewActivity extends Activity{
	
	/**
	 * The found view is cast to HackyViewPager, so the layout must supply that subclass under this
	 * id.
	 */
	private ViewPager mViewPager;
    private LinearLayout butback,but_save;
	private Context context=null;
	private JSONArray imgurlArray=null;
    private TextView text_title;
	/**
	 * Kept as a field so the listener built inside the dialog can cancel that same instance; a new
	 * dialog is built on every save click.
	 */
	BaseDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context=this;
		setContentView(R.layout.activity_imgpreview);
		mViewPager=(HackyViewPager) findViewById(R.id.previewviewpager);
		butback=(LinearLayout)findViewById(R.id.but_back);
		but_save=(LinearLayout)findViewById(R.id.but_save);
		text_title=(TextView)findViewById(R.id.text_title);
		try {
			// A missing extras bundle, missing key or malformed JSON all land in the catch; the
			// return keeps the rest of onCreate from running with a null array.
			imgurlArray = new JSONArray(getIntent().getExtras().getString("imgurl"));
		} catch (Exception e1) {
			Toast.makeText(context, "未获取到图片", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if(imgurlArray.length()>1){
		   // With a single image the layout's default title is kept; with 3 URLs this starts as
		   // "1/3".
		   text_title.setText("图片加载  1/"+imgurlArray.length());
		}
		mViewPager.setAdapter(new SamplePagerAdapter(imgurlArray));
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if(imgurlArray.length()>1){
				   // position is zero-based, so page index 2 of 5 shows as 3/5.
				   text_title.setText("图片加载  "+(position+1)+"/"+imgurlArray.length());
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
        butback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        but_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                dialog = new BaseDialog(context, 0, 1, new BaseDialogListener() {
					@Override
					public void OnClick(View v, String editTextStr) {
						// The dialog is closed before checking which button was pressed, so it
						// closes for both confirm and cancel.
						dialog.cancel();
						if (v.getId() == R.id.dialogsure) {
						   try {
							// The Integer tag set in instantiateItem is matched by equals against
							// the boxed current index; if that page is not attached the lookup
							// yields null and the exception goes to the failure toast.
							PhotoView iv_photo = (PhotoView) mViewPager.findViewWithTag(mViewPager.getCurrentItem()).findViewById(R.id.iv_photo);
							 String savepath=Environment.getExternalStorageDirectory().getPath();
							 if(savepath!=null&&savepath.length()!=0){
							 // The file goes to the root of external storage, named after the
							 // current time in milliseconds, so separate saves get separate names.
							 savepath=savepath+"/"+System.currentTimeMillis()+".jpg";
							 Bitmap savebit=BitmapDispose.drawableToBitmap(iv_photo.getDrawable());
							 // A null bitmap is reported to the user instead of writing a file.
							 if(savebit!=null){
							 // 90 is the JPEG quality on a 0–100 scale.
							 BitmapDispose.saveBitmap_JPEG(savepath, savebit, 90);
							 Toast.makeText(context, "图片已保存至"+savepath, Toast.LENGTH_LONG).show();
							 }else{
								 Toast.makeText(context, "图片获取失败!", Toast.LENGTH_SHORT).show(); 
							 }
							 }else{
								 Toast.makeText(context, "请插入存储卡!", Toast.LENGTH_SHORT).show();
							 }
							 
						   } catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(context, "图片保存失败!", Toast.LENGTH_SHORT).show();
						}
						} else if (v.getId() == R.id.dialogcancel) {
							
						}
					}
				});
	             dialog.setTitleText("提示");
	             dialog.setContentText("确定要保存图片吗？");
	             dialog.setButtonText("确定", "取消");
	             dialog.show();
			}
		});
	}
	
	/**
	 * Keeps its own reference to the URL array; getCount treats a null array as zero pages.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private JSONArray imgurlArray=null;
		public SamplePagerAdapter(JSONArray imgurlArray){
			this.imgurlArray=imgurlArray;
		}

		@Override
		public int getCount() {
			return imgurlArray==null?0:imgurlArray.length();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent; the full size is given when it is added to the container
			// below.
			View loadview = LayoutInflater.from(context).inflate(R.layout.viewpager_item, null);
			// The position tag is what the save handler uses to find this page again.
			loadview.setTag(position);
			final PhotoView photoView = (PhotoView)loadview.findViewById(R.id.iv_photo);
			try {
				// getString throws for an index outside the array, which falls to the catch and
				// shows the loading placeholder.
				String imgurl=imgurlArray.getString(position);
				  // Max width and height of 0 ask Volley for no downscaling; RGB_565 stores 2
				  // bytes per pixel, half the memory of ARGB_8888.
				  ImageRequest imageRequest = new ImageRequest(
			                imgurl,
			                new Response.Listener<Bitmap>() {
			                    @Override
			                    public void onResponse(Bitmap response) {
			                    	try{
			                        // The callback holds the PhotoView of the page it was created
			                        // for, so a late response still updates that page's view.
			                        photoView.setImageBitmap(response);
			                    	}catch (Exception e) {
			                    		e.printStackTrace();
			                    	}
			                    }
			                }, 0, 0, Bitmap.Config.RGB_565, 
			                new Response.ErrorListener() {
			                    @Override
			                    public void onErrorResponse(VolleyError error) {
			                        try{
			                        	// A failed download keeps showing the loading drawable, so
			                        	// it looks the same as an image still loading.
			                        	photoView.setImageResource(R.drawable.loading);
			                    	}catch (Exception e) {
			                    		e.printStackTrace();
			                    	}
			                    }
			                });
			    ApplicationApp.mQueue.add(imageRequest);
			} catch (Exception e) {
				photoView.setImageResource(R.drawable.loading);
			}
			container.addView(loadview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return loadview;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Undoes the addView from instantiateItem; the page view itself is the key object,
			// which is why isViewFromObject compares by identity.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
