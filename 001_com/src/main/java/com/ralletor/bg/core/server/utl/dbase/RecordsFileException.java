package com.ralletor.bg.core.server.utl.dbase;

/**
 * Instances of this class represent exceptions thrown while working with the <code>{@link RecordsFile}</code> family of classes:
 * a file that is not a records file, a duplicate or too long key, a missing record.
 */
public class RecordsFileException extends Exception {
	public RecordsFileException(String s) {
		super(s);
	}
}
