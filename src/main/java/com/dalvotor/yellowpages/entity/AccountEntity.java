/*
 * Database row for one account name, stored in the "account" table with the name itself as the
 * key.
 */
package com.dalvotor.yellowpages.entity;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A username that logged in or registered here, offered as a suggestion on the login screen.
 */
@Table(name = "account")
public class AccountEntity {

	/**
	 * 登录账号，数据库主键
	 */
	@Id
	@NoAutoIncrement
	private String account;

	/**
	 * No-argument constructor for instances created by reflection when DbUtils reads rows.
	 */
	public AccountEntity() {
	}

	public AccountEntity(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}

}
