/*
 * Maps each character to the lowercase first letter of its pinyin by encoding it in GB2312 and
 * finding which SEC_POS range holds its area-position code. Characters that are not two-byte
 * GB2312, or that fall outside every range, come back unchanged.
 */
package com.elbefen.mynciclib.helper;

/**
 * 汉字转拼音首字母(GB2312一级汉字按区位码查表)，其他字符原样返回
 */
public class HanziToPinyin {
	// 各字母第一个汉字的区位码
	private static final int[] SEC_POS = { 1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212, 3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390,
			4558, 4684, 4925, 5249, 5590 };
	private static final char[] LETTERS = { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z' };

	/**
	 * 每个汉字取拼音首字母(小写)
	 * 
	 * @param str
	 * @return
	 */
	public static String hanziToPingHead(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			sb.append(firstLetter(str.charAt(i)));
		}
		return sb.toString();
	}

	private static char firstLetter(char c) {
		try {
			byte[] bs = String.valueOf(c).getBytes("GB2312");
			if (bs.length == 2) {
				// Each byte minus 160 gives area and position: bytes 0xB0 0xA1 give 16*100+1 =
				// 1601, which is inside [1601,1637) and yields 'a'.
				int code = ((bs[0] & 0xff) - 160) * 100 + ((bs[1] & 0xff) - 160);
				for (int i = 0; i < LETTERS.length; i++) {
					if (code >= SEC_POS[i] && code < SEC_POS[i + 1]) {
						return LETTERS[i];
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}
}
