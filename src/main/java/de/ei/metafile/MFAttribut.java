/*
 * The public face of an attribute of an MF file entry.
 */
package de.ei.metafile;

public class MFAttribut {
	private final AttrEntry attrEntry;

	MFAttribut(AttrEntry attrEntry){
		this.attrEntry = attrEntry;
	}

	/**
	 * Returns the attribute entry, which holds name and value.
	 * 
	 * @return the attribute entry
	 */
	public AttrEntry getAttrEntry(){
		return attrEntry;
	}
}
