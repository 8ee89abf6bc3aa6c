/*
 * Keeps a user's security fields (key, username, password, type and login dates) in the inherited
 * property table and mirrors them to the security_users table. Getters load the whole security row
 * lazily, the first time a property that was never set is read, through checkSecurityLoadStatus
 * and loadSecurityInfo. Setters mark the security data as dirty through m_hasSecurityInfoChanged.
 * save() either inserts a new security row under a sequence-generated key and then force-inserts
 * the subclass record, or updates the existing row before delegating to Entity.save. Usernames and
 * passwords are lowercased when set.
 */
package com.valdatra.entity;

import com.valdatra.database.Database;
import com.valdatra.util.Config;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public abstract class UserEntity extends Entity{

    private static Logger m_log = Config.getLogger(UserEntity.class);
    private Hashtable m_prefs = null;

    public UserEntity(){super();};
    public UserEntity(Long recid){super(recid);};

    /**
     * Protected source of the time stamped into CurrentLoginDt; a subclass can override it to
     * supply a different clock.
     */
    protected Date getCurrentDt(){
        return new java.util.Date();
    }
    
    
    /**********************************************************
    USER SESSION METHODS
    ***********************************************************/
    public void updateCurrentLoginDt() throws Exception{
        // Order matters: the previous current login moves into LastLoginDt before the new time is
        // set. On a first login both are null, so only current_login_dt is written. Both setters
        // also flag the security data as changed, so a later save() writes these columns again.
        setLastLoginDt(getCurrentLoginDt());
        setCurrentLoginDt(getCurrentDt());        
        Database db = getDatabase();
        if(getLastLoginDt() == null){
            db.executeUpdate("update security_users set current_login_dt = ? where user_key = ?",
                new Object[]{getCurrentLoginDt(), getUserKey()});
        }else{
            db.executeUpdate("update security_users set last_login_dt = ?, current_login_dt = ? where user_key = ?",
                new Object[]{getLastLoginDt(), getCurrentLoginDt(), getUserKey()});
        }
        db.close();
    }
    
    public void changePassword(String newPassword) throws Exception{
        // The value written is read back through getPassword, so the column receives the
        // lowercased form produced by setPassword.
        setPassword(newPassword);
        Database db = getDatabase();
        db.executeUpdate("update security_users set password = ? where user_key = ?",
            new Object[]{getPassword(), getUserKey()});
        db.close();        
    }

    public boolean changePassword(String oldPassword, String newPassword1, String newPassword2) throws Exception{
        // Returns false without writing when the new passwords differ or the old one does not
        // match. The new-password comparison is case-sensitive, so Secret and secret are rejected.
        // The old one is lowercased first, so Secret matches a stored secret. A null oldPassword
        // or newPassword1 throws NullPointerException.
        if(!newPassword1.equals(newPassword2)) return false;
        if(!oldPassword.toLowerCase().equals(getPassword())) return false;
        changePassword(newPassword1);
        return true;
    }
    
    /**********************************************************
    USER PROPERTY SECURITY METHODS
    ***********************************************************/

    protected boolean m_isSecurityInfoLoaded = false;
    protected boolean m_hasSecurityInfoChanged = false;
    
    public void checkSecurityLoadStatus(String propertyName) throws Exception{
        // A load runs only while the row is unloaded and the requested property was never set, so
        // a value already set in memory is returned without a query.
        if(m_isSecurityInfoLoaded) return;
        if(!m_properties.containsKey(propertyName)){
            loadSecurityInfo();
        }
    }
    
    public void loadSecurityInfo() throws Exception{
        // Reads the row for getUserKey() and overwrites all six security properties. If no row
        // exists, rs.next() returns false and the first column read throws. That exception is
        // caught and logged at debug level, leaving m_isSecurityInfoLoaded false so a later read
        // queries again.
        if(m_isSecurityInfoLoaded) return;
        Database db = getDatabase();
        ResultSet rs = db.executeQuery("SELECT * FROM security_users WHERE user_key = ?", 
                new Object[]{getUserKey()});
        try{
            rs.next();
            setUserKey(new Long(rs.getLong("user_key")));
            setUserType(rs.getString("user_type"));
            setUsername(rs.getString("username"));
            setPassword(rs.getString("password"));
            setLastLoginDt(rs.getTimestamp("last_login_dt"));
            setCurrentLoginDt(rs.getTimestamp("current_login_dt"));
            // Cleared after the setters have run, because each of them sets it to true.
            m_hasSecurityInfoChanged = false;
            m_isSecurityInfoLoaded = true;
        }catch(Exception e){
            m_log.debug("Could not load security info for (" +  getClass()+ "): " + e.toString());
        }
        db.close();
   }
    
 
  
    /**
     * Saving and creating an entity needs to take the user name and password
     * out of the hashtable string and the entity and then save it to the
     * database.
     */
    public void save() throws Exception{
        // New-account path: no primary key and changed security data. Username, password and type
        // are all required. A key from seq_user_key is then assigned and the security row
        // inserted, followed by the subclass record. This path returns without calling
        // super.save().
        if(getPK() == null && m_hasSecurityInfoChanged ){
            String username = getUsername();
            String mode = getUserType();            
            String password = getPassword();
            if(username == null){
                throw new RuntimeException("No primary key found for ("  + getClass().getName() +  ") and no username set for saving a new security account");
            }
            if(password == null){
                throw new RuntimeException("No primary key found for ("  + getClass().getName() +  ") and no password set for saving a new security account");
            }
            if(mode == null){
                throw new RuntimeException("No primary key found for ("  + getClass().getName() +  ") and no mode set for saving a new security account");
            }
            m_log.debug("ADDING USER: " + getClass().getName());
            Database db = getDatabase();
            Long UserKey = new Long(db.getSequenceNumber("seq_user_key"));
            setUserKey(UserKey);
            Hashtable record = new Hashtable();
            record.put("user_key", UserKey);
            record.put("username", username);
            record.put("password", password);
            record.put("user_type", mode);
            // An insert count below 1 is reported as ERROR_DUPLICATE_USERNAME, and nothing else is
            // written.
            if(db.insert("security_users", record) < 1){
                setLastErrorCode(ERROR_DUPLICATE_USERNAME);
                db.close();
                return;
            }
            
            // if we cant insert the other records rollback security
            if(super.forceInsert() < 1){
                db.executeQuery("delete from security_users where user_key = ?", new Object[]{UserKey});
            }
            db.close();
            return;
        }else if(m_isSecurityInfoLoaded && m_hasSecurityInfoChanged){
            // Reached only when the security row was loaded and then changed; security changes
            // made without a prior load are not written here.
            Database db = getDatabase();
            // Holds only the security properties present in memory, so columns never set keep
            // their database values.
            Hashtable record = getSecurityHashtableRecord();
            db.update("security_users", record, "user_key = ?", new Object[]{getUserKey()});
            db.close();
        }
        // Runs for every entity that already has a key, and for a new one whose security data is
        // unchanged.
        super.save();
    }

    public Hashtable getSecurityHashtableRecord() throws Exception{
        // Getters are called only for keys already present, so building this map never triggers a
        // load.
        Hashtable ht = new Hashtable();
        if(m_properties.containsKey("UserKey")) ht.put("user_key", getUserKey());
        if(m_properties.containsKey("Username")) ht.put("username", getUsername());
        if(m_properties.containsKey("Password")) ht.put("password", getPassword());
        if(m_properties.containsKey("UserType")) ht.put("user_type", getUserType()); 
        if(m_properties.containsKey("LastLoginDt")) ht.put("last_login_dt", getLastLoginDt()); 
        if(m_properties.containsKey("CurrentLoginDt")) ht.put("current_login_dt", getCurrentLoginDt()); 
        return ht;
    }
    
    // Methods that subclasses need to implement
    public abstract Integer getUserKey() throws Exception;
    /**
     * Called by loadSecurityInfo with the stored key and by save() with the key from seq_user_key.
     */
    public abstract void setUserKey(Long newUserKey);
    
    public String getUsername() throws Exception{
        checkSecurityLoadStatus("Username");
        return (String) m_properties.get("Username");
    }
    public void setUsername(String pUsername){
        // Any call marks security data as changed, even with the same value. Non-null input is
        // lowercased, e.g. Alice is stored as alice; null passes through unchanged.
        m_hasSecurityInfoChanged = true;
        if(pUsername != null) pUsername = pUsername.toLowerCase();
        setTypeString("Username", pUsername);
    }

    public String getPassword() throws Exception{
        checkSecurityLoadStatus("Password");
        return getTypeString("Password");
    }
    public void setPassword(String pPassword){
        // Same lowercasing as setUsername; changePassword relies on it when it compares the old
        // password.
        m_hasSecurityInfoChanged = true;
        if(pPassword != null) pPassword = pPassword.toLowerCase();
        setTypeString("Password", pPassword);
    }


    public String getUserType() throws Exception{
        checkSecurityLoadStatus("UserType");
        return getTypeString("UserType");
    }
    public void setUserType(String pUserType){
        // Kept in its original case, but still marks the security data as changed.
        m_hasSecurityInfoChanged = true;
        setTypeString("UserType", pUserType);
    }

    public Date getLastLoginDt() throws Exception {
        checkSecurityLoadStatus("LastLoginDt");
        return getTypeDate("LastLoginDt");
    }

    public void setLastLoginDt(Date pLastLoginDt){
        // updateCurrentLoginDt writes the login dates directly, yet setting them here also marks
        // the data changed, so save() writes them again.
        m_hasSecurityInfoChanged = true;
        setTypeDate("LastLoginDt", pLastLoginDt);
    }

    public Date getCurrentLoginDt() throws Exception {
        checkSecurityLoadStatus("CurrentLoginDt");
        return getTypeDate("CurrentLoginDt");
    }
    
    public void setCurrentLoginDt(Date pCurrentLoginDt){
        m_hasSecurityInfoChanged = true;
        setTypeDate("CurrentLoginDt", pCurrentLoginDt);
    }

    // ERRORS (Only those that are defaults)
    public static final int ERROR_DUPLICATE_USERNAME=1;

}
