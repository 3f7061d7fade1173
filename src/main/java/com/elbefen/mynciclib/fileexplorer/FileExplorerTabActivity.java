/*
 * Lets the user pick a file from external storage and returns its path as the "data" extra with
 * RESULT_OK. showDir rebuilds two parallel lists, files and the adapter's labels, and their
 * indexes must stay aligned because the click handler reads files.get(position). A folder click or
 * a back press calls showDir again, while a file click ends the activity. With the "ischoosePic"
 * extra only image-extension files are listed, and folders always remain.
 */
package com.elbefen.mynciclib.fileexplorer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.mynciclib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 文件选择: 列出文件夹和文件，点文件夹进入，点文件返回其路径(extra "data")
 * 
 * extra "ischoosePic" 为true时只列出图片文件
 */
public class FileExplorerTabActivity extends Activity {
	private static final String[] PIC_EXT = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };
	private File root;
	private File currentDir;
	private boolean ischoosePic = false;
	/**
	 * Holds the same order as the adapter rows, including the ".." parent row when it is present.
	 */
	private List<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private TextView pathText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_file_explorer);
		ischoosePic = getIntent().getBooleanExtra("ischoosePic", false);
		pathText = (TextView) findViewById(R.id.lib_file_path);
		ListView listView = (ListView) findViewById(R.id.lib_file_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = files.get(position);
				if (file.isDirectory()) {
					showDir(file);
				} else {
					Intent intent = new Intent();
					intent.putExtra("data", file.getPath());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		// root also marks where browsing stops: it gets no ".." row, and a back press there exits.
		root = Environment.getExternalStorageDirectory();
		showDir(root);
	}

	/**
	 * 列出文件夹内容: 上一级、文件夹、文件，各按名称排序
	 */
	private void showDir(File dir) {
		currentDir = dir;
		pathText.setText(dir.getPath());
		files.clear();
		adapter.clear();
		// The parent row is added before the listing, so it always occupies position 0.
		if (!dir.equals(root) && dir.getParentFile() != null) {
			files.add(dir.getParentFile());
			adapter.add("..");
		}
		// listFiles returns null for an unreadable folder, and the empty array then shows just the
		// parent row.
		File[] list = dir.listFiles();
		if (list == null) {
			list = new File[0];
		}
		// Folders sort before files, then by name ignoring case, e.g. folder "b" comes before file
		// "A.txt", and "a.jpg" before "B.jpg".
		Arrays.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (File f : list) {
			// The image filter applies only to files, so folders stay navigable when choosing
			// pictures.
			if (f.isHidden() || (f.isFile() && ischoosePic && !isPic(f.getName()))) {
				continue;
			}
			files.add(f);
			adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
		}
		adapter.notifyDataSetChanged();
	}

	private boolean isPic(String name) {
		for (String ext : PIC_EXT) {
			// Lowercasing first matches extensions in any case, e.g. "IMG.JPG".
			if (name.toLowerCase().endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// 返回上一级，已在根目录时退出
		if (currentDir != null && !currentDir.equals(root) && currentDir.getParentFile() != null) {
			showDir(currentDir.getParentFile());
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
}
