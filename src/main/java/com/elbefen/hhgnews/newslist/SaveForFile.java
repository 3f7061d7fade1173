/*
 * Writes, reads and deletes small text files in the app's private storage, encoding text as GB2312
 * both ways so openfile returns what savefile wrote. Each method swallows exceptions and reports
 * failure as false or null.
 */
package com.elbefen.hhgnews.newslist;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

public class SaveForFile {
    public boolean savefile(Context context ,String savecontent ,String dataname)//保存文件
    {
        boolean saf=false;
        String desStr =savecontent;
        try
        {
            // MODE_PRIVATE replaces any existing file of the same name.
            FileOutputStream fout = context.openFileOutput(dataname, Context.MODE_PRIVATE);
            // Characters GB2312 cannot encode are replaced rather than causing a failure.
            byte [] bytes = desStr.getBytes("GB2312");// openfile reads GB2312
            fout.write(bytes);
            fout.close();
            saf=true;
        }
        catch(Exception e) { saf=false; }
        return saf;
    }

    public String openfile(Context context,String dataname)//读取文件
    {
        String aa=null;
        try
        {
            FileInputStream fin=context.openFileInput(dataname);
            // The buffer is sized by available() and filled by one read call; an empty file gives
            // an empty string.
            int length=fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            fin.close();
            aa = EncodingUtils.getString(buffer, "GB2312");
        }
        catch(Exception e) { aa =null;	}
        return aa;
    }

    public boolean delectfile(Context context ,String dataname)//删除文件
    {
        boolean dsaf=false;
        try{
            // Returns false when the file does not exist.
            dsaf=context.deleteFile(dataname);
        }catch(Exception e)
        {
            dsaf=false;
        }
        return dsaf;
    }

}
