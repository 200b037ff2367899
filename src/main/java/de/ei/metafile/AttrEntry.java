/*
 * One attribute of a file entry: a name and its value as bytes. In the metafile an attribute is
 * stored as its name (modified UTF-8, see RandomAccessFile.writeUTF), the length of the value as
 * int and the bytes of the value.
 */
package de.ei.metafile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Set;

public class AttrEntry {
	/**
	 * Names of the standard attributes, which can't be overwritten.
	 */
	private static final Set<String> RESTRICTED = Set.of("NAME", "LENGTH", "TIME", "MD5SUM");

	private String name;
	private byte[] value;
	private DirEntry dirEntry;
	/**
	 * Number of bytes written by the last {@link #write(RandomAccessFile)}.
	 */
	private long length;
	/**
	 * {@code true} once the attribute has been written to or read from a metafile.
	 */
	private boolean saved;

	AttrEntry(String name, String value){
		this(name, value.getBytes(StandardCharsets.ISO_8859_1));
	}

	AttrEntry(String name, byte[] value){
		this.name = name;
		this.value = value;
	}

	AttrEntry(String name, long value){
		this.name = name;
		setValue(value);
	}

	/**
	 * Used when loading: name and value are set by {@link #read(RandomAccessFile)}.
	 */
	AttrEntry(DirEntry dirEntry){
		this.dirEntry = dirEntry;
	}

	/**
	 * @return the name of the attribute
	 */
	public String getName(){
		return name;
	}

	/**
	 * @return the value of the attribute
	 */
	public byte[] getValue(){
		return value;
	}

	/**
	 * Sets the value to the bytes of {@code value}, highest byte first.
	 */
	void setValue(long value){
		this.value = ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	boolean isRestrictedAttribute(){
		return RESTRICTED.contains(name);
	}

	void setDirEntry(DirEntry dirEntry){
		this.dirEntry = dirEntry;
	}

	DirEntry getDirEntry(){
		return dirEntry;
	}

	/**
	 * Writes name and value at the current position of {@code mf}.
	 */
	void write(RandomAccessFile mf) throws IOException{
		long start = mf.getFilePointer();
		
		mf.writeUTF(name);
		mf.writeInt(value.length);
		mf.write(value);
		length = mf.getFilePointer() - start;
		saved = true;
	}

	/**
	 * Reads name and value at the current position of {@code mf}.
	 */
	void read(RandomAccessFile mf) throws IOException{
		name = mf.readUTF();
		value = new byte[mf.readInt()];
		mf.readFully(value);
		saved = true;
	}

	long getLength(){
		return length;
	}

	boolean isSaved(){
		return saved;
	}
}
