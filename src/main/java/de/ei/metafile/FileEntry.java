/*
 * The content of a file entry. In the metafile it is stored as the length of the value (a long)
 * followed by the bytes of the value. Until the entry has been written to or read from a metafile
 * the content comes from the file or the stream it was made of, from then on from that metafile.
 */
package de.ei.metafile;

import de.ei.commons.exception.BaseException;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class FileEntry {
	private DirEntry dirEntry;
	private File file;
	private InputStream in;
	/**
	 * The metafile the entry has been written to or read from.
	 */
	private RandomAccessFile mf;
	private long valuePos;
	private long valueLen;
	/**
	 * MD5 digest of the content, calculated by the last write, save or calcDigest.
	 */
	private byte[] digest;

	FileEntry(File file){
		this.file = file;
	}

	FileEntry(InputStream in){
		this.in = in;
	}

	/**
	 * Used when loading: the position of the value is set by {@link #read(RandomAccessFile)}.
	 */
	FileEntry(DirEntry dirEntry){
		this.dirEntry = dirEntry;
	}

	void setDirEntry(DirEntry dirEntry){
		this.dirEntry = dirEntry;
	}

	DirEntry getDirEntry(){
		return dirEntry;
	}

	/**
	 * Writes the length of the value and the content at the current position of {@code mf},
	 * which stands behind the entry afterwards.
	 * 
	 * @param md5sum if {@code true} the digest of the content will be calculated
	 */
	void write(RandomAccessFile mf, boolean md5sum) throws IOException, BaseException{
		long start = mf.getFilePointer();
		MessageDigest md = md5sum ? newDigest() : null;
		
		// the length is known only after copying, so it is written afterwards in front of the value
		mf.writeLong(0);
		long len = transfer(mf, md);
		mf.seek(start);
		mf.writeLong(len);
		mf.seek(start + Long.BYTES + len);
		
		this.mf = mf;
		valuePos = start + Long.BYTES;
		valueLen = len;
		if( md5sum ){
			digest = md.digest();
		}
	}

	/**
	 * Reads the length of the value at the current position of {@code mf}; the content itself
	 * stays in the metafile.
	 */
	void read(RandomAccessFile mf) throws IOException{
		valueLen = mf.readLong();
		valuePos = mf.getFilePointer();
		this.mf = mf;
	}

	/**
	 * Copies the content to {@code out}.
	 * 
	 * @param digest if {@code true} the digest of the content will be calculated
	 */
	void save(OutputStream out, boolean digest) throws IOException, BaseException{
		MessageDigest md = digest ? newDigest() : null;
		
		transfer(new DataOutputStream(out), md);
		if( digest ){
			this.digest = md.digest();
		}
	}

	/**
	 * Calculates the digest of the content.
	 */
	void calcDigest() throws IOException, BaseException{
		MessageDigest md = newDigest();
		
		transfer(null, md);
		digest = md.digest();
	}

	byte[] getDigest(){
		return digest;
	}

	/**
	 * @return number of bytes written by {@link #write(RandomAccessFile, boolean)}
	 */
	long getLength(){
		return Long.BYTES + valueLen;
	}

	long getValuePos(){
		return valuePos;
	}

	long getValueLen(){
		return valueLen;
	}

	private static MessageDigest newDigest() throws BaseException{
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new BaseException("MD5 is not available.", e);
		}
	}

	/**
	 * Copies the content to {@code out} and into {@code md}, each if not {@code null}.
	 * 
	 * @return number of bytes copied
	 */
	private long transfer(DataOutput out, MessageDigest md) throws IOException{
		if( mf == null && file == null ){
			return copy(in, Long.MAX_VALUE, out, md);
		}
		if( mf == null ){
			try (InputStream src = new FileInputStream(file)){
				return copy(src, Long.MAX_VALUE, out, md);
			}
		}
		
		// The stream shares the position of mf and is not closed, which would close mf. The
		// position is set back, so that the caller can go on writing behind the last entry.
		long pos = mf.getFilePointer();
		try {
			mf.seek(valuePos);
			return copy(Channels.newInputStream(mf.getChannel()), valueLen, out, md);
		} finally {
			mf.seek(pos);
		}
	}

	private static long copy(InputStream src, long max, DataOutput out, MessageDigest md) throws IOException{
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		
		while( total < max && (n = src.read(buf, 0, (int)Math.min(buf.length, max - total))) > 0 ){
			if( out != null ){
				out.write(buf, 0, n);
			}
			if( md != null ){
				md.update(buf, 0, n);
			}
			total += n;
		}
		return total;
	}
}
