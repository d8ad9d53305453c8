/*
 * Serializable type with no mapped fields, apart from serialVersionUID.
 */
package com.dalvotor.yellowpages.entity;

import java.io.Serializable;

/**
 * The "fileInfo" object of an UPDATE_VERSION reply. It is passed along but never read, so no
 * field is mapped.
 */
public class FileEntity implements Serializable {
	private static final long serialVersionUID = 1620395817442236058L;
}
