/*
 * Base class for database-backed records. It keeps each property value in a Hashtable keyed by
 * name, and stores marker objects where a value is null. It records which names were modified and
 * loads the full row the first time a getter finds a property missing. save() writes an insert or
 * an update, then rewrites the ordered link rows held in separate foreign tables. Subclasses
 * supply the table name, the primary key, and the conversion to and from a ResultSet and a
 * Hashtable record. The static getEntities methods run a query and clone a prototype entity for
 * each returned row.
 */
package com.valdatra.entity;

import com.valdatra.database.Database;
import com.valdatra.database.NullBigDecimal;
import com.valdatra.database.NullDate;
import com.valdatra.database.NullFloat;
import com.valdatra.database.NullInteger;
import com.valdatra.database.NullLong;
import com.valdatra.database.NullObject;
import com.valdatra.search.SearchInfo;
import com.valdatra.util.Config;
import com.valdatra.util.StringCleaner;
import com.valdatra.util.Util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;

public abstract class Entity implements Cloneable, Serializable{
	//+++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Variables
	private static Logger m_log = Config.getLogger(Entity.class);
	/**
	 * An absent key means "not loaded yet" to checkLoadStatus. A null marker means "loaded and
	 * null", because a Hashtable cannot hold null values.
	 */
	protected Hashtable m_properties = new Hashtable();

	// Markers stored in place of null property values.
	public static final NullInteger NULL_INTEGER = new NullInteger();
	public static final NullFloat NULL_FLOAT = new NullFloat();
	public static final NullBigDecimal NULL_BIG_DECIMAL = new NullBigDecimal();
	public static final NullLong NULL_LONG = new NullLong();
	public static final NullDate NULL_DATE = new NullDate();
	/**
	 * The string, float, big decimal and long setters all store NULL_OBJECT, and their getters
	 * test instanceof NullObject to turn it back into null.
	 */
	public static final NullObject NULL_OBJECT = new NullObject();
	
	//+++++++++++++++++++
	// Database selection

	public abstract Database getDatabase();

	/**
	 * Cause all database read and write methods to use the given
	 * database pool.
	 * 
	 * @param table
	 */
	public void overrideDatabase(Database table) {
		// One pool serves both directions, so reads see what writes just stored.
		overrideDatabaseForRead(table);
		overrideDatabaseForWrite(table);
	}
	
	/**
	 * Cause all database read methods to use the given database pool.
	 * 
	 * @param table
	 */
	public void overrideDatabaseForRead(Database table) {
		m_overrideDatabaseForRead = table;
	}
	
	/**
	 * Cause all database write methods to use the given database pool.
	 * 
	 * @param table
	 */
	public void overrideDatabaseForWrite(Database table) {
		m_overrideDatabaseForWrite = table;
	}
	
	/**
	 * Returns the read override when one is set, otherwise the subclass's getDatabase().
	 * loadFullInfo, loadInfo, loadForeignValues, getRecordCount and getEntities all obtain their
	 * pool here, so one override redirects all of them.
	 */
	public Database databaseForRead() {
		if (m_overrideDatabaseForRead != null)
			return m_overrideDatabaseForRead;
		return getDatabase();
	}
	
	/**
	 * Write counterpart used by save, forceInsert, delayedInsert, doDelete and nextSequenceNumber.
	 */
	public Database databaseForWrite() {
		if (m_overrideDatabaseForWrite != null)
			return m_overrideDatabaseForWrite;
		return getDatabase();
	}

	/** 
	 * Database used for reads in place of getDatabase(), when set.
	 */
	protected Database m_overrideDatabaseForRead;
	
	/** 
	 * Database used for writes in place of getDatabase(), when set.
	 */
	protected Database m_overrideDatabaseForWrite;

	//++++++++++++++++++++++++++++++++++++++++++++++++++
	// Error methods
	public static final int NO_ERRORS = 0;
	/**
	 * Loads set this when no row comes back. The code then keeps its value across later calls,
	 * because only setLastErrorCode changes it.
	 */
	public static final int ERROR_RECORD_NOT_FOUND = 1;
	
	protected int m_lastErrorCode = NO_ERRORS;

	//+++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Default constructor
	public Entity() {
	}

	//+++++++++++++++++++++++++++++++++++++++++++++++++++++

	public Entity(Long primaryKey) {
		// setPK is the subclass override. It runs here before the subclass's own field
		// initializers, although m_properties already exists because Entity's fields are
		// initialized first.
		setPK(primaryKey);
	}
	
	//+++++++++++++++++++++++++++++++++++++++++++++++++++++
	public boolean equals(Object other) {
		// Entities match only when they are of exactly the same class and have equal primary keys.
		// A subclass instance never equals a parent-class instance.
		try {
			if (!other.getClass().equals(this.getClass())) {
					return false;			
			}
			Long pk1 = getPK();
			Long pk2 = ((Entity) other).getPK();
			// With both keys null this falls to Object identity, so two unsaved entities are equal
			// only when they are the same instance.
			if (pk1 == null && pk2 == null) {
				return super.equals(other);
			}
			if ((pk1 == null && pk2 != null) || (pk1 != null && pk2 == null)) {
				return false;
			}			
			return pk1.equals(pk2);
		} catch (Exception e){
			return false;
		}
	}

