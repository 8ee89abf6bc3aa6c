/*
 * Maps test_item rows to capitalized property names stored in m_properties, and keeps the Tags
 * property as a Vector backed by test_item_tag. Loading goes through setFromResultSet, which turns
 * each column into a property and SQL NULLs into typed markers. Saving goes through
 * getHashtableRecord, which takes changed properties plus the key, leaves out Tags and converts
 * names to column names. The foreign-value hooks tell Entity which link table and columns hold the
 * tags.
 */
package com.valdatra.entity;

import com.valdatra.database.Database;
import com.valdatra.util.Util;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The test application's entity over test_item, with its tags in the link table test_item_tag.
 */
public class Item extends Entity {

	public Item() {}
	public Item(Long pk) { super(pk); }

	/**
	 * Every call returns a new Database.
	 */
	public Database getDatabase() { return new Database(); }
	public String getDbTableName() { return "test_item"; }
	public String getPKName() { return "item_id"; }
	public Long getPK() { return getItemId(); }
	public void setPK(Long pk) { setItemId(pk); }
	public void delete() throws Exception { doDelete(); }

	public Long getItemId() {
		// The key is read straight from m_properties, so an unset key or a null marker gives null.
		Object value = m_properties.get("ItemId");
		return (value instanceof Long) ? (Long) value : null;
	}
	public void setItemId(Long value) { setTypeLong("ItemId", value); }

	public String getTitle() throws Exception { return getTypeString("Title"); }
	public void setTitle(String value) { setTypeString("Title", value); }
	public BigDecimal getPrice() throws Exception { return getTypeBigDecimal("Price"); }
	public void setPrice(BigDecimal value) { setTypeBigDecimal("Price", value); }
	public Integer getQty() throws Exception { return getTypeInteger("Qty"); }
	public void setQty(Integer value) { setTypeInteger("Qty", value); }
	public String getColors() throws Exception { return getTypeString("Colors"); }
	public void setColors(String value) { setTypeString("Colors", value); }
	public Date getDateCreated() throws Exception { return getTypeDate("DateCreated"); }
	public void setDateCreated(Date value) { setTypeDate("DateCreated", value); }
	public Boolean getActive() throws Exception { return getTypeBoolean("Active"); }
	public void setActive(Boolean value) { setTypeBoolean("Active", value); }
	public String getDocument() throws Exception { return getTypeString("Document"); }
	public void setDocument(String value) { setTypeString("Document", value); }
	public Vector getTags() throws Exception { return getTypeForeignValues("Tags"); }
	public void setTags(Vector value) { setTypeForeignValues("Tags", value); }

	/**
	 * Builds an array of the same length with each property name converted by Util.toUnderscore.
	 */
	public String[] convertPropertiesToFieldNames(String[] propertyNames) {
		String[] fields = new String[propertyNames.length];
		for (int i = 0; i < fields.length; i++)
			fields[i] = Util.toUnderscore(propertyNames[i]);
		return fields;
	}

	protected void setFromResultSet(ResultSet rs) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			String property = Util.toBeanName(md.getColumnLabel(i));
			// Uppercases the first letter of the bean name so keys match the getters' names, such
			// as "Title".
			property = property.substring(0, 1).toUpperCase() + property.substring(1);
			Object value = rs.getObject(i);
			// Timestamps become plain java.util.Date objects with the same millisecond value, so
			// loaded values compare as Date.
			if (value instanceof java.sql.Timestamp)
				value = new Date(((Date) value).getTime());
			// A SQL NULL is stored as a typed marker rather than removed: INTEGER and BIT columns
			// get NULL_INTEGER, TIMESTAMP gets NULL_DATE and anything else NULL_OBJECT.
			if (value == null) {
				int type = md.getColumnType(i);
				value = (type == Types.INTEGER || type == Types.BIT) ? (Object) NULL_INTEGER
						: (type == Types.TIMESTAMP) ? (Object) NULL_DATE : (Object) NULL_OBJECT;
			}
			m_properties.put(property, value);
		}
	}

	protected Hashtable getHashtableRecord() throws Exception {
		Hashtable record = new Hashtable();
		for (Enumeration e = m_properties.keys(); e.hasMoreElements();) {
			String property = (String) e.nextElement();
			// Tags are skipped because they live in test_item_tag. ItemId is always included so
			// the record carries the key, while other unchanged properties are left out, so an
			// update writes only changed columns.
			if (!property.equals("Tags") && (hasPropertyChanged(property) || property.equals("ItemId")))
				record.put(convertPropertyToFieldName(property), m_properties.get(property));
		}
		return record;
	}

	/**
	 * Compares the column name, not the property name, so only "colors" is treated as a
	 * multi-value string.
	 */
	public boolean isPropertyMultiValue(String property) { return "colors".equals(property); }

	public Vector getForeignPropertyNames() {
		Vector names = new Vector();
		names.add("Tags");
		return names;
	}
	/**
	 * Every foreign property maps to test_item_tag, joined on item_id to this item's key, with its
	 * values in column tag.
	 */
	public String getForeignTableName(String property) { return "test_item_tag"; }
	public Long getForeignKey(String property) { return getPK(); }
	public String getForeignKeyName(String property) { return "item_id"; }
	public String getLinkKeyName(String property) { return "tag"; }

	/**
	 * Collects column 1 of every row in result order and stores the Vector under the property,
	 * replacing any earlier list.
	 */
	public void setForeignValuesFromResultSet(String property, ResultSet rs) throws Exception {
		Vector values = new Vector();
		while (rs.next())
			values.add(rs.getString(1));
		m_properties.put(property, values);
	}
}
