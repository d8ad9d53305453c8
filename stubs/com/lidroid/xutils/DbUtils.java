package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for xUtils 2 DbUtils: a small ORM on android.database.sqlite.
 * <p>
 * Columns are the non-static, non-@Transient fields of the entity and its superclasses whose type
 * is int/long/short/byte/boolean (INTEGER, boolean as 0/1), float/double (REAL), String/char (TEXT),
 * Date (INTEGER ms) or byte[] (BLOB); the column name is the field name. Fields of any other type
 * are not stored. The primary key is the @Id field, else a field named "id" or "_id"; an int/long
 * key is AUTOINCREMENT unless @NoAutoIncrement, and is set on the entity after an insert. A table
 * is created (then its @Table.execAfterTableCreated SQL run) on the first write; reads and deletes
 * of a missing table find nothing. A NULL column leaves the field's initial value. Values always go
 * in as SQL parameters; failures throw DbException.
 */
public class DbUtils {
	private static final Map<String, DbUtils> DAOS = new HashMap<String, DbUtils>();
	private static final Map<Class<?>, TableInfo> TABLES = new HashMap<Class<?>, TableInfo>();

	private final SQLiteDatabase db;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static DbUtils create(Context context) {
		return create(context, "xUtils.db");
	}

	/** One instance per open database file. */
	public static synchronized DbUtils create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getPath();
		DbUtils dao = DAOS.get(path);
		if (dao == null || !dao.db.isOpen()) {
			dao = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			DAOS.put(path, dao);
		}
		return dao;
	}

	public boolean tableIsExist(Class<?> entityType) throws DbException {
		return run(() -> exists(table(entityType).name));
	}

	public <T> T findFirst(Class<T> entityType) throws DbException {
		return findFirst(Selector.from(entityType));
	}

	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		return run(() -> {
			TableInfo t = table(selector.getEntityType());
			List<T> list = new ArrayList<T>();
			if (!exists(t.name)) {
				return list;
			}
			WhereBuilder where = selector.getWhereBuilder();
			List<Object> args = where == null ? Collections.emptyList() : where.getArgs();
			String[] sargs = new String[args.size()];
			for (int i = 0; i < sargs.length; i++) {
				sargs[i] = String.valueOf(toDb(args.get(i)));
			}
			Constructor<?> cons = t.type.getDeclaredConstructor();
			cons.setAccessible(true);
			try (Cursor c = db.rawQuery("SELECT * FROM \"" + t.name + "\"" + selector.getClauses(), sargs)) {
				while (c.moveToNext()) {
					Object entity = cons.newInstance();
					for (Field f : t.fields) {
						int i = c.getColumnIndex(t.column(f));
						Object v = i < 0 ? null : fromCursor(c, i, f.getType());
						if (v != null) {
							f.set(entity, v);
						}
					}
					list.add((T) entity);
				}
			}
			return list;
		});
	}

	/** Inserts the entity (an auto-increment key is generated and set on it). */
	public void save(Object entity) throws DbException {
		run(() -> {
			TableInfo t = ensureTable(entity.getClass());
			insert(t, entity, "INSERT");
			return null;
		});
	}

	/** Inserts when the auto-increment key is 0, else updates that row; other keys: INSERT OR REPLACE. */
	public void saveOrUpdate(Object entity) throws DbException {
		run(() -> {
			saveOrUpdate(ensureTable(entity.getClass()), entity);
			return null;
		});
	}

	/** saveOrUpdate of every entity, in one transaction. */
	public void saveOrUpdateAll(List<?> entities) throws DbException {
		if (entities == null || entities.isEmpty()) {
			return;
		}
		run(() -> {
			for (Object e : entities) {
				ensureTable(e.getClass());
			}
			db.beginTransaction();
			try {
				for (Object e : entities) {
					saveOrUpdate(table(e.getClass()), e);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return null;
		});
	}

	/** Updates the given columns (all when none given) of the row with the entity's key. */
	public void update(Object entity, String... updateColumnNames) throws DbException {
		run(() -> {
			TableInfo t = table(entity.getClass());
			if (!exists(t.name)) {
				return null;
			}
			update(t, entity, WhereBuilder.b(t.column(t.idField()), "=", idOf(t, entity)), updateColumnNames);
			return null;
		});
	}

	/** Updates the given columns (all when none given) of the rows matching whereBuilder. */
	public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames) throws DbException {
		run(() -> {
			update(table(entity.getClass()), entity, whereBuilder, updateColumnNames);
			return null;
		});
	}

	public void delete(Object entity) throws DbException {
		if (entity != null) {
			run(() -> {
				TableInfo t = table(entity.getClass());
				return exists(t.name) ? delete(t, WhereBuilder.b(t.column(t.idField()), "=", idOf(t, entity))) : null;
			});
		}
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		run(() -> delete(table(entityType), whereBuilder));
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		run(() -> delete(table(entityType), null));
	}

	public void deleteById(Class<?> entityType, Object idValue) throws DbException {
		run(() -> {
			TableInfo t = table(entityType);
			return delete(t, WhereBuilder.b(t.column(t.idField()), "=", idValue));
		});
	}

	public void dropTable(Class<?> entityType) throws DbException {
		run(() -> exec("DROP TABLE IF EXISTS \"" + table(entityType).name + "\"", null, false));
	}

	// ------------------------------------------------------------------ internals

	private interface Op<R> {
		R run() throws Exception;
	}

	private static <R> R run(Op<R> op) throws DbException {
		try {
			return op.run();
		} catch (DbException e) {
			throw e;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private boolean exists(String name) {
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
				new String[] { name })) {
			return c.moveToFirst() && c.getInt(0) > 0;
		}
	}

	/** Creates the table when missing (never call inside a transaction). */
	private synchronized TableInfo ensureTable(Class<?> type) throws DbException {
		TableInfo t = table(type);
		if (!exists(t.name)) {
			StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(t.name).append("\" (");
			for (Field f : t.fields) {
				sb.append(f == t.fields.get(0) ? "" : ", ").append('"').append(t.column(f)).append("\" ")
						.append(sqlType(f.getType()));
				if (f == t.id) {
					sb.append(t.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				}
			}
			exec(sb.append(')').toString(), null, false);
			if (t.afterCreate.trim().length() > 0) {
				exec(t.afterCreate, null, false);
			}
		}
		return t;
	}

	private void saveOrUpdate(TableInfo t, Object entity) throws Exception {
		if (t.autoId && idValue(t, entity) != null) {
			update(t, entity, WhereBuilder.b(t.column(t.idField()), "=", idOf(t, entity)));
		} else {
			insert(t, entity, t.autoId || t.id == null ? "INSERT" : "INSERT OR REPLACE");
		}
	}

	private void insert(TableInfo t, Object entity, String verb) throws Exception {
		List<String> cols = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (Field f : t.fields) {
			if (!(t.autoId && f == t.id)) {
				cols.add('"' + t.column(f) + '"');
				args.add(f.get(entity));
			}
		}
		String marks = String.join(",", Collections.nCopies(cols.size(), "?"));
		long rowId = exec(verb + " INTO \"" + t.name + "\" (" + String.join(",", cols) + ") VALUES (" + marks + ")",
				args, true);
		if (t.autoId) {
			t.id.set(entity, t.id.getType() == int.class || t.id.getType() == Integer.class ? (Object) (int) rowId
					: (Object) rowId);
		}
	}

	private void update(TableInfo t, Object entity, WhereBuilder where, String... names) throws Exception {
		if (!exists(t.name)) {
			return;
		}
		List<Field> fields = new ArrayList<Field>();
		if (names == null || names.length == 0) {
			fields.addAll(t.fields);
			fields.remove(t.id);
		} else {
			for (String name : names) {
				fields.add(t.field(name));
			}
		}
		StringBuilder sb = new StringBuilder("UPDATE \"").append(t.name).append("\" SET ");
		List<Object> args = new ArrayList<Object>();
		for (Field f : fields) {
			sb.append(args.isEmpty() ? "" : ", ").append('"').append(t.column(f)).append("\" = ?");
			args.add(f.get(entity));
		}
		if (args.isEmpty()) {
			return;
		}
		sb.append(" WHERE ").append(where);
		args.addAll(where.getArgs());
		exec(sb.toString(), args, false);
	}

	private Object delete(TableInfo t, WhereBuilder where) throws DbException {
		if (exists(t.name)) {
			exec("DELETE FROM \"" + t.name + "\"" + (where == null ? "" : " WHERE " + where),
					where == null ? null : where.getArgs(), false);
		}
		return null;
	}

	/** Runs one statement with bound values; returns the new row id for an insert. */
	private long exec(String sql, List<Object> args, boolean insert) {
		SQLiteStatement st = db.compileStatement(sql);
		try {
			for (int i = 0; args != null && i < args.size(); i++) {
				Object v = toDb(args.get(i));
				if (v == null) {
					st.bindNull(i + 1);
				} else if (v instanceof Double || v instanceof Float) {
					st.bindDouble(i + 1, ((Number) v).doubleValue());
				} else if (v instanceof Number) {
					st.bindLong(i + 1, ((Number) v).longValue());
				} else if (v instanceof byte[]) {
					st.bindBlob(i + 1, (byte[]) v);
				} else {
					st.bindString(i + 1, v.toString());
				}
			}
			return insert ? st.executeInsert() : st.executeUpdateDelete();
		} finally {
			st.close();
		}
	}

	/** The key value; DbException when there is none (0 counts as none for an auto-increment key). */
	private static Object idOf(TableInfo t, Object entity) throws Exception {
		Object id = idValue(t, entity);
		if (id == null) {
			throw new DbException("this entity[" + entity.getClass() + "]'s id value is null");
		}
		return id;
	}

	private static Object idValue(TableInfo t, Object entity) throws Exception {
		Object v = t.idField().get(entity);
		return t.autoId && v instanceof Number && ((Number) v).longValue() == 0 ? null : v;
	}

	private static Object toDb(Object v) {
		if (v instanceof Boolean) {
			return (Boolean) v ? 1 : 0;
		}
		if (v instanceof Date) {
			return ((Date) v).getTime();
		}
		return v instanceof Character ? v.toString() : v;
	}

	private static Object fromCursor(Cursor c, int i, Class<?> type) {
		if (c.isNull(i)) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return c.getInt(i);
		} else if (type == long.class || type == Long.class) {
			return c.getLong(i);
		} else if (type == short.class || type == Short.class) {
			return c.getShort(i);
		} else if (type == byte.class || type == Byte.class) {
			return (byte) c.getInt(i);
		} else if (type == boolean.class || type == Boolean.class) {
			return c.getInt(i) != 0;
		} else if (type == float.class || type == Float.class) {
			return c.getFloat(i);
		} else if (type == double.class || type == Double.class) {
			return c.getDouble(i);
		} else if (type == char.class || type == Character.class) {
			String s = c.getString(i);
			return s.isEmpty() ? null : s.charAt(0);
		} else if (type == java.sql.Date.class) {
			return new java.sql.Date(c.getLong(i));
		} else if (type == Date.class) {
			return new Date(c.getLong(i));
		} else if (type == byte[].class) {
			return c.getBlob(i);
		}
		return c.getString(i);
	}

	/** SQL type of a stored field type, or null when fields of that type are not stored. */
	private static String sqlType(Class<?> type) {
		if (Arrays.asList(int.class, Integer.class, long.class, Long.class, short.class, Short.class, byte.class,
				Byte.class, boolean.class, Boolean.class, Date.class, java.sql.Date.class).contains(type)) {
			return "INTEGER";
		}
		if (Arrays.asList(float.class, Float.class, double.class, Double.class).contains(type)) {
			return "REAL";
		}
		if (type == String.class || type == char.class || type == Character.class) {
			return "TEXT";
		}
		return type == byte[].class ? "BLOB" : null;
	}

	private static TableInfo table(Class<?> type) {
		synchronized (TABLES) {
			TableInfo t = TABLES.get(type);
			if (t == null) {
				t = new TableInfo(type);
				TABLES.put(type, t);
			}
			return t;
		}
	}

	/** Table name, columns and key of an entity class. */
	private static final class TableInfo {
		final Class<?> type;
		final String name;
		final String afterCreate;
		final List<Field> fields = new ArrayList<Field>();
		final Map<Field, String> columns = new HashMap<Field, String>();
		Field id;
		boolean autoId;

		TableInfo(Class<?> type) {
			this.type = type;
			Table table = type.getAnnotation(Table.class);
			name = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
			afterCreate = table == null ? "" : table.execAfterTableCreated();
			LinkedHashSet<String> seen = new LinkedHashSet<String>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(Transient.class)
							|| sqlType(f.getType()) == null) {
						continue;
					}
					Id ann = f.getAnnotation(Id.class);
					String col = ann != null && ann.column().length() > 0 ? ann.column() : f.getName();
					if (seen.add(col)) {
						f.setAccessible(true);
						fields.add(f);
						columns.put(f, col);
						if (ann != null && id == null) {
							id = f;
						}
					}
				}
			}
			for (Field f : fields) {
				if (id == null && ("id".equals(f.getName()) || "_id".equals(f.getName()))) {
					id = f;
				}
			}
			Class<?> k = id == null ? null : id.getType();
			autoId = (k == int.class || k == Integer.class || k == long.class || k == Long.class)
					&& !id.isAnnotationPresent(NoAutoIncrement.class);
		}

		String column(Field f) {
			return columns.get(f);
		}

		Field idField() throws DbException {
			if (id == null) {
				throw new DbException("table " + name + " has no id");
			}
			return id;
		}

		Field field(String column) throws DbException {
			for (Field f : fields) {
				if (column.equals(columns.get(f))) {
					return f;
				}
			}
			throw new DbException("no column " + column + " in " + name);
		}
	}
}