	//+++++++++++++++++++++++++++++++++++++++++++++++++++++
	protected void setLastErrorCode(int errorCode) {
		m_lastErrorCode = errorCode;
	}
	public int getLastErrorCode() {
		return m_lastErrorCode;
	}

	//+++++++++++++++++++++++++++++++++++++++++++++++++++++  
	// Changing properties methods
	protected Hashtable m_modifiedProperties = new Hashtable();

	/**
	 * When false, setters still store values but record nothing, so save() treats those changes as
	 * absent.
	 */
	protected boolean m_shouldTrackModifications = true;

	protected boolean getShouldTrackModifications() {
		return m_shouldTrackModifications;
	}

	protected void setShouldTrackModifications(boolean shouldTrackModifications) {
		m_shouldTrackModifications = shouldTrackModifications;
	}
	
	/**
	 * Should ONLY be used when all auto-loaded properties should be saved!
	 *   Rather then generate modification notes for each property, this 
	 *   will go through existing loaded or set properties and assume
	 *   change is occurring.  NULL_OBJECT properties are NOT setup for
	 *   save
	 */
	public void noteModificationAllProperties() {
		String propertyName = "";
		Enumeration e = m_properties.keys();
		while (e.hasMoreElements()) {
			propertyName = (String) e.nextElement();
			Object property = m_properties.get(propertyName);

			// Saving a NULL_OBJECT property would write its value as null
			if (property instanceof NullObject) continue;
			// Marks the name directly, bypassing m_shouldTrackModifications, so this works even
			// while tracking is switched off.
			m_modifiedProperties.put(propertyName, Boolean.TRUE);
		}
	}
	protected void noteModification(String propertyName) {
		if (getShouldTrackModifications()) {
			m_modifiedProperties.put(propertyName, Boolean.TRUE);
		}
	}

	/**
	 * A name that was marked modified but whose value is no longer in m_properties is not counted
	 * here.
	 */
	protected boolean hasPropertyChanged(String propertyName) {
		// A property counts as changed only when it was modified and still holds a value
		if ( (m_modifiedProperties.containsKey(propertyName)) && (m_properties.containsKey(propertyName)) )
			return true;
		else
			return false;
	}

	/**
	 * save() does nothing unless this is true. setTypeBoVector never adds a mark, so it alone
	 * cannot trigger a save.
	 */
	public boolean havePropertiesChanged() {
		if (m_modifiedProperties.size() >0)
			return true;
		else
			return false;
	}
	
	//++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Primitive {Set|Get}*Property() methods
	
	// This puts the value in as is.  Problems with smart quotes,
	// etc will not be corrected or canonicalized.  Most of the
	// time, you probably want to use setTypeString().
	protected void setTypeRawString(String propertyName, String value) {
		noteModification(propertyName);
		// Null becomes an empty string rather than a marker, so getTypeString later returns ""
		// instead of null for this property.
		if (value == null) value = "";
		m_properties.put(propertyName, value);
	}
	
	/**
	 * Corrects typical problems with text that is entered via
	 * user input. See <code>StringCleaner.replaceSmartQuotes</code>.
	 * 
	 * @param propertyName
	 * @param value
	 */
	protected void setTypeString(String propertyName, String value) {
		noteModification(propertyName);
		if (value == null) {
			// The marker makes getTypeString return null while still showing the property as
			// loaded, so no load is triggered.
			m_properties.put(propertyName, NULL_OBJECT);
		} else {
			// Only non-null values are cleaned; the raw variant above skips this step.
			value = StringCleaner.replaceSmartQuotes(value);
			m_properties.put(propertyName, value);
		}
	}

	protected String getTypeString(String propertyName) throws Exception {
		// May run loadFullInfo when the name is absent, which is why every typed getter declares
		// Exception.
		checkLoadStatus(propertyName);

		String ret = null;
		if (m_properties.containsKey(propertyName)){
			Object property = m_properties.get(propertyName);
			// The result is null both for the marker and for a name that is still absent after the
			// load attempt.
			if(property instanceof NullObject) {
				return null;
			}

			// Throws ClassCastException if a different type was stored under this name.
			ret = (String) property;
		}
		return ret;
	}

	protected void setTypeInteger(String propertyName, Integer value) {
		noteModification(propertyName);
		if (value == null) {
			m_properties.put(propertyName, NULL_INTEGER);
		} else {
			m_properties.put(propertyName, value);
		}
	}

	protected Integer getTypeInteger(String propertyName) throws Exception {
		checkLoadStatus(propertyName);

		Integer ret = null;
		if (m_properties.containsKey(propertyName)){
			Object property = m_properties.get(propertyName);
			if(property instanceof NullInteger) {
				return null;
			}
			ret = (Integer) property;
		}
		return ret;
	}

	protected void setTypeDate(String propertyName, Date value) {
		noteModification(propertyName);
		if (value == null) {
			m_properties.put(propertyName, NULL_DATE);
		} else {
			m_properties.put(propertyName, value);
		}
	}

	public Date getTypeDate(String propertyName) throws Exception {
		checkLoadStatus(propertyName);

		Date ret = null;
		if (m_properties.containsKey(propertyName)){
			Object property = m_properties.get(propertyName);
			if(property instanceof NullDate) {
				return null;
			}
			ret = (Date) property;
		}
		return ret;
	}

