package com.ralletor.bg.core.server.utl.dbase;

/**
 * Instances of this class represent exceptions thrown while working with the <code>{@link RecordsFile}</code> family of classes.
 */

public class RecordNotFoundException extends RecordsFileException {
	/**
	 * Subclasses RecordsFileException, so handlers for that type also catch this one.
	 */
	public RecordNotFoundException(String s) {
		super(s);
	}
}
