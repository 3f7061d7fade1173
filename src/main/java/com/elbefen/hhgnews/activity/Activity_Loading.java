/*
 * Splash screen that shows a cached launch image, or a bundled default, and then opens
 * Activity_Main. A background thread asks the server for the current launch image path and
 * downloads it into the cache file when its URL differs from the one saved in preferences, so a
 * new image appears on the next launch. The start of Activity_Main is delayed 3 seconds and
 * scheduled only when both storage and phone-state permissions are already held. Otherwise
 * onRequestPermissionsResult schedules it 1 second after the second permission is granted, or
 * shows a dialog offering the app's settings screen and closes the splash.
 */
package com.elbefen.hhgnews.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.elbefen.hhgnews.ApplicationApp;
import com.elbefen.hhgnews.R;
import com.elbefen.mynciclib.helper.AndroidPermission;
import com.elbefen.mynciclib.helper.BitmapDispose;
import com.elbefen.mynciclib.helper.ImageLoader;
import com.elbefen.mynciclib.lib.BaseDialog;
import com.elbefen.mynciclib.lib.BaseDialogListener;
import com.elbefen.mynciclib.lib.SystemBarTintManager;

import java.io.File;

import org.json.JSONArray;

public class Activity_Loading extends Activity {

    private ImageView loadingimg = null;
    private Context context = null;
    private String loadimgpath = "";
    private String loadimgurl = "";
    private Bitmap bm = null;
    private Handler handler = null;
    /**
     * Read by onStop to detect a stop within the first second.
     */
    private long starttime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        ApplicationApp.lastpage = "LoadingActivity";
        SystemBarTintManager.setSystemTitleColorResource(this, R.color.text_hint_color, true);

        starttime = System.currentTimeMillis();
        handler = new Handler();

        // A stored 0 means the width was never recorded, so it is measured once from the default
        // display and saved.
        int dialogwidth = ApplicationApp.preferences.getInt("dialogWidth", 0);
        if (dialogwidth == 0) {
            WindowManager wm = this.getWindowManager();
            Display display = wm.getDefaultDisplay();
            SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
            dialogwidth = display.getWidth();
            editor.putInt("dialogWidth", dialogwidth);
            editor.commit();
        }

        loadimgurl = ApplicationApp.preferences.getString("loadimgurl", "");
        loadingimg = (ImageView) findViewById(R.id.loadingimg);
        try {
            // The same path is the download target in getimgRunnable, tying the cached file to the
            // "loadimgurl" preference.
            loadimgpath = ApplicationApp.savePath + "/img/imgcache/loading.jpg";
            File loadimg = new File(loadimgpath);
            if (loadimg.exists()) {
                bm = BitmapDispose.getBitmapfrom_File(loadimg);
                // An unreadable cache file is deleted and its URL preference cleared, so the
                // runnable's comparison no longer matches and the image is downloaded again.
                if (bm == null) {
                    loadimg.delete();
                    loadimgurl = "";
                    ApplicationApp.preferences.edit().remove("loadimgurl").commit();
                    bm = BitmapDispose.getBitmap_from_Resouce(R.drawable.loadingimg, context);
                }
            } else {
                bm = BitmapDispose.getBitmap_from_Resouce(R.drawable.loadingimg, context);
            }

            // Fills the area around the scaled image with the colour of its top-left pixel; a null
            // bitmap throws here and is caught below.
            loadingimg.setBackgroundColor(bm.getPixel(0, 0));
            loadingimg.setImageBitmap(bm);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // The fetch runs whether or not permissions are held.
        new Thread(getimgRunnable).start();
        // With &&, the phone-state check runs only when storage access is already held.
        if (AndroidPermission.getExternalStrongePermissions(this) && AndroidPermission.getReadPhoneStatePermissions(this)) {
            handler.postDelayed(startAct, 3000);
        }
    }