	protected void setTypeBoolean(String propertyName, Boolean value) {
		noteModification(propertyName);
		if (value == null) {
			// Booleans use the NULL_INTEGER marker, and getTypeBoolean tests NullInteger to match.
			// Changing either side alone would break the pairing.
			m_properties.put(propertyName, NULL_INTEGER);
		} else {
			m_properties.put(propertyName, value);
		}
	}

	protected Boolean getTypeBoolean(String propertyName) throws Exception {
		checkLoadStatus(propertyName);

		Boolean ret = null;
		if (m_properties.containsKey(propertyName)){
			Object property = m_properties.get(propertyName);
			if(property instanceof NullInteger) {
				return null;
			}

			ret = (Boolean) property;
		}
		return ret;
	}

	protected void setTypeVector(String propertyName, Vector value) {
		noteModification(propertyName);
		// Null is replaced by an empty Vector, so once set, the getter never yields null for this
		// name.
		if (value == null) { value = new Vector(); }
		m_properties.put(propertyName, value);
	}

	protected Vector getTypeVector(String propertyName) throws Exception {
		checkLoadStatus(propertyName);
		if (m_properties.containsKey(propertyName)){
			return (Vector) m_properties.get(propertyName);
		}
		return null;
	}

	protected void setTypeForeignValues(String propertyName, Vector value) {
		noteModification(propertyName);
		if (value == null) { value = new Vector(); }
		m_properties.put(propertyName, value);
	}

	protected Vector getTypeForeignValues(String propertyName) throws Exception {

		// Uses the per-property foreign-value loader rather than loadFullInfo, because link values
		// live in another table.
		checkLoadStatusForeignValues(propertyName);

		if (m_properties.containsKey(propertyName)){
			return (Vector) m_properties.get(propertyName);
		}
		return null;
	}
	
	protected void setTypeBoVector(String propertyName, Vector value) {
		// Marks no modification, and its getter never loads, so this is purely in-memory state
		// that save() ignores.
		if (value == null) { value = new Vector(); }
		m_properties.put(propertyName, value);
	}

	protected Vector getTypeBoVector(String propertyName) {
		if (m_properties.containsKey(propertyName)){
			return (Vector) m_properties.get(propertyName);
		}
		return null;
	}	

	protected void setTypeFloat(String propertyName, Float value) {
		noteModification(propertyName);
		if (value == null) {
			// Float nulls use NULL_OBJECT, not NULL_FLOAT, which matches the NullObject test in
			// getTypeFloat.
			m_properties.put(propertyName, NULL_OBJECT);
		} else {
			m_properties.put(propertyName, value);
		}
	}

	protected Float getTypeFloat(String propertyName) throws Exception {
		checkLoadStatus(propertyName);

		Float ret = null;
		if (m_properties.containsKey(propertyName)){
			Object property = m_properties.get(propertyName);
			if(property instanceof NullObject) {
				return null;
			}

			ret = (Float) property;
		}
		return ret;
	}	
	protected void setTypeBigDecimal(String propertyName, BigDecimal value) {
		noteModification(propertyName);
		if (value == null) {
			m_properties.put(propertyName, NULL_OBJECT);
		} else {
			m_properties.put(propertyName, value);
		}
	}

	protected BigDecimal getTypeBigDecimal(String propertyName) throws Exception {
		checkLoadStatus(propertyName);

		BigDecimal ret = null;
		if (m_properties.containsKey(propertyName)){
			Object property = m_properties.get(propertyName);
			if(property instanceof NullObject) {
				return null;
			}

			ret = (BigDecimal) property;
		}
		return ret;
	}	

	protected void setTypeLong(String propertyName, Long value) {
		noteModification(propertyName);
		// Long nulls also use NULL_OBJECT, matching getTypeLong's NullObject test.
		if (value == null) {
			m_properties.put(propertyName, NULL_OBJECT);
		} else {
			m_properties.put(propertyName, value);
		}
	}

	protected Long getTypeLong(String propertyName) throws Exception {
		checkLoadStatus(propertyName);

		Long ret = null;
		if (m_properties.containsKey(propertyName)){
			Object property = m_properties.get(propertyName);
			if(property instanceof NullObject) {
				return null;
			}
			ret = (Long) property;
		}
		return ret;
	}

	//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// {Set|Get}AutoLoad

	// The purpose of auto-load is to automatically load all the additional
	// info when a getter is called.  It is an attempt to allow partial loading.
	protected boolean m_isFullyLoaded = false;

	/**
	 * Setter that shares its name with the getter below; getEntities uses it to mark entities
	 * built from "select * from" rows.
	 */
	public void isFullyLoaded(boolean value){ m_isFullyLoaded = value; }

	public boolean isFullyLoaded() { return m_isFullyLoaded; }  

	/**
	 * Auto-load starts enabled; loadFullInfo turns it off on its first real run.
	 */
	protected boolean m_autoLoad = true;
	public void setAutoLoad(boolean autoLoad){ m_autoLoad = autoLoad;  }
	public boolean getAutoLoad() { return m_autoLoad; }  

	// This throws an exception if the properties are empty and an attempt
	// to load fails.
	public void checkLoadStatus(String propertyName) throws Exception {
		// Once the row is loaded, absent names are simply returned as null by the getters.
		if (m_isFullyLoaded) return;

		if (!m_properties.containsKey(propertyName)){
			if (getAutoLoad()) {
				m_log.debug("property " + getClass().getName() + "@" + propertyName + " triggered loadFullInfo() call");
			}
			// Called even when auto-load is off; loadFullInfo then returns at its guard, leaving
			// the property absent.
			loadFullInfo();
		}
	}
	
