/*
 * Entity subclass that cannot be persisted: every database-related override, from table name and
 * primary key through record conversion and delete, throws a RuntimeException instead of returning
 * a value.
 */
package com.valdatra.entity;

import com.valdatra.database.Database;

import java.sql.ResultSet;
import java.util.Hashtable;

public class TransientEntity extends Entity {
		/**
		 * Each override throws unconditionally, so none of these methods can be used to read,
		 * identify or remove a row for this type.
		 */
		public Database getDatabase() {
		    throw new RuntimeException("Method shouldn't be called");
		}
		protected Hashtable getHashtableRecord() throws Exception{
    		throw new RuntimeException("Method shouldn't be called");
		} 
		public void delete() throws Exception{
		    throw new RuntimeException("Method shouldn't be called");
		}
		protected void setFromResultSet(ResultSet rs) throws Exception{
		    throw new RuntimeException("Method shouldn't be called");
		}
		public String getDbTableName(){
		    throw new RuntimeException("Method shouldn't be called");
		}

		public Long getPK() throws Exception{
		    throw new RuntimeException("Method shouldn't be called");
		}
		public void setPK(Long pkValue){
		    throw new RuntimeException("Method shouldn't be called");
		}
		public String getPKName(){
		    throw new RuntimeException("Method shouldn't be called");
		}
}
