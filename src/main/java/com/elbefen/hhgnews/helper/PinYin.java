package com.elbefen.hhgnews.helper;

/**
 * 汉字转拼音首字母: the library's HanziToPinyin under the name version b calls.
 */
public class PinYin extends com.elbefen.mynciclib.helper.HanziToPinyin {
}