	// This throws an exception if the properties are empty and an attempt
	// to load fails.
	public void checkLoadStatusForeignValues(String propertyName) throws Exception {
		// Unlike checkLoadStatus this ignores m_isFullyLoaded, so a fully loaded entity still
		// fetches link values on first access.
		if (!m_properties.containsKey(propertyName)){
			if (getAutoLoad()) {
				m_log.debug("property " + getClass().getName() + "@" + propertyName + " triggered loadForeignTable() call");
			}
			loadForeignValues(propertyName);
		}
	}	
	

	//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// loadForeignTable()
	public void loadForeignValues(String property) throws Exception {
		
		// Without a foreign key nothing is queried, and the property stays absent, so
		// getTypeForeignValues returns null.
		if(getForeignKey(property) == null){
			m_log.debug("-----------loadForeignValues: " + getForeignKey(property));
			return;
		}
		
		Database db = databaseForRead();
		try {
			// Selects the link column for every foreign-table row owned by this entity. Ordering
			// by sequence_order returns values in the 1, 2, 3 order that save() wrote them.
			ResultSet rs = db.executeQuery(
					new StringBuilder()
						.append("SELECT ")
						.append(getLinkKeyName(property))
						.append(" FROM ")
						.append(getForeignTableName(property))
						.append(" WHERE ")
						.append(getForeignKeyName(property))
						.append(" = ?")
						.append(" ORDER BY sequence_order")
					.toString(),
					new Object[]{getForeignKey(property)});

			if (rs != null){
				// The subclass turns the rows into a Vector and stores it, normally through
				// setTypeForeignValues.
				setForeignValuesFromResultSet(property,rs);
			}else{
				setLastErrorCode(ERROR_RECORD_NOT_FOUND);
			}
		} catch (Exception e) {
			m_log.debug("Could not load foreign values for (" + this.getClass()+ "): " + e.toString());
			throw e;
		} finally {
			// The pool is closed on success, on a null result and on failure alike.
			db.close();
		}
	}
	
	/**
	 * The base defaults describe no link tables. An empty getForeignPropertyNames means save() and
	 * doDelete skip link handling entirely.
	 */
	public String getForeignTableName(String property){
		return null;
	}
	public Vector getForeignPropertyNames(){
		return new Vector();
	}
	public Long getForeignKey(String property) throws Exception{
		return null;
	}
	public String getForeignKeyName(String property) throws Exception{
		return null;
	}	
	public boolean isPropertyForeignVector(String property) {
		return false;
	}	
	public boolean isPropertyMultiValue(String property) {
		return false;
	}	

	public String getLinkKeyName(String property) throws Exception{
		return null;
	}	
	
	// Overridden by subclasses
	public void setForeignValuesFromResultSet(String property, ResultSet rs) throws Exception{		
	}
	
	//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// loadFullInfo()
	public void loadFullInfo() throws Exception {
		// we don't want it to recursively load
		if (m_isFullyLoaded || !getAutoLoad()) {
			// Returns early when already loaded or when auto-load is off, which is also what stops
			// a getter inside setFromResultSet from re-entering.
			m_log.debug("-----------loadFullInfo, isFullyLoad: " + m_isFullyLoaded + ", " + this.getAutoLoad());
			return;
		}
		
		// Auto-load is switched off and not restored here. After the first real call, later calls
		// stop at the guard even if the row was missing.
		setAutoLoad(false);
		
		// Nothing to load without a primary key
		if(getPK() == null){
			// An entity without a key has no row to read, so it is marked loaded without a query.
			m_isFullyLoaded = true;
			m_log.debug("-----------loadFullInfo, pk null: " + getPK());
			return;
		}
		Database db = databaseForRead();
		// Set before the query so nested getters see a loaded entity. It stays true even when the
		// row is missing or the query throws.
		m_isFullyLoaded = true;

		try {
			ResultSet rs = db.executeQuery(
					"SELECT * FROM " + dbTableNameForRead() + " WHERE " + getPKName() + " = ?",
					new Object[]{getPK()});
			// Only the first row is read. A missing row sets ERROR_RECORD_NOT_FOUND instead of
			// throwing.
			if (rs != null && rs.next()){
				setFromResultSet(rs);
			}else{
				setLastErrorCode(ERROR_RECORD_NOT_FOUND);
			}
		} catch (Exception e) {
			m_log.debug("Could not load full info for (" + this.getClass()+ "): " + e.toString());
			throw e;
		} finally {
			db.close();
		}
	}

	//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// loadInfo() - Loads by primary key.  This honors any conversion done in convertPropertiesToFieldNames().
	public void loadInfo(String[] propertyNames) throws Exception {
		// A null list reads every column. Otherwise property names are mapped through
		// convertPropertiesToFieldNames and joined into one column list.
		String fields = "*";
		if(propertyNames != null){
			fields = Util.getCommaStringFromArray(convertPropertiesToFieldNames(propertyNames));
		}
		Database db = databaseForRead();
		try {
			// Unlike loadFullInfo this neither checks auto-load nor sets m_isFullyLoaded. A getter
			// for a column that was not selected can still trigger a full load afterwards.
			ResultSet rs = db.executeQuery(
					"SELECT " + fields + " FROM " + dbTableNameForRead() + " WHERE " + getPKName() + " = ?",
					new Object[]{getPK()});
			if (rs != null && rs.next()){
				setFromResultSet(rs);
			}else{
				setLastErrorCode(ERROR_RECORD_NOT_FOUND);
			}
		} catch (Exception e) {
			m_log.debug("Could not load info for (" + this.getClass()+ "): " + e.toString());
			throw e;
		} finally {
			db.close();
		}
	}


