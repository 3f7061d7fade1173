/*
 * Downloads pictures from a StubServer's HTTP port with ImageLoader and compares each saved file
 * byte for byte with stubs/server/data/uploads/news1.jpg. loadImage is checked for a served
 * picture and for a missing one. setImageView is checked for its cache file name, the drawable it
 * sets after loading in the background, and the URL tag it puts on the view. BitmapDispose must be
 * able to decode the downloaded file.
 */
package com.elbefen.mynciclib.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * 图片下载到文件: ImageLoader.loadImage / setImageView，BitmapDispose读取下载的文件
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;
	private String host;
	private byte[] served;

	@Before
	public void setUp() throws Exception {
		server = new StubServer(new File("stubs/server/data"), 0, 0, 0);
		server.start();
		host = "http://127.0.0.1:" + server.getHttpPort();
		served = Files.readAllBytes(new File("stubs/server/data/uploads/news1.jpg").toPath());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loadImageWritesTheServedBytes() throws Exception {
		// The img/imgcache directories under the temporary folder do not exist yet, so loadImage
		// has to create the parent directories itself.
		String path = tmp.getRoot().getPath() + "/img/imgcache/loading.jpg";

		assertTrue(ImageLoader.loadImage(host + "/uploads/news1.jpg", path));

		assertArrayEquals(served, Files.readAllBytes(new File(path).toPath()));
		Bitmap bm = BitmapDispose.getBitmapfrom_File(new File(path));
		assertNotNull(bm);
		assertTrue(bm.getWidth() > 0);
	}

	@Test
	public void missingPictureLeavesNoFile() {
		String path = tmp.getRoot().getPath() + "/img/imgcache/none.jpg";

		assertFalse(ImageLoader.loadImage(host + "/uploads/none.jpg", path));

		// The parent directory must still exist after the failed call, because list() returns null
		// for a missing directory and would then fail the empty-array check below.
		assertFalse(new File(path).exists());
		// nor its temporary file
		assertArrayEquals(new String[0], new File(path).getParentFile().list());
	}

	@Test
	public void setImageViewCachesUnderTheUrlMd5AndShowsIt() throws Exception {
		String url = host + "/uploads/news1.jpg";
		String savePath = tmp.getRoot().getPath();
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());

		ImageLoader.setImageView(url, view, savePath);

		// The cache file is savePath + "/img/imgcache/" followed by the URL's MD5 and a trailing
		// "1".
		File cached = new File(savePath + "/img/imgcache/" + DataDispose.getStringMD5(url) + "1");
		// The picture is set only after pending main-looper work runs. So each pass sleeps 50 ms
		// and then idles the looper, for up to 100 passes (about 5 s).
		for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(view.getDrawable());
		assertArrayEquals(served, Files.readAllBytes(cached.toPath()));
		assertEquals(url, view.getTag(com.elbefen.mynciclib.R.id.lib_imageloader_url));
	}
}
