/*
 * Conversions of attribute values.
 */
package de.ei.metafile;

import de.ei.commons.exception.BaseException;

import java.nio.charset.StandardCharsets;

class Util {
	/**
	 * Returns the bytes as string, one char a byte (ISO-8859-1).
	 */
	static String fromISO88591(byte[] buf){
		return new String(buf, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Turns the bytes of a long value, highest byte first, back into the long value.
	 * 
	 * @throws BaseException if there are more bytes than a long holds
	 */
	static long byteArrayToNumber(byte[] buf) throws BaseException{
		if( buf.length > Long.BYTES ){
			throw new BaseException(String.format("Can't convert %d bytes to a number.", buf.length));
		}
		
		long res = 0;
		for( byte b : buf ){
			res = (res << 8) | (b & 0xff);
		}
		return res;
	}
}
