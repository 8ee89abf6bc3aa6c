/*
 * Test user entity over test_member whose key, UserKey, is a Long read and written directly in
 * m_properties. Nickname is its only own column; username, password and login fields are handled
 * by UserEntity. The load and save hooks map just these two columns.
 */
package com.valdatra.entity;

import com.valdatra.database.Database;

import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * The test application's user entity over test_member, keyed by security_users.user_key.
 */
public class Member extends UserEntity {

	public Member() {}
	public Member(Long pk) { super(pk); }

	public Database getDatabase() { return new Database(); }
	public String getDbTableName() { return "test_member"; }
	public String getPKName() { return "user_key"; }
	public Long getPK() {
		Object value = m_properties.get("UserKey");
		return (value instanceof Long) ? (Long) value : null;
	}
	public void setPK(Long pk) { setUserKey(pk); }
	/**
	 * Narrows the Long key to an Integer, or returns null when no key is set.
	 */
	public Integer getUserKey() { return (getPK() == null) ? null : new Integer(getPK().intValue()); }
	public void setUserKey(Long value) { m_properties.put("UserKey", value); }
	public void delete() throws Exception { doDelete(); }

	public String getNickname() throws Exception { return getTypeString("Nickname"); }
	public void setNickname(String value) { setTypeString("Nickname", value); }

	protected void setFromResultSet(ResultSet rs) throws Exception {
		m_properties.put("UserKey", new Long(rs.getLong("user_key")));
		// A NULL nickname is passed through checkNullObject before being stored.
		m_properties.put("Nickname", checkNullObject(rs.getString("nickname")));
	}

	protected Hashtable getHashtableRecord() throws Exception {
		Hashtable record = new Hashtable();
		// The record always carries user_key, but carries nickname only when that property was set
		// or loaded.
		record.put("user_key", getPK());
		if (m_properties.containsKey("Nickname"))
			record.put("nickname", m_properties.get("Nickname"));
		return record;
	}
}
