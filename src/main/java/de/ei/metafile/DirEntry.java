/*
 * A node of the metafile's directory tree: a name, a type and the position of its data in the
 * metafile, linked to its first child and to its next sibling. A file entry's children are its
 * attributes.
 */
package de.ei.metafile;

class DirEntry {
	/**
	 * Kind of data a directory entry points at.
	 */
	enum Type { File, Attr }

	private final String name;
	private final Type type;
	/**
	 * Position of the data in the metafile.
	 */
	private long dataPos;
	private DirEntry child;
	private DirEntry next;

	DirEntry(String name, Type type){
		this.name = name;
		this.type = type;
	}

	void setDataPos(long dataPos){
		this.dataPos = dataPos;
	}

	long getDataPos(){
		return dataPos;
	}

	DirEntry getChild(){
		return child;
	}

	DirEntry getNext(){
		return next;
	}

	/**
	 * Appends {@code dir} behind the last child of this entry.
	 * 
	 * @param dir the new child
	 */
	void addChild(DirEntry dir){
		if( child == null ){
			child = dir;
		}
		else{
			DirEntry last = child;
			while( last.next != null ){
				last = last.next;
			}
			last.next = dir;
		}
	}

	/**
	 * Removes the first entry with the given name and type found within {@code depth} levels
	 * below this entry; 1 searches the own children only.
	 * 
	 * @param name name of the entry
	 * @param type type of the entry
	 * @param depth number of levels to be searched
	 * @return {@code true} if an entry has been removed
	 */
	boolean delete(String name, Type type, int depth){
		DirEntry prev = null;
		
		for( DirEntry dir = child; dir != null; prev = dir, dir = dir.next ){
			if( dir.type == type && dir.name.equals(name) ){
				if( prev == null ){
					child = dir.next;
				}
				else{
					prev.next = dir.next;
				}
				return true;
			}
			if( depth > 1 && dir.delete(name, type, depth - 1) ){
				return true;
			}
		}
		
		return false;
	}
}