    /**
     * Finishes the splash after starting the main screen, so Back does not return to it.
     */
    Runnable startAct = new Runnable() {
        @Override
        public void run() {
            try {
                Intent intent = new Intent();
                intent.setClass(Activity_Loading.this, Activity_Main.class);
                Activity_Loading.this.startActivity(intent);
                Activity_Loading.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Runnable getimgRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                JSONArray indexlogo = new JSONArray();
                indexlogo.put("indexlogo");

                String getUrl = ApplicationApp.elbefenSocket.socketGetData(indexlogo.toString(), 30000);
                if (getUrl.length() > 0) {
                    String gUrl = "http://" + ApplicationApp.ipAdd + getUrl;
                    // Downloads only when the server URL differs from the saved one; the
                    // preference is updated only when loadImage reports success, so a failed
                    // download is tried again on the next launch.
                    if (getUrl != null && getUrl != "" && !loadimgurl.equals(gUrl)) {
                        if (ImageLoader.loadImage(gUrl,loadimgpath)){
                            SharedPreferences.Editor editor = ApplicationApp.preferences.edit();
                            editor.putString("loadimgurl", gUrl);
                            editor.commit();
                        }
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onStop() {
        // A stop within 1000 ms of onCreate cancels the pending start and closes the splash; a
        // later stop leaves the scheduled start in place.
        if (System.currentTimeMillis() - starttime < 1000) {
            handler.removeCallbacks(startAct);
            finish();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending start so a destroyed splash does not open the main screen.
        handler.removeCallbacks(startAct);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays arrive when the request was interrupted, so there is nothing to act on.
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }
        // Each case checks only the first permission and result of its request code.
        switch (requestCode) {
            case 50:
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Schedules the start only if the other permission is also held.
                    if (AndroidPermission.getReadPhoneStatePermissions(this)) {
                        handler.postDelayed(startAct, 1000);
                    }
                } else {
                    BaseDialog dialog = new BaseDialog(context, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
                        @Override
                        public void OnClick(Dialog dialog, View buttonView, String textstr) {
                            int viewid = buttonView.getId();
                            if (viewid == R.id.dialogsure) {
                                Intent intent = new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS").setData(
                                        Uri.fromParts("package", context.getPackageName(), null));
                                startActivity(intent);
                            } else if (viewid == R.id.dialogcancel) {
                            }
                            // Both buttons close the splash; the confirm button first opens this
                            // app's details page in system settings.
                            finish();
                            dialog.dismiss();
                        }
                    });
                    dialog.setButtonText("去设置", "取消");
                    dialog.setContentText("未获取到存储权限，图片无法正常显示，请设置！");
                    dialog.dialogtitle.setVisibility(View.GONE);
                    // The dialog cannot be dismissed without choosing a button.
                    dialog.setCancelable(false);
                    dialog.show();
                }

                break;
            case 130:
                // Same flow as case 50, with the phone-state and storage checks swapped.
                if (permissions[0].equals(Manifest.permission.READ_PHONE_STATE)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (AndroidPermission.getExternalStrongePermissions(this)) {
                        handler.postDelayed(startAct, 1000);
                    }
                } else {
                    BaseDialog dialog = new BaseDialog(context, "base", ApplicationApp.DIALOG_STYLE, new BaseDialogListener() {
                        @Override
                        public void OnClick(Dialog dialog, View buttonView, String textstr) {
                            int viewid = buttonView.getId();
                            if (viewid == R.id.dialogsure) {
                                Intent intent = new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS").setData(
                                        Uri.fromParts("package", context.getPackageName(), null));
                                startActivity(intent);
                            } else if (viewid == R.id.dialogcancel) {
                            }
                            finish();
                            dialog.dismiss();
                        }
                    });
                    dialog.setButtonText("去设置", "取消");
                    dialog.setContentText("未获取到联系人权限，请设置！");
                    dialog.dialogtitle.setVisibility(View.GONE);
                    dialog.setCancelable(false);
                    dialog.show();
                }
                break;
            default:
                break;
        }
    }


}
