package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for xUtils 2 WhereBuilder: a one-condition WHERE clause whose value is an SQL parameter.
 * A null value with "=" becomes IS NULL.
 */
public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	private WhereBuilder() {
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		WhereBuilder w = new WhereBuilder();
		String o = op.trim();
		w.sql.append('"').append(columnName).append("\" ");
		if (value == null && "=".equals(o)) {
			w.sql.append("IS NULL");
		} else {
			w.sql.append(o).append(" ?");
			w.args.add(value);
		}
		return w;
	}

	/** The parameter values, in the order of the ? marks. */
	public List<Object> getArgs() {
		return args;
	}

	/** The clause without the WHERE keyword. */
	@Override
	public String toString() {
		return sql.toString();
	}
}
