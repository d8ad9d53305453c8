package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for xUtils 2 Selector: which rows of an entity's table DbUtils.findFirst/findAll read.
 */
public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private final List<String> orders = new ArrayList<String>();
	private int limit = -1;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		where = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Selector orderBy(String columnName) {
		return orderBy(columnName, false);
	}

	public Selector orderBy(String columnName, boolean desc) {
		orders.add('"' + columnName + (desc ? "\" DESC" : "\""));
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public WhereBuilder getWhereBuilder() {
		return where;
	}

	/** The SQL after "SELECT * FROM table": WHERE, ORDER BY and LIMIT parts. */
	public String getClauses() {
		StringBuilder sb = new StringBuilder();
		if (where != null) {
			sb.append(" WHERE ").append(where);
		}
		if (!orders.isEmpty()) {
			sb.append(" ORDER BY ").append(String.join(", ", orders));
		}
		if (limit >= 0) {
			sb.append(" LIMIT ").append(limit);
		}
		return sb.toString();
	}
}