	/**
	 * Does nothing when no property was marked modified. Otherwise it inserts or updates the main
	 * row and then rewrites changed link properties.
	 */
	public void save() throws Exception {
		if (havePropertiesChanged()){

			Database db = databaseForWrite();

			// Auto-loading is turned off while saving so that a getter cannot
			// reload values from the database and overwrite the ones being written.
			boolean al = getAutoLoad();

			// Every write below uses the same pool, closed once more in the finally block.
			try {
				setAutoLoad(false);  
				Long pk = getPK();
				boolean isNew = false;
				// A null key or one whose intValue() is 0 marks the entity as new.
				if (pk == null || (pk.intValue() == 0)) {
					isNew = true;
					setPK(getPK());
	        // No sequence number is taken when the database assigns keys itself
	        if(!Database.S_SEQUENCE_TYPE_AUTOINCREMENT.equals(Config.getProperty("database.sequenceType"))){
  					// In sequence mode the key comes from the sequence named by sequenceName(),
  					// before the record is built, so getHashtableRecord can include it.
  					setPK(nextSequenceNumber());
	        }
					insertPre();  // This is generally a hook for sub-classes to set other info
					try {
						// An empty record skips the insert, and in autoincrement mode also skips
						// reading back a key.
						Hashtable record = getHashtableRecord();
						if (record.size() > 0) {
							db.insert(dbTableNameForWrite(), record);
							db.close();
							// In autoincrement mode the key exists only after the insert, so it is
							// read back from the pool.
							if (Database.S_SEQUENCE_TYPE_AUTOINCREMENT.equals(Config.getProperty("database.sequenceType"))) {
								setPK(db.getLastInsertId());
							}
						}
					} catch (Exception e) {
						// A failed insert clears the key, so a retry is again treated as new.
						setPK(null);
						throw e;
					}  
				} else {
					// Subclass hook run before the update record is built.
					updatePre();
					Hashtable record = getHashtableRecord();
					if (record.size() > 0){
						// Updates only the row whose key column equals this entity's key.
						db.update(
								dbTableNameForWrite(),
								record,
								getPKName() + " = ?",
								new Object[]{getPK()});
						db.close();
					}
				}

				// Save the links of the foreign value properties
				Vector foreignProperties = getForeignPropertyNames();
				Iterator properties = foreignProperties.iterator();
				String property;
				Vector values_to_be_linked;
				// One record is reused for every link row; clear() below drops the previous
				// property's columns.
				Hashtable record = new Hashtable();
				int sequence;
				while ( properties.hasNext()){
					property = (String) properties.next();

					// Only changed link properties are rewritten. hasPropertyChanged requires the
					// value to be present, so getTypeForeignValues below finds it without loading.
					if (hasPropertyChanged(property)) {
						if(!isNew){
							// Existing links are removed before reinsertion; a new entity has
							// none, so the delete is skipped.
							db.executeUpdate(
									"delete from " + getForeignTableName(property) + " where " + getForeignKeyName(property) + " = ?",
									new Object[] { getForeignKey(property) });
							db.close();
						}
						
						record.clear();
						record.put(getForeignKeyName(property), getForeignKey(property) );
						
						values_to_be_linked = getTypeForeignValues(property);
						// Numbering starts at 1 to match the ORDER BY in loadForeignValues. For
						// example, values [7, 3] become rows (7, 1) and (3, 2).
						sequence = 1;
						for (Iterator i = values_to_be_linked.iterator(); i.hasNext();) {
							record.put(getLinkKeyName(property), i.next());
							record.put("sequence_order", new Integer(sequence++));
							db.insert(getForeignTableName(property), record);
							db.close();
						}
					}
				}			

			} catch (Exception e) {
				// Restores the caller's auto-load setting before rethrowing; savePost is not
				// reached on failure.
				setAutoLoad(al);
				throw e;
			}finally{
				db.close();
			}
			// Runs after the main row and the links are written, and before auto-load is restored.
			savePost();
			setAutoLoad(al);
		}
	}

	/**
	 * Empty hooks for subclasses: insertPre before a new row's record is built, updatePre before
	 * an update, and savePost after a successful save.
	 */
	public void insertPre()throws Exception{}  // Do nothing, put in sub-classes
	public void updatePre()throws Exception{}  // Do nothing, put in sub-classes
	public void savePost()throws Exception{}  // Do nothing, put in sub-classes


	/**
	 * Inserts whether or not anything was marked modified. A missing key is taken from the
	 * sequence regardless of the configured sequence type. Returns the row count from the insert,
	 * or 0 for an empty record.
	 */
	public int forceInsert() throws Exception{
		Database db = databaseForWrite();
		boolean al = getAutoLoad();
		setAutoLoad(false);
		Long pk = getPK();
		int rowsInserted = 0;
		if (pk == null || (pk.intValue() == 0)) {
			setPK(new Long(db.getSequenceNumber(sequenceName())));
		}
		Hashtable record = getHashtableRecord();
		if (record.size() > 0){
			rowsInserted = db.insert(dbTableNameForWrite(), record);
		}
		setAutoLoad(al);
		db.close();
		return rowsInserted;
	}

