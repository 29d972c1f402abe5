/*
 * Builds a pinyin key one char at a time with pinyin4j, copying any char that has no reading.
 */
package syvovio.zk.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音：频道名的拼音是台标图片的文件名（"湖南卫视" -> "hunanweishi"）.
 * Lower case, no tones, ü as v, no separators; a character that is not Han stays as it is
 * ("CCTV-1" stays "CCTV-1"); a character with several readings takes the first.
 */
public class HanyuPinyin {

	public static String toPinyin(String chinese) {
		// A new format is built on each call; an empty input gives an empty string.
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder pinyin = new StringBuilder();
		// Works per UTF-16 char, so a character outside the Basic Multilingual Plane is handled as
		// two surrogate chars.
		for (char c : chinese.toCharArray()) {
			String[] readings = null;
			try {
				// pinyin4j gives null for a char that is not Han. A format exception is ignored
				// and leaves readings null, so that char is copied as well.
				readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
			if (readings != null && readings.length > 0) {
				pinyin.append(readings[0]);
			} else {
				pinyin.append(c);
			}
		}
		return pinyin.toString();
	}
}
