package com.lidroid.xutils.exception;

/**
 * Stand-in for xUtils 2 DbException: any failure of DbUtils.
 */
public class DbException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbException(String detailMessage) {
		super(detailMessage);
	}

	public DbException(Throwable throwable) {
		super(throwable);
	}
}