	/**
	 * Same steps as forceInsert, but the row goes through the pool's delayedInsert.
	 */
	public int delayedInsert() throws Exception{
		Database db = databaseForWrite();
		boolean al = getAutoLoad();
		setAutoLoad(false);
		Long pk = getPK();
		int rowsInserted = 0;
		if (pk == null || (pk.intValue() == 0)) {
			setPK(new Long(db.getSequenceNumber(sequenceName())));
		}
		Hashtable record = getHashtableRecord();
		if (record.size() > 0){
			rowsInserted = db.delayedInsert(dbTableNameForWrite(), record);
		}
		setAutoLoad(al);
		db.close();
		return rowsInserted;
	}	

	/**
	 * This converts a properties list into the given Table's field list.  It is virtual because
	 * only sub-classes know about these details.
	 * @param propertyNames a list of Properties to convert. i.e. { "property1", "property2", ...}
	 * @return Array list of Field names, i.e. { "field1", "field2", ...}
	 */
	public String[] convertPropertiesToFieldNames(String[] propertyNames) {
		// The default treats property names as column names; subclasses override this when they
		// differ.
		return propertyNames;
	}
	
	/**
	 * Maps one name by wrapping it in a one-element array.
	 */
	public String convertPropertyToFieldName(String property) {
		String[] results = convertPropertiesToFieldNames( new String[] { property } );
		return results[0];
	}
	
	/**
	 * Defaults to all columns with the result order following the key list.
	 */
	public static Vector getEntities(Entity entity, Vector keys) throws Exception {
		return getEntities(entity,keys,null);
	}
	public static Vector getEntities(Entity entity, Vector keys, String[] props) throws Exception {
		return getEntities(entity,keys,props,true);	
	}
	public static Vector getEntities(Entity entity, Vector primaryKeys, String[] props, boolean preserveSortOrder) throws Exception {
		// An empty or null key list returns an empty Vector without querying.
		if ( (primaryKeys == null) || (primaryKeys.size() == 0) ) {
			return new Vector();
		}
		
		String fields = "*";
		if(props != null) {
			fields = Util.getCommaStringFromArray(entity.convertPropertiesToFieldNames(props));
		}

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append(fields);
		sql.append(" FROM ").append(entity.dbTableNameForRead());
		sql.append(" WHERE ").append(entity.getPKName()).append(" IN (");

		Enumeration e = primaryKeys.elements();
		boolean comma = false;
		while(e.hasMoreElements()) {
			if (comma){ 
				sql.append(", ");
			} else {
				comma = true;
			}
			// Each key's toString() is written straight into the IN list rather than bound as a
			// parameter.
			sql.append(e.nextElement().toString() );  // The nextElement() must be a number already
		}
		sql.append(")");

		// Get the data
		Vector entities = getEntities(entity,sql.toString(),new Object[]{});

		// Sort the returned stuff, since the DB is likely not an order like that which was requested.
		if(preserveSortOrder){
			// Rebuilds the requested order, for example keys [3, 1, 2] with rows returned as 1, 2,
			// 3 give 3, 1, 2.
			Vector sortedEntities = new Vector();
			for (int i = 0; i< primaryKeys.size(); i++){
				Object key = primaryKeys.elementAt(i);
				for (int j = 0; j< entities.size(); j++){
					entity = (Entity) entities.elementAt(j);
					// Compared as text, since the keys may be Integers while primary keys are Longs
					if (key.toString().equals(String.valueOf(entity.getPK()))){
						sortedEntities.addElement(entity);
						// A matched entity is removed, so a repeated key yields it only once. Keys
						// with no row are dropped from the result.
						entities.removeElementAt(j);
						break;
					}
				}
			}
			return sortedEntities;
		}else{
			return entities;
		}
	}

	public abstract void delete() throws Exception;

	/**
	 * Without a key nothing is deleted. Otherwise the main row goes first, then link rows.
	 */
	protected void doDelete() throws Exception{
		if (getPK() == null) return;

		Database db = databaseForWrite();
		db.executeUpdate(
				"delete from " + dbTableNameForWrite() + " where " + getPKName() + " = ?",
				new Object[]{getPK()});

		// Delete the links to any property (i.e., such a category).
        Vector foreignProperties = getForeignPropertyNames();
        Iterator properties = foreignProperties.iterator();
        String property;
        while (properties.hasNext()) {
			property = (String) properties.next();
			// Link rows are deleted for every foreign property, changed or not.
			db.executeUpdate(
					"delete from " + getForeignTableName(property) + " where " + getForeignKeyName(property) + " = ?",
					new Object[] { getForeignKey(property) });
		}         
		db.close();
	}

	/**
	 * Defaults to keeping the row order the query returns.
	 */
	public static Vector getEntities(Entity entity, String sql_filter, Object[] bind_params, String[] props) throws Exception {
		return getEntities(entity,sql_filter,bind_params,props,true);
	}
	/**
	 * Builds "SELECT fields FROM table " followed by the caller's filter, whose ? placeholders are
	 * bound from bind_params. With props null the text begins "SELECT * FROM", so the results are
	 * marked fully loaded.
	 */
	public static Vector getEntities(Entity entity, String sql_filter, Object[] bind_params, String[] props, boolean preserveSortOrder) throws Exception {
		String fields = "*";
		if(props != null) {
			fields = Util.getCommaStringFromArray(entity.convertPropertiesToFieldNames(props));
		}

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT ");
		sql.append(fields);
		sql.append(" FROM ").append(entity.dbTableNameForRead());
		sql.append(" ").append(sql_filter);

		return getEntities(entity,sql.toString(),bind_params);
	}

