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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for xUtils 2 DbUtils: a small ORM on android.database.sqlite.
 * <p>
 * Columns are the non-static, non-@Transient fields of the entity and its superclasses whose type
 * is int/long (INTEGER) or String (TEXT); the column name is the field name. Fields of any other
 * type are not stored. The primary key is the @Id field; an int/long key is AUTOINCREMENT unless the
 * field is @NoAutoIncrement, and is set on the entity after an insert. On the first write a table is
 * created and its @Table.execAfterTableCreated SQL run; reads and deletes of a missing table find
 * nothing. A NULL column leaves the field's initial value. Values always go in as SQL parameters;
 * failures throw DbException.
 */
public class DbUtils {
	private static final Map<String, DbUtils> DAOS = new HashMap<String, DbUtils>();
	private static final Map<Class<?>, TableInfo> TABLES = new HashMap<Class<?>, TableInfo>();

	private final SQLiteDatabase db;

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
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
				// A missing table gives an empty list here, where xUtils 2 findAll returns null;
				// findFirst gives null in both.
				return list;
			}
			WhereBuilder where = selector.getWhereBuilder();
			List<Object> args = where == null ? Collections.emptyList() : where.getArgs();
			String[] sargs = new String[args.size()];
			for (int i = 0; i < sargs.length; i++) {
				sargs[i] = String.valueOf(args.get(i));
			}
			Constructor<?> cons = t.type.getDeclaredConstructor();
			cons.setAccessible(true);
			try (Cursor c = db.rawQuery("SELECT * FROM \"" + t.name + "\"" + selector.getClauses(), sargs)) {
				while (c.moveToNext()) {
					Object entity = cons.newInstance();
					for (Field f : t.fields) {
						int i = c.getColumnIndex(f.getName());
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
			// Unlike xUtils 2, whose save leaves the entity's key alone and leaves that to
			// saveBindingId, insert here writes the generated key back into the entity.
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
			update(t, entity, WhereBuilder.b(t.idField().getName(), "=", idOf(t, entity)), updateColumnNames);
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
				return exists(t.name) ? delete(t, WhereBuilder.b(t.idField().getName(), "=", idOf(t, entity))) : null;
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
			return delete(t, WhereBuilder.b(t.idField().getName(), "=", idValue));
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
				sb.append(f == t.fields.get(0) ? "" : ", ").append('"').append(f.getName()).append("\" ")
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
			update(t, entity, WhereBuilder.b(t.idField().getName(), "=", idOf(t, entity)));
		} else {
			insert(t, entity, t.autoId || t.id == null ? "INSERT" : "INSERT OR REPLACE");
		}
	}

	private void insert(TableInfo t, Object entity, String verb) throws Exception {
		List<String> cols = new ArrayList<String>();
		List<Object> args = new ArrayList<Object>();
		for (Field f : t.fields) {
			if (!(t.autoId && f == t.id)) {
				cols.add('"' + f.getName() + '"');
				args.add(f.get(entity));
			}
		}
		String marks = String.join(",", Collections.nCopies(cols.size(), "?"));
		long rowId = exec(verb + " INTO \"" + t.name + "\" (" + String.join(",", cols) + ") VALUES (" + marks + ")",
				args, true);
		if (t.autoId) {
			t.id.set(entity, t.id.getType() == int.class ? (Object) (int) rowId : (Object) rowId);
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
			sb.append(args.isEmpty() ? "" : ", ").append('"').append(f.getName()).append("\" = ?");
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
				Object v = args.get(i);
				if (v == null) {
					st.bindNull(i + 1);
				} else if (v instanceof Number) {
					st.bindLong(i + 1, ((Number) v).longValue());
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

	private static Object fromCursor(Cursor c, int i, Class<?> type) {
		if (c.isNull(i)) {
			return null;
		}
		return type == int.class ? (Object) c.getInt(i) : type == long.class ? (Object) c.getLong(i) : c.getString(i);
	}

	/** SQL type of a stored field type, or null when fields of that type are not stored. */
	private static String sqlType(Class<?> type) {
		// xUtils 2 also stores boolean, float, double, Date and other types through its column
		// converters; here those types give null, so their fields are skipped.
		return type == int.class || type == long.class ? "INTEGER" : type == String.class ? "TEXT" : null;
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
		Field id;
		boolean autoId;

		TableInfo(Class<?> type) {
			this.type = type;
			Table table = type.getAnnotation(Table.class);
			name = table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_');
			afterCreate = table == null ? "" : table.execAfterTableCreated();
			Set<String> seen = new HashSet<String>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(Transient.class)
							|| sqlType(f.getType()) == null || !seen.add(f.getName())) {
						continue;
					}
					f.setAccessible(true);
					fields.add(f);
					if (id == null && f.isAnnotationPresent(Id.class)) {
						id = f;
					}
				}
			}
			autoId = id != null && id.getType() != String.class && !id.isAnnotationPresent(NoAutoIncrement.class);
		}

		Field idField() throws DbException {
			if (id == null) {
				throw new DbException("table " + name + " has no id");
			}
			return id;
		}

		Field field(String column) throws DbException {
			for (Field f : fields) {
				if (column.equals(f.getName())) {
					return f;
				}
			}
			throw new DbException("no column " + column + " in " + name);
		}
	}
}
