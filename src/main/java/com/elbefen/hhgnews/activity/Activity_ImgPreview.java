/*
 * Shows a swipeable gallery of images whose URLs arrive in the launching intent as a JSON array
 * string. startPreview writes the share icon id, save folder and share title into static fields
 * and then starts the activity. Init parses the array and hands it to SamplePagerAdapter, which
 * fetches each page's bitmap through the activity's Volley queue as pages are built. A page-change
 * listener keeps the "n/total" title and imgurl in step with the visible page. The right button
 * opens the app's share dialog for the visible URL, the left one closes the screen, and a long
 * press offers to save the visible image as a JPEG under save_path.
 */
package com.elbefen.hhgnews.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.SystemBarTintManager;
import com.elbefen.mynciclib.photoview.HackyViewPager;
import com.elbefen.mynciclib.photoview.ImageDialogShow;
import com.elbefen.mynciclib.photoview.PhotoView;

import org.json.JSONArray;
import org.json.JSONException;

public class Activity_ImgPreview extends Activity {

    private ViewPager mViewPager;
    private Context context = null;
    /**
     * Parsed image URLs; page i of the ViewPager shows the URL at index i.
     */
    private JSONArray imgurlArray = null;


    RequestQueue mQueue;
    /**
     * Written only by onPageSelected, so it keeps the last selected page's URL.
     */
    String imgurl = "";
    Bitmap share_bitmap = null;
    private View leftView;
    private View rightView;
    private TextView title_tv;
    /**
     * Expects imgurl to hold a JSON array of URLs, not a single URL, because Init parses it with
     * JSONArray; position is the zero-based page to open first. The statics are set here, before
     * the activity starts, because the share and save handlers read them and nothing else sets
     * them.
     */
    public static void startPreview(Activity context,
                                    int position, String imgurl,int drawableId) {

        Intent intent = new Intent(context, Activity_ImgPreview.class);
        intent.putExtra("position", position);
        intent.putExtra("imgurl", imgurl);
        Activity_ImgPreview.drawableId=drawableId;
        ImageDialogShow.createFileDir(context);
        // Ends with a slash so a file name can be appended directly when saving.
        Activity_ImgPreview.save_path = ApplicationApp.savePath + "/" + "Img" + "/";

        //获取软件的应用名,就是在清单文件中定义的应用名称
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getApplication().getPackageName(), 0);
            String appName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
            // If the package lookup throws, titletextStr keeps whatever value it held before.
            titletextStr = appName + "图片分享";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        context.startActivity(intent);
    }

    BaseDialog dialog;

    SamplePagerAdapter adapter = null;


    static String titletextStr = "";
    static String sharetext = "查看图片";
    private static int drawableId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hhgimgpreview);
        SystemBarTintManager.setSystemTitleColor(this, Color.parseColor("#000000"), false);
        Init();
    }
    int position = 0;

    public void Init() {

        leftView = findViewById(R.id.leftView);
        rightView = findViewById(R.id.rightView);
        title_tv = (TextView) findViewById(R.id.title_tv);
        context = this;
        // One queue per activity instance; it is stopped in onDestroy.
        mQueue = Volley.newRequestQueue(context);
        this.mViewPager = (HackyViewPager) findViewById(R.id.previewviewpager);
        try {
            // Missing extras or a string that is not a JSON array end the screen here; the return
            // stops Init before the adapter is built on a null array.
            imgurlArray = new JSONArray(getIntent().getExtras().getString("imgurl"));
        } catch (Exception e) {
            showtoast("未获取到图片");
            finish();
            return;
        }
        try {
            position = getIntent().getExtras().getInt("position");
        } catch (Exception e) {
            position = 0;
        }
        adapter = new SamplePagerAdapter(imgurlArray);
        mViewPager.setAdapter(adapter);
        try {
            // Shows a one-based index: start position 2 in a 5-image array gives "3/5".
            title_tv.setText(position + 1 + "/" + imgurlArray.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                try {
                    // If i is out of range getString throws and imgurl keeps its earlier value,
                    // but the title is still updated.
                    imgurl = imgurlArray.getString(i);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                title_tv.setText(i + 1 + "/" + imgurlArray.length());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Cleared first so a bitmap from an earlier share is not passed on again.
                    share_bitmap=null;
                    ImageRequest imageRequest = new ImageRequest(imgurlArray.getString(position),
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(final Bitmap response) {
                                    try {
                                        share_bitmap=response;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 0, 0, Bitmap.Config.RGB_565,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            });

                    // Takes the URL from the ViewPager's current item, so it matches the page on
                    // screen rather than the start position.
                    String imurl=imgurlArray.getString(mViewPager.getCurrentItem());
                    ApplicationApp.shareSDK.setShareContent(titletextStr, sharetext,
                            titletextStr, imurl,imurl,share_bitmap,drawableId);
                    ApplicationApp.shareSDK.adddialog_share(context, 5, titletextStr);

                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.e("Text","抛出了异常："+e1.getMessage());
                    Log.e("Text","图片ID："+drawableId);
                }

            }
        });
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Runs after the listener is added, so for a nonzero start position onPageSelected fires
        // and sets imgurl.
        mViewPager.setCurrentItem(position);

    }

    private static String save_path = "";

    /**
     * Builds one page per URL and remembers the page ViewPager marks as primary, which the save
     * dialog uses to find the visible image.
     */
    class SamplePagerAdapter extends PagerAdapter {
        private View mCurrentView;
        private JSONArray imgurlArray = null;

        public SamplePagerAdapter(JSONArray imgurlArray) {
            this.imgurlArray = imgurlArray;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position,
                                   Object object) {
            // The object here is whatever instantiateItem returned, which is the page view itself.
            mCurrentView = (View) object;
        }

        public View getPrimaryItem() {
            return mCurrentView;
        }

        @Override
        public int getCount() {
            // A null array yields zero pages instead of throwing.
            return imgurlArray == null ? 0 : imgurlArray.length();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent; the full-size layout params are supplied by addView
            // below.
            View view = LayoutInflater.from(context).inflate(R.layout.viewpager_item, null);
            final PhotoView photoView = (PhotoView) view.findViewById(R.id.iv_photo);
            try {
                // Width and height of 0 ask Volley not to scale the image down; RGB_565 stores 2
                // bytes per pixel instead of 4, so a 1000x1000 image takes about 2 MB rather than
                // 4 MB.
                ImageRequest imageRequest = new ImageRequest(imgurlArray.getString(position),
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(final Bitmap response) {
                                try {
                                    photoView.setImageBitmap(response);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 0, 0, Bitmap.Config.RGB_565,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                try {
                                    // A failed download leaves the loading drawable as a
                                    // placeholder.
                                    photoView.setImageResource(R.drawable.loading);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                mQueue.add(imageRequest);
            } catch (Exception e) {
                // A bad index or a failure while building the request falls back to the same
                // placeholder without a network call.
                photoView.setImageResource(R.drawable.loading);
            }
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            photoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    BaseDialog dialog = new BaseDialog(context, "base", 1, new BaseDialogListener() {
                        @Override
                        public void OnClick(Dialog dialog, View buttonView, String textstr) {
                            dialog.cancel();
                            int viewid = buttonView.getId();
                            try {
                                if (viewid == R.id.dialogsure) {
                                    // Reads the adapter's primary page, not the PhotoView that was
                                    // long-pressed, so the saved image is whichever page is
                                    // current when the user confirms.
                                    PhotoView photoView = (PhotoView) adapter.getPrimaryItem().findViewById(R.id.iv_photo);
                                    Bitmap savebit = BitmapDispose.drawableToBitmap(photoView.getDrawable());
                                    if (savebit != null) {
                                        // The millisecond timestamp gives each save its own file
                                        // name; quality 90 is passed to the JPEG encoder.
                                        String save = save_path + System.currentTimeMillis() + ".jpg";
                                        BitmapDispose.saveBitmap_JPEG(save, savebit, 90);
                                        Toast.makeText(context, "图片已保存至" + save, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(context, "图片获取失败!", Toast.LENGTH_SHORT).show();
                                    }
                                    if (savebit != null) {
                                        savebit.recycle();
                                    }
                                }
                            } catch (Exception e) {
                                Toast.makeText(context, "图片获取失败!", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.setTitleText("提示");
                    dialog.setContentText("确定要保存图片吗？");
                    dialog.setButtonText("确定", "取消");
                    dialog.show();
                    // Returns false, so the long click is reported as not consumed.
                    return false;
                }
            });


            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view as its key, so identity comparison is enough.
            return view == o;
        }

    }

    private void showtoast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers so no further requests are processed for this activity.
        mQueue.stop();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {

            // Passes results on to the Weibo share handler only when one exists; failures are
            // logged and swallowed.
            if (ApplicationApp.shareSDK.weiboShare != null) {
                ApplicationApp.shareSDK.weiboShare.onActivityResult(requestCode, resultCode, data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
