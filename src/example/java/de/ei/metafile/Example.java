/*
 * Example: writes the files given on the command line into a metafile, each with an attribute
 * SOURCE of its own, then rebuilds each entry from its directory entry, reads it from the metafile
 * and prints its attributes and content. It lies in the library's package, since write, read and
 * setMetafile of MFFile are for the package's own use, and is kept out of the library's jar.
 */
package de.ei.metafile;

import de.ei.commons.exception.BaseException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Example {
	/**
	 * @param args the path of the metafile, followed by one or more files to be stored in it
	 * @throws IOException
	 * @throws BaseException
	 */
	public static void main(String[] args) throws IOException, BaseException{
		if( args.length < 2 ){
			System.err.println("Usage: Example METAFILE FILE...");
			return;
		}
		File metafile = new File(args[0]);
		List<DirEntry> dirs = new ArrayList<>();
		
		try (RandomAccessFile mf = new RandomAccessFile(metafile, "rw")){
			mf.setLength(0);
			for( int i = 1; i < args.length; i++ ){
				File file = new File(args[i]);
				MFFile mff = new MFFile(file, true);
				
				mff.addAttribut("SOURCE", file.getAbsolutePath());
				mff.write(mf);
				dirs.add(mff.getDirEntry());
			}
		}
		
		try (RandomAccessFile mf = new RandomAccessFile(metafile, "r")){
			for( DirEntry dir : dirs ){
				MFFile mff = new MFFile(dir);
				
				mff.read(mf);
				mff.setMetafile(metafile);
				System.out.printf("NAME=%s LENGTH=%d TIME=%d SOURCE=%s checkDigest=%b%n", mff.getName(), mff.getLength(),
						mff.getAttributValueAsLong("TIME"), mff.getAttributValueAsString("SOURCE"), mff.checkDigest());
				System.out.println(mff.getString(StandardCharsets.UTF_8));
			}
		}
	}
}