	public static Vector getEntities(Entity entity, String sql, Vector bind_params) throws Exception {
		// Copies the Vector into an array for the array-based overload.
		Object[] bindParams = new Object[bind_params.size()];
		for(int i =0; i<bind_params.size(); i++){
			bindParams[i] = bind_params.elementAt(i);
		}
		return getEntities(entity,sql,bindParams);
	}
	
	public static Vector getEntities(Entity entity,	String sql,	Object[] bindParams) throws Exception {
		Database db = entity.databaseForRead();
		Vector ret = new Vector();
		boolean isFullyLoaded = false;
		
		// A "select * from" query loads every column, so the entities are complete
		if(sql.toLowerCase().startsWith("select * from")){
			// The test is on lower-cased text, so "SELECT * FROM" matches too, but "SELECT
			// distinct" or a column list does not.
			isFullyLoaded = true;
		}
		
		try {
			ResultSet rs = db.executeQuery(sql,bindParams);			
			while (rs.next()){
				// Each row gets a clone of the prototype. Values and modification marks already in
				// the prototype, plus its database and table overrides, carry into every result
				// unless setFromResultSet overwrites them.
				Entity be = (Entity) entity.clone();
				// Marked loaded before filling, so getters reached during setFromResultSet do not
				// trigger loadFullInfo.
				if (isFullyLoaded){ be.isFullyLoaded(true);	}
				be.setFromResultSet(rs);
				ret.addElement(be);
			}
		} catch (Exception e) {
			m_log.error("Problem fetching entities ("+ entity.getClass() + "): " + e.toString(), e);
			throw e;
		} finally {
			db.close();
		}
		return ret;
	}

