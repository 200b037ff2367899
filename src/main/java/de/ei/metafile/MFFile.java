/*
 * Models one stored file inside a metafile: a FileEntry holding the content, plus a name-keyed map
 * of AttrEntry attributes, each also attached as a child DirEntry under the file entry's own
 * DirEntry. Public constructors build a new entry from a File or a stream and seed the NAME,
 * LENGTH and TIME attributes. The protected constructor together with read rebuilds an entry from
 * an open RandomAccessFile by walking the child directory entries. write lays out the content
 * first and then every attribute, recording each start offset in its DirEntry, while update
 * appends only unsaved attributes. Reading content back through getInputStream requires
 * setMetafile to have been called, because it reopens that file and skips to the stored value
 * position.
 */
package de.ei.metafile;

import de.ei.commons.exception.BaseException;
import de.ei.commons.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MFFile {
	/**
	 * Represents the entry for the (binary) file.
	 */
	private final FileEntry fileEntry;
	/**
	 * Contains the attributes of this file entry.
	 */
	private final Map<String,AttrEntry> attributes; // key is equal to value of member 'name' of attrEntry
	/**
	 * Reference to the file in the filesystem to which this metafile file is belongs.
	 */
	private File metafile;
	
	/**
	 * Constructs a represents for a file on the file system.
	 * An internal {@code File} entry the metafile will get the filename as shown by 
	 * {@code file.getPath()}.
	 * The attributes {@code NAME}, {@code LENGTH} and {@code TIME} will be added 
	 * to the list of attributes of the file entries.
	 * 
	 * @param file to be stored in the meta file
	 * @throws BaseException
	 */
	public MFFile(File file) throws BaseException{
		this.fileEntry = new FileEntry(file);
		attributes = new HashMap<>();
		
		// The directory entry must be set before any addAttrEntry call, because addAttrEntry
		// attaches each attribute's DirEntry as a child of it.
		fileEntry.setDirEntry(new DirEntry(file.getPath(), DirEntry.Type.File));
		
		addAttrEntry(new AttrEntry("NAME", file.getPath()));
		addAttrEntry(new AttrEntry("LENGTH", file.length()));
		// TIME is stored in whole seconds, truncated: a lastModified of 12,345 ms becomes 12.
		addAttrEntry(new AttrEntry("TIME", file.lastModified()/1000));
	}
	
	/**
	 * Constructs a represents for a file on the file system and providing
	 * an additional filename as attribut.
	 * This constructor set the name of the file entry to {@code name}.
	 * The attributes {@code NAME}, {@code LENGTH} and {@code TIME} will be added 
	 * to the list of attributes of the file entries.
	 * <p>As an example consider the directory "/usr/tmp" and the file "/usr/tmp/simple.txt".<br>
	 * A file entry with a file as shown by {@code file.getPath()} and the name "simple.txt"
	 * calling this constructor as follows</p>
	 * <pre>
	 * Path dir = Paths.get("/usr/tmp");
	 * Path file = Paths.get("/usr/tmp/simple.txt");
	 * File f = file.toFile();
	 * MFFile mff =new MFFile(f, dir.relativize(file).toString());
	 * </pre>
	 * @param file to be stored in the file entry
	 * @param name name of the file entry, only the attribute is NAME is affected by it.
	 * @throws BaseException
	 */
	public MFFile(File file, String name) throws BaseException{
		this.fileEntry = new FileEntry(file);
		attributes = new HashMap<>();
		// Only the directory entry and NAME take the given name; LENGTH and TIME still come from
		// the file itself.
		fileEntry.setDirEntry(new DirEntry(name, DirEntry.Type.File));
		
		addAttrEntry(new AttrEntry("NAME", name));
		addAttrEntry(new AttrEntry("LENGTH", file.length()));
		addAttrEntry(new AttrEntry("TIME", file.lastModified()/1000));
	}

	/**
	 * Like {@link #MFFile(File)}. But optionally the attribut {@code NAME} will not be set with the full
	 * file path as returned by {@code file.getPath()}.
	 * 
	 * @param file to be stored in the metafile
	 * @param ignorePath if {@code true} the attribut {@code NAME} will contain only the filename and will not the full path.
	 * @throws BaseException
	 */
	public MFFile(File file, boolean ignorePath) throws BaseException{
		this.fileEntry = new FileEntry(file);
		attributes = new HashMap<>();
		
		// For the file "/usr/tmp/simple.txt", getName yields "simple.txt", while getPath keeps the
		// path as the File was built.
		if( ignorePath ) {
			fileEntry.setDirEntry(new DirEntry(file.getName(), DirEntry.Type.File));
			addAttrEntry(new AttrEntry("NAME", file.getName()));
		}
		else {
			fileEntry.setDirEntry(new DirEntry(file.getPath(), DirEntry.Type.File));
			addAttrEntry(new AttrEntry("NAME", file.getPath()));
		}
		addAttrEntry(new AttrEntry("LENGTH", file.length()));
		addAttrEntry(new AttrEntry("TIME", file.lastModified()/1000));
	}
	
	/**
	 * Constructs a represents for a file on the provided input stream.
	 * An internal {@code File} entry the meta file will get the name provided in parameter.
	 * The attributes {@code NAME}, {@code LENGTH} 
	 * and {@code TIME} will be added to the list of attributes of the file entries.
	 * <p><b>Note:</b><br>
	 * You may want to store an external file in the meta file rather on the file system.</p>
	 * 
	 * @param in to be stored in the meta file
	 * @param name name of the file in the meta file
	 * @throws BaseException
	 */
	public MFFile(InputStream in, String name) throws BaseException{
		this.fileEntry = new FileEntry(in);
		this.attributes = new HashMap<>();
		
		fileEntry.setDirEntry(new DirEntry(name, DirEntry.Type.File));
		
		addAttrEntry(new AttrEntry("NAME", name));
		// LENGTH starts at 0 because the stream's size is not known here; write replaces it with
		// the file entry's value length once the content has been written.
		addAttrEntry(new AttrEntry("LENGTH", 0L));
		// With no file timestamp available, TIME is the current clock in seconds.
		addAttrEntry(new AttrEntry("TIME", System.currentTimeMillis()/1000));
	}

	/**
	 * Writes the content of the MF file to {@code out}.
	 * Before the content will be written a MD5 check sum will be calculated.
	 * The result will be compared with the attribut {@code MD5SUM}.
	 * If the attribut exists and both, the calculated values and value of attribut,
	 * are differ this methode aborts with an exception.
	 * 
	 * @param out
	 * @throws IOException
	 * @throws BaseException
	 */
	public void save(OutputStream out) throws IOException, BaseException{
		save(out, true);
	}

	/**
	 * Writes the content of the MD file to {@code out}.
	 * If {@code checkSum} is {@code true} a MD5 check sum will be calculated.
	 * The result will be compared with the attribut {@code MD5SUM}.
	 * If the attribut exists and both, the calculated values and value of attribut,
	 * are differ this methode aborts with an exception.
	 * 
	 * @param out
	 * @throws IOException
	 * @throws BaseException
	 */
	public void save(OutputStream out, boolean checkSum) throws IOException, BaseException{
		// Verification happens only when an MD5SUM attribute already exists and checkSum is true;
		// otherwise the content is written without asking for a digest.
		byte[] md5old = getAttributValue("MD5SUM");
		if( md5old == null || !checkSum ){
			fileEntry.save(out, false);
		}
		else{
			fileEntry.save(out, checkSum);
			
			// MD5SUM holds the hex digest as ISO-8859-1 bytes, so it is decoded and compared with
			// the hex form of the digest left by fileEntry.save; on a mismatch the content has
			// already been written to out.
			if( !Util.fromISO88591(md5old).equals(StringUtil.asHex(fileEntry.getDigest())) ){
				throw new BaseException("MD5 checksum of the file entry and the MD5SUM attribut differ.");
			}
		}
	}

	/**
	 * Returns a ready to use {@code InputStream} or reading the contents of
	 * the file entry.
	 * 
	 * @throws IOException
	 * @throws BaseException
	 */
	public InputStream getInputStream() throws IOException, BaseException{
		// metafile must have been set via setMetafile; a new stream is opened on every call and
		// handed to the returned MFFileInputStream, which the caller must close.
		FileInputStream fis = new FileInputStream(metafile);
		long pos = fileEntry.getValuePos();
		
		// Set the file pointer to start position and check result
		if( fis.skip(pos) != pos ) {
			// Closed here because on this path the stream is never handed to a caller.
			fis.close();
			throw new BaseException("Can't set file pointer to beginning of file.");
		}
		
		// The value length is narrowed to int before being passed on with the stream positioned at
		// the value start.
		return new MFFileInputStream(fis, (int)fileEntry.getValueLen());
	}

	/**
	 * Return the bytes which has been stored in this MF file entry.
	 * It will be open a filestream with {@link #getInputStream()} and reads
	 * the content of the MF file.
	 * 
	 * @return a byte array which contains the content of the MF file
	 * @throws IOException
	 * @throws BaseException
	 */
	public byte[] getBytes() throws IOException, BaseException{
		// The value length, narrowed to int, sizes the buffer; an empty entry returns a fresh
		// zero-length array without opening the metafile at all.
		int len = (int)fileEntry.getValueLen();
		
		if( len == 0 ){
			return new byte[0];
		}
		else{
			try (InputStream in = getInputStream()){
				byte[] data = new byte[len];
				
				// A single read must fill the whole buffer; a shorter read is reported as a
				// failure rather than retried, and try-with-resources closes the stream in either
				// case.
				if( len != in.read(data) ){
					throw new BaseException(String.format("Can't read %d bytes from file entry.", len));
				}
				
				return data;
			}
		}
	}
	
	/**
	 * Returns the data as returned by {@link #getBytes()} as a string.
	 * 
	 * @return a string with the content of the file entry.
	 * @throws IOException
	 * @throws BaseException
	 */
	public String getString() throws IOException, BaseException{
		// Decodes with the platform default charset, so the result can differ between machines;
		// the overloads taking an encoding avoid that.
		return new String(getBytes());
	}

	/**
	 * Returns the data as returned by {@link #getBytes()} as a string. Before the bytes will be converted
	 * to a string, the encoding of the string needs to be specified with {@code fileEncoding}
	 * 
	 * @return a string with the content of the file entry.
	 * @throws IOException
	 * @throws BaseException
	 */
	public String getString(String fileEncoding) throws BaseException, IOException{
		try {
			// An unknown charset name surfaces as UnsupportedEncodingException and is rethrown as
			// BaseException naming the encoding.
			return new String(getBytes(), fileEncoding);
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("Unsupported encoding '"+fileEncoding+"'.", e);
		}
	}

	/**
	 * Returns the data as returned by {@link #getBytes()} as a string. Before the bytes will be converted
	 * to a string, the encoding of the string needs to be specified with {@code fileEncoding}
	 * 
	 * @return a string with the content of the file entry.
	 * @throws IOException
	 * @throws BaseException
	 */
	public String getString(Charset fileEncoding) throws BaseException, IOException{
		try {
			return new String(getBytes(), fileEncoding);
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("Unsupported encoding '"+fileEncoding+"'.", e);
		}
	}

	/**
	 * Compare the value of the {@code MD5SUM} attribut with the calculated digest of 
	 * this file entry.
	 * If there is either no attribut for the filed entry {@code MD5SUM} or both values
	 * are equal, {@code true} will be returned, otherwise {@code false}.
	 * 
	 * @return {@code true} if {@code MD5SUM} is not given or both values are equal, otherwise {@code false}.
	 * @throws IOException
	 * @throws BaseException
	 */
	public boolean checkDigest() throws BaseException, IOException{
		boolean res = true;
		byte[] md5old = getAttributValue("MD5SUM");
		
		if( md5old != null ){
			// The digest is recomputed explicitly here, whereas save compares against the digest
			// produced while saving.
			fileEntry.calcDigest();
			res = Util.fromISO88591(md5old).equals(StringUtil.asHex(fileEntry.getDigest()));
		}
		
		return res;
	}
	
	/**
	 * Adds a {@linkplain MFAttribut} to the list of attribut for this MF file entry.
	 * 
	 * @param attr a {@linkplain MFAttribut} object which should be appended to the list of attributes
	 */
	public void addAttribut(MFAttribut attr){
		// All addAttribut overloads funnel into addAttrEntry, so the same overwrite and
		// restriction rules apply to each.
		addAttrEntry(attr.getAttrEntry());
	}
	
	/**
	 * @param name
	 * @param value a string
	 */
	public void addAttribut(String name, String value){
		addAttrEntry(new AttrEntry(name, value));
	}
	
	/**
	 * @param name
	 * @param value a byte array.
	 */
	public void addAttribut(String name, byte[] value){
		addAttrEntry(new AttrEntry(name, value));
	}
	
	/**
	 * Adds an attribute with name {@code name} and value {@code value} as byte
	 * array to attribut list. Before {@code value} is stored as long value, 
	 * the long will be converted to a byte array.
	 * <p><br>For example to store a long value for the captured time of a picture 
	 * you can call this methode for instance as follows:</p><pre>
	 * mffile.addAttribut("CREATED", photoConverter.getTimeCaptured());</pre>
	 * 
	 * @param name
	 * @param value the long value which will be converted to a byte array.
	 * @throws BaseException
	 */
	public void addAttribut(String name, long value) throws BaseException{
		// The long-to-bytes conversion happens in the AttrEntry constructor;
		// getAttributValueAsLong and getLength reverse it through Util.byteArrayToNumber.
		addAttrEntry(new AttrEntry(name, value));
	}
	
	/**
	 * Returns the value of the attribute with the given name as byte array.
	 * 
	 * @param name name of attribute which value should be returned.
	 * @return the value of attribute as byte array or {@code null} if an attribute 
	 * with the given name not exists.
	 */
	public byte[] getAttributValue(String name){
		AttrEntry attr = attributes.get(name);
		return attr == null ? null : attr.getValue();
	}

	/**
	 * Returns the value of the attribute with the given name as Sting.
	 * The ISO-8859-1 will be used for conversion the byte array to a string.
	 * 
	 * @param name name of attribute which value should be returned.
	 * @return the value of attribute as string or {@code null} if an attribute 
	 * with the given name not exists.
	 */
	public String getAttributValueAsString(String name){
		AttrEntry attr = attributes.get(name);
		// ISO-8859-1 maps each byte to exactly one char, so any stored byte array decodes without
		// loss.
		return attr == null ? null : Util.fromISO88591(attr.getValue());
	}
	
	/**
	 * Returns the value of the attribute with the given name as long value.
	 * 
	 * @param name name of attribute which value should be returned.
	 * @return the value of attribute as long value or {@code null} if an attribute 
	 * with the given name not exists.
	 */
	public Long getAttributValueAsLong(String name) throws BaseException{
		AttrEntry attr = attributes.get(name);
		// Yields null for a missing attribute, unlike getLength, which defaults to 0.
		return attr == null ? null : Util.byteArrayToNumber(attr.getValue());
	}
	
	/**
	 * Returns the MF attribut (if exists) with the given name.
	 * 
	 * @param name name of attribut to be returned
	 * @return mf attribut with name {@code name}
	 */
	public MFAttribut getAttribut(String name){
		AttrEntry attr = attributes.get(name);
		
		// Each call creates a new MFAttribut wrapper around the same stored AttrEntry.
		return attr == null ? null : new MFAttribut(attr);
	}
	
	/**
	 * Returns the attributes of this file entry. If {@code all} is {@code false},
	 * the attributes {@code NAME}, {@code LENGTH}, {@code TIME} and {@code MD5SUM} are left out.
	 * 
	 * @param all whether the standard attributes are included
	 * @return list of the attributes
	 */
	public List<MFAttribut> getAttributList(boolean all){
		List<MFAttribut> attrList = new LinkedList<>();
		// The list follows the map's iteration order, which is not tied to the order in which
		// attributes were added.
		Iterator<AttrEntry> iter = attributes.values().iterator();
		AttrEntry entry;
		
		while (iter.hasNext()) {
			entry = iter.next();
			// The anchored alternatives match the four standard names exactly, so names such as
			// NAMES or MD5SUM2 are still listed when all is false.
			if( all || !entry.getName().matches("^NAME$|^LENGTH$|^TIME$|^MD5SUM$") ) {
				attrList.add(new MFAttribut(entry));
			}
		}
		
		return attrList;
	}
	
	/**
	 * 
	 * @param name
	 * @return {@code true} if the attribute hast  been deleted
	 */
	public boolean delAttribut(String name){
		// The map entry is removed only when the DirEntry delete reports success, so an attribute
		// the directory tree does not hold stays in the map.
		boolean res = fileEntry.getDirEntry().delete(name, DirEntry.Type.Attr, 1);
		
		if( res ){
			attributes.remove(name);
		}
		
		return res;
	}
	
	/**
	 * Returns the name of the file or {@code null} if there is no attribute named {@code NAME}.
	 * 
	 * @return the name of the file or {@code null} if there is no attribute named {@code NAME}.
	 */
	public String getName(){
		byte[] buf = getAttributValue("NAME");
		
		// Same ISO-8859-1 decoding as getAttributValueAsString, applied to the NAME attribute.
		return buf == null ? null : Util.fromISO88591(buf);
	}
	
	/**
	 * Returns the attribute {@code LENGTH} of this file entry or {@code 0} if an
	 * attribut named {@code LENGTH} not exists.
	 * 
	 * @return length of this file entry
	 */
	public long getLength() throws BaseException{
		byte[] buf = getAttributValue("LENGTH");
		
		// A missing LENGTH yields 0; for stream-built entries it also reads 0 until write has
		// updated it.
		return buf == null ? 0 : Util.byteArrayToNumber(buf);
	}
	/*********************************************************************************************
	 *                                                                                           *
	 *                    constructors for internal use only                                     *
	 *                                                                                           *
	 *********************************************************************************************/
	protected MFFile(DirEntry dirEntry){
		// Used when loading: no attributes are seeded, and read fills the Hashtable from the
		// directory children; Hashtable rejects null keys and values.
		this.fileEntry = new FileEntry(dirEntry);
		this.attributes = new Hashtable<>();
	}
	/**
	 * Writes the meta data to the file, which MUST be open at the position where
	 * the data should be stored.
	 * 
	 * @param mf file to store the data
	 * @throws IOException
	 * @throws BaseException 
	 */
	protected void write(RandomAccessFile mf) throws IOException, BaseException{
		// Defaults to refreshing the MD5SUM attribute from the content's digest.
		write(mf, true);
	}

	/**
	 * Writes the meta data to the file, which MUST be open at the position where
	 * the data should be stored.
	 * 
	 * @param mf file to store the data
	 * @throws IOException
	 * @throws BaseException 
	 */
	protected void write(RandomAccessFile mf, boolean md5sum) throws IOException, BaseException{
		// Store the file entry first.
		// Update the data position of the directory entry
		long curPos = mf.getFilePointer();
		// The start offset is taken before writing so the directory entry points at the beginning
		// of the file entry, not its end.
		fileEntry.write(mf, md5sum);
		fileEntry.getDirEntry().setDataPos(curPos);
		// set position behind the file entry
		curPos += fileEntry.getLength();
		// LENGTH is corrected before any attribute is written, so the stored value reflects the
		// written content; for example, the 0 set by the stream constructor becomes the real byte
		// count.
		attributes.get("LENGTH").setValue(fileEntry.getValueLen());

		// after the file entry the attribute entries will be stored.
		// The position of each attribute will be written to the corresponding directory entry.
		if( md5sum ){
			// Removing first keeps the overwrite check in addAttrEntry from rejecting MD5SUM if it
			// is restricted; addAttrEntry then also replaces its directory child.
			attributes.remove("MD5SUM");
			addAttribut("MD5SUM", StringUtil.asHex(fileEntry.getDigest()));
		}

		// write the attribut entries.
		for (AttrEntry attr : attributes.values()) {
			// curPos must advance by exactly what attr.write produced: with a file entry at offset
			// 100 and length 40, the first attribute lands at 140, and if its length is 12 the
			// next lands at 152. A getLength that disagreed with the bytes written would shift
			// every later offset.
			attr.write(mf);
			attr.getDirEntry().setDataPos(curPos);
			curPos += attr.getLength();
		}
	}

	/**
	 * Only the new attribute entries will be append to the MF file.
	 * That is, only entries with flag {@code saved} set to {@code false}.
	 * 
	 * @param mf file to store the data
	 * @throws BaseException
	 * @throws IOException
	 */
	protected void update(RandomAccessFile mf) throws BaseException, IOException{
		// Assumes mf is positioned where new attributes should be appended; attributes already
		// saved keep their recorded offsets.
		long curPos = mf.getFilePointer();
		
		for (AttrEntry attr : attributes.values()) {
			if( ! attr.isSaved() ){
				attr.write(mf);
				attr.getDirEntry().setDataPos(curPos);
				curPos += attr.getLength();
			}
		}
	}
	
	protected void read(RandomAccessFile mf) throws IOException, BaseException {
		// Requires the directory entry's data position to be set. Content is read first, then each
		// child DirEntry is visited in linked order and sought to individually, so the attributes
		// need not be contiguous.
		mf.seek(fileEntry.getDirEntry().getDataPos());
		fileEntry.read(mf);

		for( DirEntry dir = fileEntry.getDirEntry().getChild(); dir != null; dir = dir.getNext() ){
			mf.seek(dir.getDataPos());
			AttrEntry attr = new AttrEntry(dir);
			attr.read(mf);
			// Keyed by the name read from the file, the same key addAttrEntry uses.
			attributes.put(attr.getName(), attr);
		}
	}
	
	protected void setDirEntry(DirEntry dirEntry){
		// Attribute DirEntries are attached by addAttrEntry to whichever directory entry is
		// current when they are added.
		fileEntry.setDirEntry(dirEntry);
	}

	protected DirEntry getDirEntry(){
		return fileEntry.getDirEntry();
	}

	protected void setMetafile(File metafile){
		// Must be called before getInputStream, or getBytes on a non-empty entry, can succeed.
		this.metafile = metafile;
	}
	/*********************************************************************************************
	 *                                                                                           *
	 *                    private methodes                                                       *
	 *                                                                                           *
	 *********************************************************************************************/
	private MFFile(){
		// Both final fields are null here, so methods that use them cannot work on an instance
		// built this way.
		fileEntry = null;
		attributes = null;
	}
	
	/**
	 * Overwrites or added an attribut.
	 * 
	 * @param attr
	 */
	private void addAttrEntry(AttrEntry attr){
		// Only restricted attributes are protected from being overwritten; other names silently
		// replace their previous value.
		if( attr.isRestrictedAttribute() && attributes.containsKey(attr.getName()) ){
			throw new IllegalArgumentException(String.format("It is not allowed to overwrite the attribute '%s'", attr.getName()));
		}
		
		// Any old directory child with the same name is dropped first so a replaced attribute does
		// not leave it behind; a false result just means none was there.
		fileEntry.getDirEntry().delete(attr.getName(), DirEntry.Type.Attr, 1); // returned value not interest
		DirEntry dir = new DirEntry(attr.getName(), DirEntry.Type.Attr);
		
		attr.setDirEntry(dir);
		fileEntry.getDirEntry().addChild(dir);
		
		// put replaces any map entry of the same name, keeping the map in step with the directory
		// children.
		attributes.put(attr.getName(), attr);
	}
}
