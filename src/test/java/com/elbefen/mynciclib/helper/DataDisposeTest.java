/*
 * Checks DataDispose's helpers. It covers gzip-to-text decoding, which gives an empty string for
 * null or non-gzip input, and MD5 strings of text and of files. It also covers writing Base64
 * content to a file named by the content's MD5 and reading it back.
 */
package com.elbefen.mynciclib.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataDisposeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void gzipBytesComeBackAsTheUtf8Text() throws Exception {
		// The Chinese characters make the round trip fail unless both the encoding here and the
		// decoding use UTF-8.
		String text = "+[{\"title\":\"今日红花岗\",\"id\":1}]";
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		GZIPOutputStream g = new GZIPOutputStream(b);
		g.write(text.getBytes("UTF-8"));
		g.close();
		assertEquals(text, DataDispose.decompressionGZIPToString(b.toByteArray()));
		// 读取失败(null)或不是gzip时给空串，调用方按"+"前缀判断
		assertEquals("", DataDispose.decompressionGZIPToString(null));
		assertEquals("", DataDispose.decompressionGZIPToString("+ok".getBytes()));
	}

	@Test
	public void md5IsLowerHexWithLeadingZerosAndUtf8() {
		// The expected digests are lower-case hex, and the first starts with zeros that must be
		// kept. The Chinese input pins UTF-8 hashing, and getMD5 must agree with getStringMD5.
		assertEquals("0000000018e6137ac2caab16074784a6", DataDispose.getStringMD5("jk8ssl"));
		assertEquals("5d212061613dd647b7e6812511b5e9de", DataDispose.getStringMD5("红花岗"));
		assertEquals(DataDispose.getStringMD5("红花岗"), DataDispose.getMD5("红花岗"));
	}

	@Test
	public void base64FileRoundTripIsNamedByItsMd5() throws Exception {
		byte[] bytes = "voice-frame-0123456789".getBytes("UTF-8");
		String b64 = Base64.encodeToString(bytes, Base64.DEFAULT);
		String dir = tmp.getRoot().getPath() + "/voice/";

		// The file name is the MD5 of the decoded bytes, not of the Base64 text, followed by "."
		// and the extension. readFileBase64 must return NO_WRAP text, without line breaks,
		// although the input used DEFAULT.
		String path = DataDispose.writeFileBase64(b64, dir, "amr");

		assertEquals(dir + DataDispose.getStringMD5("voice-frame-0123456789") + ".amr", path);
		assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(new File(path).toPath())));
		assertEquals(DataDispose.getStringMD5("voice-frame-0123456789"), DataDispose.FileMD5(path));
		assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), DataDispose.readFileBase64(path));
		// A missing file yields an empty string, not an exception.
		assertEquals("", DataDispose.FileMD5(dir + "missing.amr"));
	}
}
