/*
 * Runs the settings screen, which shows the signed-in user's name and avatar and offers update
 * checks, an about dialog, data clearing, logout and avatar replacement. Network calls, the
 * profile fetch, the avatar upload and the data wipe each run on a background thread. Their
 * results come back as message codes to one Handler, which updates views and toasts on the main
 * thread. ApplicationApp's static fields (selfId, securitycode, ipAdd, savePath, the socket and
 * the database) are the shared state. A selfId of -1 means no user is signed in. showData reruns
 * on create and on every resume, so the screen follows login and logout done elsewhere.
 */
package com.elbefen.hhgnews.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.hhgnews.helper.DataDisposeLayer;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.DataDispose;
import com.elbefen.mynciclib.helper.FileDispose;
import com.elbefen.mynciclib.helper.HttpUpdateManager;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.helper.UpdateInterface;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogChooseListener;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.SystemBarTintManager;
import com.elbefen.mynciclib.photoview.ImageDialogShow;
import com.elbefen.mynciclib.view.WiperSwitchButton;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.yongchun.library.view.ImageCropActivity;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for every clickable row, so onClick sorts events by view
 * id.
 */
public class Activity_Setting extends Activity_Base implements View.OnClickListener {
    private WiperSwitchButton setting_newspush_switch;
    private ImageView selfimg;
    private TextView selfname;
    private View check_update;
    private View about;
    private View clear_data;
    private View logout;
    private IWXAPI wxApi;
    /**
     * Message codes for the Handler below; each background task sends one of these when it
     * finishes.
     */
    public final int UPLOAD_DATA1 = 1;
    public final int UPLOAD_DATA3 = 3;
    public final int UPLOAD_DATA4 = 4;
    public final int UPLOAD_DATA5 = 5;
    public final int UPLOAD_TOAST_UPDATE = 6;
    /**
     * Compared against resultCode in onActivityResult, not used as a message code, though its
     * value equals UPLOAD_DATA4.
     */
    public final int NONE = 4;
    public final int PHOTOCUT = 69;
    public final String IMAGE_UNSPECIFIED = "image/*";
    private Context context = null;
    /**
     * The order matters: index 0 views the avatar and index 1 picks a new one, matching the itemid
     * branches in onClick.
     */
    String[] mItems = new String[]{
      "查看头像","更换头像"
    };
    /**
     * Full URL of the current avatar, built in showData; it is used for viewing and for finding
     * the cached file to delete after an upload.
     */
    String faceimgurl = "";
    private BaseDialog progressDialog = null;
    private Thread getThread = null;
    String imgPath = "";
    String cutPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_setting);
        SystemBarTintManager.setSystemTitleColorResource(this,R.color.text_hint_color,true);
        getViewId();
        addListener();
        Init();
    }

    private void Init() {
        context = this;
        titletext.setText("设置");
        showData();
    }

    /**
     * Rebuilds the header from the local MsgUserInf row for selfId, then starts a server fetch
     * that may replace the avatar again through UPLOAD_DATA4. When no one is signed in it hides
     * logout and shows the app logo.
     */
    private void showData(){
        try {
            if( ApplicationApp.selfId != -1 ) {
                Cursor c = ApplicationApp.mamsDB.querySQL("select * from MsgUserInf where id=" + ApplicationApp.selfId);
                // If the id has no row, nothing is shown and no fetch starts, but the cursor is
                // still closed.
                if (c.moveToFirst()) {
                    selfname.setText(c.getString(c.getColumnIndex("loginname")));
                    String faceurl = c.getString(c.getColumnIndex("faceurl"));
                    selfimg.setTag(faceurl);
                    // The logo is drawn first so the view is never empty while the loader fetches
                    // the real image.
                    selfimg.setImageBitmap(BitmapDispose.getBitmap_from_Resouce(R.drawable.app_log,context));
                    // The stored value can be the literal text "null", so it is treated the same
                    // as a missing URL.
                    if(faceurl!=null &&  faceurl.length() > 0 && !faceurl.equals("null")) {
                        faceimgurl = "http://" + ApplicationApp.ipAdd + faceurl;
                        ImageLoader.setRoundImageView(faceimgurl, selfimg, ApplicationApp.savePath);
                    }
                    logout.setVisibility(View.VISIBLE);
                    // The true argument makes the runnable send the get_user_info request; with
                    // false it would do nothing.
                    getThread = new Thread(new GetDataRunnable(true));
                    getThread.start();
                }
                c.close();
            }
            else{
                logout.setVisibility(View.GONE);
                selfimg.setImageBitmap(BitmapDispose.getBitmap_from_Resouce(R.drawable.app_log,context));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void getViewId() {
        setting_newspush_switch = (WiperSwitchButton) findViewById(R.id.setting_newspush_switch);
        selfimg = (ImageView)findViewById(R.id.selfimg);
        selfname = (TextView)findViewById(R.id.selfname);
        check_update = findViewById(R.id.check_update);
        about = findViewById(R.id.about);
        clear_data = findViewById(R.id.clear_data);
        logout = findViewById(R.id.logout);
    }

    private void addListener() {

        selfimg.setOnClickListener(this);
        check_update.setOnClickListener(this);
        about.setOnClickListener(this);
        clear_data.setOnClickListener(this);
        logout.setOnClickListener(this);
        selfname.setOnClickListener(this);
    }

    public void selfimgClick(){
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==10086){
            if(update != null){
                update.onActivityResult(requestCode,resultCode,data);
            }
        }
        else if(resultCode != NONE && resultCode != RESULT_CANCELED){
            try {
                // The cache name is the MD5 of the avatar URL plus "1", the same scheme
                // sendFaceImg uses to delete the old cached file.
                String fileName = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getStringMD5("http://" + ApplicationApp.ipAdd + ApplicationApp.selfFace) + "1";
                cutPath = ApplicationApp.savePath + "/img/imgcache/selfimg.jpg";
                if (resultCode == RESULT_OK && requestCode == 66) {
                    String path = (String) ((ArrayList) data.getSerializableExtra("outputList")).get(0);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the bounds are decoded, so the size can be checked without loading the
                    // whole bitmap into memory.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    // Both sides must be at least 200 pixels: a 300x150 image fails on its height
                    // and gets the toast.
                    if (options.outWidth >= 200 && options.outHeight >= 200) {
                        ImageCropActivity.startCrop(this, path);
                    } else {
                        Toast.makeText(context, "请选择较大图片!", Toast.LENGTH_SHORT).show();
                    }
                }
                if (requestCode == PHOTOCUT) {
                    // The cropper returns the output file path under "outputPath"; a missing extra
                    // throws and ends in the generic error toast.
                    File picture = new File(data.getExtras().getString("outputPath"));
                    Bitmap photo = BitmapDispose.decodeUriAsBitmap(Uri.fromFile(picture), context);
                    File f = new File(fileName);
                    // The old file is removed first so the new PNG fully replaces it in the cache.
                    if (f.exists()) {
                        f.delete();
                    }
                    BitmapDispose.saveBitmap_PNG(fileName, photo, 95);
                    sendFaceImg(fileName);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "数据处理异常!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads the cropped image as URL-encoded Base64 over the app socket with a 30 second
     * timeout. Only a reply beginning with "+" counts as success. Any other reply, or an
     * exception, is dropped without telling the user.
     */
    public void sendFaceImg(final String filename){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray jdata = new JSONArray();
                    jdata.put("upload_user_face");
                    jdata.put(""+ApplicationApp.selfId);
                    jdata.put(ApplicationApp.securitycode);
                    jdata.put(URLEncoder.encode(FileDispose.readFileToBase64String(filename),"UTF-8"));
                    if(ApplicationApp.elbefenSocket.socketGetData(jdata.toString(),30000).startsWith("+")){
                        // The server path is fixed for each user, so the new face always has the
                        // same URL as the old one. That is why the cached file and the memory
                        // cache are cleared below; otherwise the old image would keep showing.
                        String faceurl = "/style/face/upload/user_"+ApplicationApp.selfId+".jpg";
                        ApplicationApp.mamsDB.execSQL("update MsgUserInf set faceurl='"+faceurl+"' where id="+ApplicationApp.selfId);
                        ApplicationApp.selfFace = faceurl;
                        String faceSavePath = ApplicationApp.savePath + "/img/imgcache/" + DataDispose.getStringMD5(faceimgurl)+"1";
                        File faceFile = new File(faceSavePath);
                        if(faceFile.exists()){
                            faceFile.delete();
                        }
                        ApplicationApp.memoryCache.clear();
                        // The view is refreshed on the main thread because it cannot be touched
                        // from this worker.
                        handler.sendEmptyMessage(UPLOAD_DATA1);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        Log.e("tag", "selfsetting onDestory()");
        // Closes any dialog the update manager still shows, so it does not outlive the activity
        // window.
        if(update != null){
            update.stopDialog();
        }
        super.onDestroy();

    }

    public void aboutMe(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            View aboutView = LayoutInflater.from(context).inflate(R.layout.aboutlayout, null);
            TextView content1 = (TextView) aboutView.findViewById(R.id.dialogcontent);
            TextView content2 = (TextView) aboutView.findViewById(R.id.dialogcontent2);
            TextView content3 = (TextView) aboutView.findViewById(R.id.dialogcontent3);
            TextView content4 = (TextView) aboutView.findViewById(R.id.dialogcontent4);
            content1.setText("400-0000-000");
            content2.setText("www.company.example");
            content3.setText("SAMPLE GROUP " + pi.versionName);
            content4.setText("示例科技有限公司");
            BaseDialog ask = new BaseDialog(context,"self_define", 1,null);
            ask.setTitleText("关于我们");
            ask.setSelfDefineView(aboutView);
            ask.show();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    HttpUpdateManager update ;

    @Override
    public void onClick(View v) {
        // Debounces with the app-wide click time, so a tap within 600 ms of the last accepted tap
        // on any screen is ignored. For example, taps at 1000 ms and 1400 ms differ by 400 and the
        // second is dropped. Dropped taps do not reset the timer.
        if (Math.abs(System.currentTimeMillis() - ApplicationApp.clickTime) > 600L) {
            ApplicationApp.clickTime = System.currentTimeMillis();
            int viewid = v.getId();
            if (viewid == R.id.check_update) {
                // The manager is kept in a field so onActivityResult can pass request 10086 to it
                // and onDestroy can stop its dialog.
                update = new HttpUpdateManager(this, false, ApplicationApp.DIALOG_STYLE,14,true,new UpdateInterface() {
                    @Override
                    public void getUpdateContent(String data) {
                        Log.e("tag", "data=" + data);
                        try {
                            // A reply whose "ret" is "false" means there is no newer version, and
                            // the toast for that is posted through the Handler.
                            if (!data.isEmpty()) {
                                JSONObject json = new JSONObject(data);
                                if (json.getString("ret").equals("false")) {
                                    handler.sendEmptyMessage(UPLOAD_TOAST_UPDATE);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (viewid == R.id.about) {
                aboutMe(context);
            } else if (viewid == R.id.clear_data) {
                try {
                    askdialog = new BaseDialog(context,"base",ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
                        @Override
                        public void OnClick(Dialog dialog, View window_view, String editTextStr) {
                            askdialog.cancel();
                            if (window_view.getId() == R.id.dialogsure) {
                                try {
                                    // The wipe thread starts before the progress dialog is built;
                                    // UPLOAD_DATA3 from the thread dismisses that dialog.
                                    new Thread(clearRunnable).start();
                                    progressDialog = new BaseDialog(context,"progress",ApplicationApp.DIALOG_STYLE, null);
                                    // Not cancellable, so the user cannot leave the spinner before
                                    // the wipe reports back.
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (window_view.getId() == R.id.dialogcancel) {

                            }
                        }
                    });
                    askdialog.setContentText("确定要清除所有数据吗？");
                    askdialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (viewid == R.id.selfimg) {
                // A guest tapping the avatar is sent to the login screen instead of the avatar
                // menu.
                if (ApplicationApp.selfId == -1) {
                    Intent intent = new Intent(this, Activity_Login.class);
                    startActivity(intent);
                } else {
                    BaseDialog dialog = new BaseDialog(context,"list_choose",1, null);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setTitleText("选择头像");
                    dialog.setChooseItem(mItems, Gravity.CENTER_VERTICAL, new BaseDialogChooseListener() {
                        @Override
                        public void OnItemClick(Dialog dialog, View window_view, int itemid) {
                            dialog.dismiss();
                            if(itemid == 0){
                                ImageDialogShow.startShow(Activity_Setting.this,faceimgurl,R.drawable.default_head_boy);
                            }
                            else if(itemid == 1){
                                // Starts the image picker; its result comes back through
                                // onActivityResult.
                                ImageSelectorActivity.start(Activity_Setting.this, 1);
                            }
                        }
                    });
                    dialog.show();
                }
            } else if (viewid == R.id.logout) {
                // After the local logout, showData redraws the header in its signed-out state. The
                // push socket is closed, and the broadcast tells listeners to reset their unread
                // state.
                DataDisposeLayer.logout(context);
                showData();
                ApplicationApp.pushSocket.closePushSocket("logout logout");
                Intent bintent = new Intent("com.elbefen.hhgnews.setunread");
                sendBroadcast(bintent);
            }
            else if(viewid == R.id.but_back){
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        // Refreshes each time the screen returns, for example after logging in from the avatar
        // tap.
        showData();
        super.onResume();
    }

    /**
     * Created on the main thread, so every message handled here runs there and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_DATA1:
                    Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
                    ImageLoader.setRoundImageView("http://"+ApplicationApp.ipAdd+ApplicationApp.selfFace,selfimg,ApplicationApp.savePath);
                    break;
                case UPLOAD_DATA3:
                    Toast.makeText(context, "清理完成", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    break;
                case UPLOAD_DATA4:
                    try {
                        // dataJSON is null after a failed fetch, and in that case the avatar from
                        // showData stays as it is.
                        if(dataJSON != null){
                            String path = "";
                            path = dataJSON.getString("faceurl");
                            path = "http://"+ApplicationApp.ipAdd+path;
                            ImageLoader.setRoundImageView(path,selfimg,ApplicationApp.savePath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case UPLOAD_DATA5:
                    break;
                case UPLOAD_TOAST_UPDATE:
                    Toast.makeText(context, "当前版本已是最新", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Written by the fetch thread and read by the Handler after UPLOAD_DATA4 arrives.
     */
    private JSONObject dataJSON = null;
    /**
     * Fetches the signed-in user's profile over the socket and passes it to the Handler.
     */
    public class GetDataRunnable implements Runnable{
        boolean isgetInf = true;

        public GetDataRunnable(boolean getInf) {
            isgetInf = getInf;
        }

        @Override
        public void run() {
            try{
                if(isgetInf){
                    JSONArray jdata = new JSONArray();
                    jdata.put("get_user_info");
                    jdata.put(""+ApplicationApp.selfId);
                    jdata.put(ApplicationApp.securitycode);
                    // The user id is sent twice: once after the command and again after the
                    // security code.
                    jdata.put(""+ApplicationApp.selfId);
                    String result = ApplicationApp.elbefenSocket.socketGetData(jdata.toString(),30000);
                    if(result.startsWith("+")){
                        // The leading "+" marks success and is removed before the rest is parsed
                        // as JSON.
                        dataJSON = new JSONObject(result.substring(1));
                        handler.sendEmptyMessage(UPLOAD_DATA4);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                dataJSON = null;
                // On failure the message is still sent with dataJSON cleared, so the Handler skips
                // the avatar update.
                handler.sendEmptyMessage(UPLOAD_DATA4);
            }
        }
    }
    //清除数据
    Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            try{
                ApplicationApp.mamsDB.execSQL("delete from hhgNews");
                File deleteImg = new File(ApplicationApp.savePath);
                if(deleteImg.exists())
                    FileDispose.deleteFile(deleteImg);
                // The directory is recreated because later code writes caches and images under
                // savePath.
                deleteImg.mkdirs();
                // The sync manager instance must exist before sync is called on it below.
                CookieSyncManager.createInstance(context);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().sync();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Sent outside the try so the progress dialog is dismissed even when part of the wipe
            // fails.
            handler.sendEmptyMessage(UPLOAD_DATA3);
        }
    };
    BaseDialog askdialog = null;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean tag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            tag = true;
        }
        return tag;
    }
}
