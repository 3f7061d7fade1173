package com.elbefen.hhgnews.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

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
	public void gzipRoundTripKeepsUnicodeText() {
		String text = "[\"send\",\"消息\",\"" + new String(new char[5000]).replace('\0', 'x') + "\"]";
		byte[] gz = DataDispose.StringCompressionToGZIP(text);
		assertEquals(text, DataDispose.decompressionByteToStringGZIP(gz));
		// bytes that are no gzip give no text, not a failure
		assertEquals("", DataDispose.decompressionByteToStringGZIP("+ 12".getBytes()));
	}

	@Test
	public void md5OfTextAndFileAgree() throws Exception {
		// the login hash the server checks: lower-case hex of the UTF-8 bytes
		assertEquals("900150983cd24fb0d6963f7d28e17f72", DataDispose.getMD5("abc"));
		File f = tmp.newFile("a.txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("abc".getBytes("UTF-8"));
		out.close();
		assertEquals(DataDispose.getMD5("abc"), DataDispose.FileMD5(f.getPath()));
	}

	@Test
	public void base64FileRoundTripGivesTheSameBytes() throws Exception {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		File f = tmp.newFile("voice.amr");
		Files.write(f.toPath(), data);
		String base64 = DataDispose.readFileBase64(f.getPath());
		String copy = DataDispose.writeFileBase64(base64, tmp.getRoot().getPath() + "/voice/", "amr");
		assertArrayEquals(data, Files.readAllBytes(new File(copy).toPath()));
	}

	@Test
	public void unixTimeAndLocalTimeAreInverse() {
		long ms = DataDispose.toUnixTime("1990-05-20 00:00:00");
		assertEquals("1990-05-20 00:00:00", DataDispose.toLocalTime(ms));
	}
}
