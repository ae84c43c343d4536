package com.calvetro.utils;

import java.util.List;

public class StringUtils {

	/**
	 * Counts the non-overlapping occurrences of sub in str; 0 when either is null or empty.
	 */
	public static int countMatches(String str, String sub) {
		if (str == null || sub == null || sub.isEmpty())
			return 0;
		int count = 0;
		for (int i = str.indexOf(sub); i != -1; i = str.indexOf(sub, i + sub.length()))
			count++;
		return count;
	}

	public static String join(List<String> values, String separator) {
		return String.join(separator, values);
	}
}
