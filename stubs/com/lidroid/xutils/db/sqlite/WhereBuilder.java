package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for xUtils 2 WhereBuilder: a WHERE clause whose values are SQL parameters. A null value
 * with "=" or "!=" becomes IS NULL / IS NOT NULL.
 */
public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	private WhereBuilder() {
	}

	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().append(null, columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		return append("AND", columnName, op, value);
	}

	public WhereBuilder or(String columnName, String op, Object value) {
		return append("OR", columnName, op, value);
	}

	private WhereBuilder append(String join, String columnName, String op, Object value) {
		if (join != null) {
			sql.append(' ').append(join).append(' ');
		}
		String o = op.trim();
		sql.append('"').append(columnName).append("\" ");
		if (value == null && "=".equals(o)) {
			sql.append("IS NULL");
		} else if (value == null && ("!=".equals(o) || "<>".equals(o))) {
			sql.append("IS NOT NULL");
		} else {
			sql.append(o).append(" ?");
			args.add(value);
		}
		return this;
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
