/*
 * Reads the value of a file entry from a stream on the metafile, which stands at the beginning of
 * the value: at most the value's length is given, and close closes the stream on the metafile.
 */
package de.ei.metafile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class MFFileInputStream extends InputStream {
	private final FileInputStream fis;
	/**
	 * Number of bytes of the value not read yet.
	 */
	private int remaining;

	MFFileInputStream(FileInputStream fis, int len){
		this.fis = fis;
		this.remaining = len;
	}

	@Override
	public int read() throws IOException{
		if( remaining == 0 ){
			return -1;
		}
		
		int b = fis.read();
		if( b != -1 ){
			remaining--;
		}
		return b;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException{
		if( remaining == 0 && len > 0 ){
			return -1;
		}
		
		int n = fis.read(buf, off, Math.min(len, remaining));
		if( n > 0 ){
			remaining -= n;
		}
		return n;
	}

	@Override
	public void close() throws IOException{
		fis.close();
	}
}