	public Object clone(){
		
		// This clone is shallow: the property tables are copied, their values are shared.
		Entity entity = null;
		try{
			entity = (Entity) super.clone();
			// Hashtable.clone copies only the table, so a Vector stored as a value is shared
			// between the original and the clone.
			entity.m_properties = (Hashtable) this.m_properties.clone();
			entity.m_modifiedProperties = (Hashtable) this.m_modifiedProperties.clone();
			return entity;
		} catch(CloneNotSupportedException impossible){
            // Cannot happen in practice, because Entity implements Cloneable.
            throw new RuntimeException("Clone error:"  + impossible.getMessage());
		}
	}

	
	/**
	 * Writes every stored property to standard output and to the debug log, markers included.
	 */
	public void dump(){
		String key = "";
		Enumeration e = m_properties.keys();
		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			System.out.println("dump " + key + " = " +m_properties.get(key));
			m_log.debug(key + " = " +m_properties.get(key));
		}
	}  
	
	/**
	 * Counts every row in the read table. The result is null when no row comes back, and a query
	 * failure is logged and rethrown.
	 */
	public Long getRecordCount() throws Exception{
		Long cnt = null;
		
		Database db = databaseForRead();
		String sql = "select count(*) from " + dbTableNameForRead();
		try {
			ResultSet rs = db.executeQuery(sql);
			// Returns null when no row comes back; a failure is logged and thrown.
			if (rs != null && rs.next()) {
				cnt = new Long(rs.getLong(1));
			}
		} catch (Exception e) {
			m_log.debug("Could not load " + dbTableNameForRead() + " count " + e.toString());
			throw e;
		} finally {
			db.close();
		}            
		return cnt;
	}
	
	//++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Name methods
	public abstract String getDbTableName();
	protected String m_overrideTableNameForRead;
	protected String m_overrideTableNameForWrite;
	protected String m_entityDateCreatedName;
	
	public void overrideDbTableName(String table){
		overrideDbTableNameForRead(table);
		overrideDbTableNameForWrite(table);
	}
	/** 
	 * Cause all database read properties to come from the given
	 * table name instead of default.
	 * 
	 * @param table
	 */
	public void overrideDbTableNameForRead(String table){
		m_overrideTableNameForRead = table;
	}
	
	/** 
	 * Cause all database write properties to come from the given
	 * table name instead of default.
	 * 
	 * @param table
	 */
	public void overrideDbTableNameForWrite(String table){
		m_overrideTableNameForWrite = table;
	}
	
	/**
	 * Read queries use the override when set, otherwise the subclass's table name.
	 */
	public String dbTableNameForRead(){
		if(m_overrideTableNameForRead != null){
			return m_overrideTableNameForRead;
		}else{
			return getDbTableName();
		}
	}
	
	/**
	 * Writes and sequenceName() use this name.
	 */
	public String dbTableNameForWrite(){
		if(m_overrideTableNameForWrite != null){
			return m_overrideTableNameForWrite;
		}else{
			return getDbTableName();
		}
	}	
	
	
	public abstract Long getPK() throws Exception;
	public abstract void setPK(Long primaryKey);
	public abstract String getPKName();
	
	// Overridden by entities that keep a creation date
	public Date getEntityDateCreated() throws Exception{
		// The base keeps no creation date, so hasEntityDateCreated is false unless a subclass
		// overrides this.
		return null;
	}	
	public void setEntityDateCreated(Date dateCreated){

	}
	public String getEntityDateCreatedName(){
		return null;
	}
	public boolean hasEntityDateCreated() throws Exception{
		return (getEntityDateCreated() != null);
	}
	
	//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Database to/from object Abstract methods
	protected abstract void setFromResultSet(ResultSet rs) throws Exception;
	/**
	 * save(), forceInsert and delayedInsert write this record. An empty Hashtable makes them skip
	 * the database write.
	 */
	protected abstract Hashtable getHashtableRecord() throws Exception;
	
	//++++++++++++++++++++
	// Null to Object converters
	public static Object checkNullObject (Object value) {
		// The checkNull helpers let callers store a typed marker in place of null; non-null values
		// pass through unchanged.
		if(value == null) {
			return NULL_OBJECT;
		} else {
			return value;
		}
	}
	
	public static Object checkNullDate(Date value){
		if(value == null){
			return NULL_DATE;
		}else{
			return value;
		}
	}
	
	public static Object checkNullInteger(Object value){
		if(value == null){
			return NULL_INTEGER;
		}else{
			return value;
		}
	}
	
	public static Object checkNullLong(Object value){
		if(value == null){
			return NULL_LONG;
		}else{
			return value;
		}
	}
	
	public static Object checkNullFloat(Object value){
		if(value == null){
			return NULL_FLOAT;
		}else{
			return value;
		}
	}
	
	public static Object checkNullBigDecimal(Object value){
		if(value == null){
			return NULL_BIG_DECIMAL;
		}else{
			return value;
		}
	}		
	
	//++++++++++++++++++++
	
	public static Vector getPKs(Vector entities) throws Exception {
		// Keys keep the order of the input entities; an unsaved entity contributes a null element.
		Vector pks = new Vector(entities.size());
		for (int i = 0; i < entities.size(); i++) {
			pks.addElement( ( (Entity) entities.elementAt(i)).getPK() );
		}
		return pks;
	}	
	
	public Vector findAll() throws Exception{
		// The "select * from" prefix marks each result fully loaded; rows come back ordered by
		// primary key.
		return getEntities(this, "select * from " + dbTableNameForRead() + " order by " + getPKName(), new Object[]{});
	}
	
	public Vector findBySearchInfo(SearchInfo info) throws Exception {

		// calculate must run before the getters below, which read the SQL pieces it builds from
		// this table and key name.
		info.calculate(dbTableNameForRead(), getPKName());
				
		// Because the query starts with "SELECT distinct", results are not marked fully loaded and
		// may still auto-load on access.
		String sql =
			"SELECT distinct " +  info.getSelectFieldsSql()  +
			" FROM " + info.getFromSql() + " " + info.getWhereSql() + " " +
			info.getGroupBySql() + " " + info.getOrderBySql();
		
		m_log.debug("findBySearchInfo: " + sql + " (" + Util.join(", ", info.getBindParams()) + ")");
		Vector results = getEntities(this,sql,info.getBindParams());
		m_log.debug("findBySearchInfo results: " + results.size());
		
		return results;
	}
	public Vector findBySQL(String sql, Object[] bindParams) throws Exception {

		m_log.debug("findBySQL: " + sql + " (" + Util.join(", ", bindParams) + ")");
		Vector results = getEntities(this,sql,bindParams);
		m_log.debug("findBySearchInfo results: " + results.size());
		
		return results;
	}	
	
	public Entity findOneBySQL(String sql, Object[] bindParams) throws Exception {
		m_log.debug("findBySQL: " + sql + " (" + Util.join(", ", bindParams) + ")");
		Vector results = getEntities(this,sql,bindParams);
		m_log.debug("findBySearchInfo results: " + results.size());

		if ( (results == null) || (results.size() == 0) ) {
			return null;
		}
		
		// Every matching row is fetched, but only the first one in query order is returned.
		return(Entity)results.iterator().next();		
	}		

//++++++++++++++++++++++++++++++++++++++++++++++
	public String getPropertyAsString(String fieldName) throws Exception {
		// Capitalizes only the first letter, so "price" is looked up as "Price". An empty
		// fieldName makes substring throw.
		String propertyName = fieldName.substring(0,1).toUpperCase() + fieldName.substring(1);
		Object value = m_properties.get(propertyName);
		// When that key is absent, the value is read through the bean getter named by
		// Util.toBeanName via PropertyUtils, and a null result gives "".
		if (value == null) {
			propertyName = Util.toBeanName(fieldName);
			value = PropertyUtils.getProperty(this, propertyName);
			if (value == null) {
				return "";
			}
		} else if (value instanceof NullObject) {
			return "";
		}
		return value.toString();
	}
		
	public Long nextSequenceNumber() throws Exception 
	{ 
		Database db = databaseForWrite();
		// Draws the next value from the write pool using the sequence named by sequenceName().
		return new Long(db.getSequenceNumber(sequenceName()));
	}

	public String sequenceName() throws Exception {
		// Joins the write table and key column with a dot; for example table "orders" and key
		// "order_id" give "orders.order_id".
		StringBuffer name = new StringBuffer();
		name.append(dbTableNameForWrite());
		name.append(".");
		name.append(getPKName());
		return name.toString();
	}
}
