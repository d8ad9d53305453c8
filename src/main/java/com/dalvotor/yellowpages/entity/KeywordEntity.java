/*
 * Maps one row of the keyword table through xUtils annotations. The name is the primary key, so
 * saving the same name again replaces the row, and its time becomes the one the newer constructor
 * call recorded.
 */
package com.dalvotor.yellowpages.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A search history keyword, keyed by name. Saving a name again refreshes its time.
 */
@Table(name = "keyword")
public class KeywordEntity {

	/**
	 * 关键字，数据库主键
	 */
	@Id
	@NoAutoIncrement
	private String name;
	private long time;// 搜索时间，毫秒

	public KeywordEntity() {
	}

	public KeywordEntity(String name) {
		this.name = name;
		// The time is taken once, in milliseconds, when the object is built; a keyword made from
		// the empty constructor keeps time 0.
		this.time = System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

}
