/*
 * Tests the public file entry of the metafile library. Helpers make source files in a fresh
 * temporary directory and run the round trip: storeAndLoad writes each entry into one metafile,
 * then builds a new entry from each written entry's directory entry, reads it and attaches the
 * metafile. Assertions cover content, attributes, the directory tree of attributes, the digest
 * check and the example program.
 */
package de.ei.metafile;

import static org.junit.jupiter.api.Assertions.*;

import de.ei.commons.exception.BaseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MFFileTest {
	@TempDir
	Path tmp;

	/**
	 * Creating the parent directories lets names with a path, such as "dir/a.txt", be used.
	 */
	private File file(String name, String content) throws IOException{
		Path p = tmp.resolve(name);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, content).toFile();
	}

	/** Writes the entries into a new metafile and loads each back from its directory entry. */
	private MFFile[] storeAndLoad(MFFile... entries) throws IOException, BaseException{
		File metafile = tmp.resolve("test.mf").toFile();
		MFFile[] loaded = new MFFile[entries.length];
		try (RandomAccessFile mf = new RandomAccessFile(metafile, "rw")){
			for( MFFile e : entries ){
				e.write(mf);
			}
		}
		// left open: save and checkDigest read the content of a loaded entry through it
		RandomAccessFile mf = new RandomAccessFile(metafile, "r");
		// The entries are loaded in the order they were written, and each loaded entry takes its
		// directory entry from the entry at the same index.
		for( int i = 0; i < entries.length; i++ ){
			loaded[i] = new MFFile(entries[i].getDirEntry());
			loaded[i].read(mf);
			loaded[i].setMetafile(metafile);
		}
		return loaded;
	}

	/**
	 * A TreeSet makes the comparison ignore order and duplicates.
	 */
	private static Set<String> names(Iterable<MFAttribut> list){
		Set<String> res = new TreeSet<>();
		list.forEach(a -> res.add(a.getAttrEntry().getName()));
		return res;
	}

	/**
	 * Each attribute of an entry is a child node, so walking the sibling links counts the
	 * attributes that are still linked.
	 */
	private static int children(MFFile mff){
		int n = 0;
		for( DirEntry d = mff.getDirEntry().getChild(); d != null; d = d.getNext() ){
			n++;
		}
		return n;
	}

	@Test
	void fileConstructorsSeedNameLengthAndTime() throws Exception{
		File f = file("dir/a.txt", "abc");
		// The modification time is given in milliseconds, and TIME is expected in seconds:
		// 12_345_678 / 1000 = 12_345, truncated.
		f.setLastModified(12_345_678L);
		MFFile mff = new MFFile(f);

		assertEquals(f.getPath(), mff.getName());
		assertEquals(3, mff.getLength());
		assertEquals(12_345L, mff.getAttributValueAsLong("TIME"));
		assertEquals("other", new MFFile(f, "other").getName());
		// true keeps only the file's own name, false the path as given.
		assertEquals("a.txt", new MFFile(f, true).getName());
		assertEquals(f.getPath(), new MFFile(f, false).getName());
	}

	@Test
	void contentReadsBackFromMetafile() throws Exception{
		MFFile fromFile = new MFFile(file("a.txt", "file äöü"), "a.txt");
		// A stream's length is unknown until it has been copied, so it reads 0 before the write
		// and 11 ("stream data") after it.
		MFFile fromStream = new MFFile(new ByteArrayInputStream("stream data".getBytes()), "s");
		assertEquals(0, fromStream.getLength());

		MFFile[] loaded = storeAndLoad(fromFile, fromStream);

		assertEquals(11, fromStream.getLength());
		assertEquals(11, loaded[1].getLength());
		assertEquals("stream data", loaded[1].getString());
		// "file äöü" has 8 chars but 11 bytes in UTF-8: 5 single-byte chars plus 3 umlauts of 2
		// bytes each.
		assertEquals(11, loaded[0].getLength());
		assertEquals("file äöü", loaded[0].getString("UTF-8"));
		assertEquals("file äöü", loaded[0].getString(StandardCharsets.UTF_8));
		assertArrayEquals("file äöü".getBytes(StandardCharsets.UTF_8), loaded[0].getBytes());
		try (InputStream in = loaded[0].getInputStream()){
			// the attributes follow the content: the stream ends with the content
			assertEquals("file äöü", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// An unknown charset name is expected as BaseException.
		assertThrows(BaseException.class, () -> loaded[0].getString("NO-SUCH"));
	}

	@Test
	void attributesKeepTheirValues() throws Exception{
		File f = file("a.txt", "abc");
		MFFile mff = new MFFile(f);
		// String values are stored one byte per char (ISO-8859-1), so "ä" survives the round trip.
		mff.addAttribut("S", "äx");
		mff.addAttribut("B", new byte[]{1, 2});
		mff.addAttribut("L", 1L << 40);

		assertEquals("äx", mff.getAttributValueAsString("S"));
		assertArrayEquals(new byte[]{1, 2}, mff.getAttributValue("B"));
		assertEquals(1L << 40, mff.getAttributValueAsLong("L"));
		assertNull(mff.getAttributValue("X"));
		assertNull(mff.getAttributValueAsString("X"));
		assertNull(mff.getAttributValueAsLong("X"));
		assertEquals(Set.of("B", "L", "S"), names(mff.getAttributList(false)));
		// With true the standard attributes are listed as well; MD5SUM is missing because no write
		// has computed a digest yet.
		assertEquals(Set.of("B", "L", "S", "NAME", "LENGTH", "TIME"), names(mff.getAttributList(true)));

		MFFile other = new MFFile(f);
		other.addAttribut(mff.getAttribut("S"));
		assertEquals("äx", other.getAttributValueAsString("S"));

		assertThrows(IllegalArgumentException.class, () -> mff.addAttribut("NAME", "x"));
		// Adding an existing name replaces the value, and 9 bytes are more than a long holds, so
		// the conversion throws.
		mff.addAttribut("B", new byte[9]);
		assertThrows(BaseException.class, () -> mff.getAttributValueAsLong("B"));
	}

	@Test
	void directoryFollowsAttributes() throws Exception{
		MFFile mff = new MFFile(file("a.txt", "abc"));
		mff.addAttribut("A", "1");
		mff.addAttribut("A", "2");
		// NAME, LENGTH and TIME plus one A: the second A replaced the first instead of adding a
		// node.
		assertEquals(4, children(mff));

		// NAME is the first child, TIME one in the middle
		assertTrue(mff.delAttribut("NAME"));
		assertTrue(mff.delAttribut("TIME"));
		assertFalse(mff.delAttribut("TIME"));
		assertNull(mff.getAttributValue("TIME"));
		assertEquals(2, children(mff));

		// read finds each attribute at the offset that write recorded in its DirEntry
		MFFile loaded = storeAndLoad(mff)[0];
		// NAME and TIME stay deleted after the write, while MD5SUM has been added by it.
		assertEquals(Set.of("A", "LENGTH", "MD5SUM"), names(loaded.getAttributList(true)));
		assertEquals("2", loaded.getAttributValueAsString("A"));
		assertEquals(3, loaded.getLength());
	}

	@Test
	void updateAppendsOnlyNewAttributes() throws Exception{
		File metafile = tmp.resolve("u.mf").toFile();
		MFFile mff = new MFFile(file("a.txt", "abc"));
		try (RandomAccessFile mf = new RandomAccessFile(metafile, "rw")){
			mff.write(mf);
			long end = mf.length();
			mff.addAttribut("NEW", "v");
			mff.update(mf);
			// name as UTF (2 + 3 bytes), value length (4 bytes), value (1 byte)
			assertEquals(end + 10, mf.length());

			// The entry is loaded from the same open file after the update, so it must find the
			// appended attribute through the updated directory entry.
			MFFile loaded = new MFFile(mff.getDirEntry());
			loaded.read(mf);
			assertEquals("v", loaded.getAttributValueAsString("NEW"));
			assertEquals(mff.getName(), loaded.getName());
		}
	}

	@Test
	void saveChecksTheDigest() throws Exception{
		File f = file("a.txt", "content");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An entry that was never written copies its content straight from the source file.
		new MFFile(f).save(out);
		assertEquals("content", out.toString());

		MFFile mff = storeAndLoad(new MFFile(f))[0];
		out.reset();
		mff.save(out);
		assertEquals("content", out.toString());
		assertTrue(mff.checkDigest());

		// A wrong MD5SUM makes checkDigest fail and the default save throw, while save with false
		// skips the check.
		mff.delAttribut("MD5SUM");
		mff.addAttribut("MD5SUM", "00");
		assertFalse(mff.checkDigest());
		assertThrows(BaseException.class, () -> mff.save(new ByteArrayOutputStream()));
		out.reset();
		mff.save(out, false);
		assertEquals("content", out.toString());
	}

	@Test
	void examplePrintsTheStoredFiles() throws Exception{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			// The example stores the entries under the bare file names, as the output below
			// expects.
			Example.main(new String[]{tmp.resolve("ex.mf").toString(), file("a.txt", "first").getPath(), file("b.txt", "second").getPath()});
		} finally {
			System.setOut(stdout);
		}
		String text = out.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("NAME=a.txt LENGTH=5") && text.contains("first"), text);
		assertTrue(text.contains("NAME=b.txt LENGTH=6") && text.contains("second"), text);
		// Splitting at the marker gives one part more than it occurs, so 2 means each of the two
		// entries passed.
		assertEquals(2, text.split("checkDigest=true").length - 1, text);
	}
}
