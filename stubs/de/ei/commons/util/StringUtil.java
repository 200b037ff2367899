/*
 * Stand-in for the maker's commons library (de.ei.commons), which can't be had here: only the
 * members that this library calls.
 */
package de.ei.commons.util;

import java.util.HexFormat;

public class StringUtil {
	/**
	 * Returns the bytes as hex string, two digits a byte.
	 * 
	 * @param buf bytes to be converted
	 * @return hex string of {@code buf}
	 */
	public static String asHex(byte[] buf){
		return HexFormat.of().formatHex(buf);
	}
}
