/*
 * Stand-in for the yongchun image selector library's ImageSelectorActivity (not served by any
 * registry). A plain list, built in code, of the picture files found in the shared Pictures and
 * DCIM folders and in this app's own external Pictures folder, newest first. Tapping one returns
 * RESULT_OK with the extra "outputList", an ArrayList<String> holding its path, to the caller's
 * onActivityResult under request code 66.
 */
package com.yongchun.library.view;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ImageSelectorActivity extends Activity {
	private static final int REQUEST_IMAGE = 66;
	private static final String EXTRA_MAX_SELECT_NUM = "MaxSelectNum";
	private static final String REQUEST_OUTPUT = "outputList";

	private final List<File> images = new ArrayList<File>();

	/** Opens the selector; the chosen path comes back under request code 66. */
	public static void start(Activity activity, int maxSelectNum) {
		Intent intent = new Intent(activity, ImageSelectorActivity.class);
		intent.putExtra(EXTRA_MAX_SELECT_NUM, maxSelectNum);
		activity.startActivityForResult(intent, REQUEST_IMAGE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("选择图片");
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 2);
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 2);
		collect(getExternalFilesDir(Environment.DIRECTORY_PICTURES), 2);
		Collections.sort(images, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		if (images.isEmpty()) {
			TextView empty = new TextView(this);
			empty.setText("没有找到图片");
			setContentView(empty);
			return;
		}
		List<String> names = new ArrayList<String>();
		for (File f : images)
			names.add(f.getName());
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ArrayList<String> chosen = new ArrayList<String>();
				chosen.add(images.get(position).getAbsolutePath());
				setResult(RESULT_OK, new Intent().putExtra(REQUEST_OUTPUT, chosen));
				finish();
			}
		});
		setContentView(list);
	}

	private void collect(File dir, int depth) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory() && depth > 0 && !name.startsWith("."))
				collect(f, depth - 1);
			else if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
					|| name.endsWith(".webp") || name.endsWith(".bmp") || name.endsWith(".gif")))
				images.add(f);
		}
	}
}
