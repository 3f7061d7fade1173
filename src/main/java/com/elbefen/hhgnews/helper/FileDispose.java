package com.elbefen.hhgnews.helper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 文件处理: the library's FileDispose, with a copy that tells its result, renaming, and writing
 * bytes to a file.
 */
public class FileDispose {

	/**
	 * 复制文件 (the library's copy); 0 when toFile then holds fromFile's bytes, -1 otherwise.
	 */
	public static int copyfile(File fromFile, File toFile, boolean rewrite) {
		com.elbefen.mynciclib.helper.FileDispose.copyfile(fromFile, toFile, rewrite);
		return toFile.exists() && toFile.length() == fromFile.length() ? 0 : -1;
	}

	public static void deleteFile(File file) {
		com.elbefen.mynciclib.helper.FileDispose.deleteFile(file);
	}

	/** Renames dir/oldName to dir/newName. */
	public static void modifyFileName(String dir, String oldName, String newName) {
		File oldFile = new File(dir, oldName);
		File newFile = new File(dir, newName);
		if (oldFile.exists() && !oldFile.getAbsoluteFile().equals(newFile.getAbsoluteFile())) {
			if (!oldFile.renameTo(newFile)) {
				newFile.delete();
				oldFile.renameTo(newFile);
			}
		}
	}

	/** Writes bytes to path, making its folders. */
	public static void writeByteFileSdcard(String path, byte[] bytes) {
		FileOutputStream out = null;
		File file = null;
		try {
			file = new File(path);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
			out = null;
		} catch (Exception e) {
			e.printStackTrace();
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
				file.delete();
			}
		}
	}
}
