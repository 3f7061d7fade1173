/*
 * File helpers: copying one file, recursively deleting a file or folder, and thin wrappers over
 * DataDispose for MD5 and Base64 reading.
 */
package com.elbefen.mynciclib.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 文件处理方法
 */
public class FileDispose {

	/**
	 * 复制文件
	 * 
	 * @param fromFile
	 * @param toFile
	 * @param rewrite
	 *            目标已存在时是否覆盖
	 */
	public static void copyfile(File fromFile, File toFile, boolean rewrite) {
		// Returns quietly when the source is missing, is not a regular file, or cannot be read.
		if (!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead()) {
			return;
		}
		if (toFile.getParentFile() != null && !toFile.getParentFile().exists()) {
			toFile.getParentFile().mkdirs();
		}
		if (toFile.exists() && rewrite) {
			toFile.delete();
		}
		// An existing target is kept when rewrite is false, or when deleting it did not succeed.
		if (toFile.exists()) {
			return;
		}
		try (FileInputStream fis = new FileInputStream(fromFile);
				FileOutputStream fos = new FileOutputStream(toFile)) {
			byte[] buf = new byte[8192];
			int len;
			while ((len = fis.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除文件或文件夹(含子文件)
	 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					// Children are deleted first because File.delete removes a folder only when it
					// is empty.
					deleteFile(f);
				}
			}
		}
		file.delete();
	}

	/**
	 * 文件MD5
	 */
	public static String getFileMD5(String path) {
		return DataDispose.FileMD5(path);
	}

	/**
	 * 读取文件为Base64字符串
	 */
	public static String readFileToBase64String(String path) {
		return DataDispose.readFileBase64(path);
	}
}
