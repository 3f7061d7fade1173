/*
 * Round-trip checks for DataDispose: gzip compression and decompression give back the same text,
 * and a local time string converted to Unix milliseconds and back is unchanged.
 */
package com.elbefen.hhgnews.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataDisposeTest {

	@Test
	public void gzipRoundTripKeepsUnicodeText() {
		// A run of 5000 x characters after non-ASCII text makes the input both large and
		// multibyte.
		String text = "[\"send\",\"消息\",\"" + new String(new char[5000]).replace('\0', 'x') + "\"]";
		byte[] gz = DataDispose.StringCompressionToGZIP(text);
		assertEquals(text, DataDispose.decompressionByteToStringGZIP(gz));
	}

	@Test
	public void unixTimeAndLocalTimeAreInverse() {
		long ms = DataDispose.toUnixTime("1990-05-20 00:00:00");
		assertEquals("1990-05-20 00:00:00", DataDispose.toLocalTime(ms));
	}
}
