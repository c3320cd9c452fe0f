package com.norvira.savemysnapsplus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * SQLite helper that owns two tables: groups, and usernames tied to a group through group_id. No
 * foreign key is declared, so any code that removes a group must also remove that group's
 * usernames.
 */
public class SnapGroupsManager extends SQLiteOpenHelper {
		
	// All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "SnapGroupsDB";

    
    // constructor
    public SnapGroupsManager(Context context) {
        // Raising DATABASE_VERSION makes the helper call onUpgrade, which drops every saved group
        // and username.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Readers use SELECT * and fetch by position: id at index 0 and name at index 1. Adding a
		// column before name shifts those indexes.
		String CREATE_GROUPS_TABLE = "CREATE TABLE groups ( " +
	            "id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
	            "name TEXT )";
		
		db.execSQL(CREATE_GROUPS_TABLE);
		
		// Readers fetch id at index 0 and username at index 2. Index 1, group_id, is never read
		// back.
		String CREATE_USERNAMES_TABLE = "CREATE TABLE usernames ( " +
	            "id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
	            "group_id INTEGER, " + 
	            "username TEXT)";

        db.execSQL(CREATE_USERNAMES_TABLE);
		
	}
			
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Upgrades keep no data. Both tables are rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS groups");
		db.execSQL("DROP TABLE IF EXISTS usernames");
		
		// Create tables again
        onCreate(db);
		
	}
	
	// methods
	
	// add group
	public void addGroup(String groupName) {
	
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", groupName);
		
		// There is no unique constraint, so adding the same name twice creates two groups with
		// different ids.
		db.insert("groups", null, values);
		
	}
	
	// add group username
	public void addUsername(int groupId, String username) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("group_id", groupId);
		values.put("username", username);
		
		// group_id is not checked against groups. A username can be stored for an id with no group
		// row, and the same username can be added to a group more than once.
		db.insert("usernames", null, values);
		
	}
			
	// add group username
	public void addUsername(SnapGroupModel snapGroupModel, String username) {
	
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("group_id", snapGroupModel.getId());
		values.put("username", username);
		
		db.insert("usernames", null, values);
		
	}
	
	// edit group
	public void editGroup(SnapGroupModel snapGroupModel) {
	
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", snapGroupModel.getName());
		
		// Only the name is written. The row is matched by the model's id, and an id with no row
		// updates nothing.
		db.update("groups", values, "id = " + snapGroupModel.getId(), null);
		
	}
	
	// get all groups
	public ArrayList<SnapGroupModel> getAllGroups() {
	
		ArrayList<SnapGroupModel> snapgroups = new ArrayList<SnapGroupModel>();
		
		// 1. build the query
		String query = "SELECT * FROM groups ORDER BY name ASC";
		
		// 2. get reference to writable database
		SQLiteDatabase db = this.getWritableDatabase();
		
		// 3. execute the query
		Cursor cursor = db.rawQuery(query, null);
		
		// 4. loop through the rows and add to the list
		// move to the first row
		if(cursor.moveToFirst()){
			do{
				SnapGroupModel snapgroup = new SnapGroupModel();
				snapgroup.setId(cursor.getInt(0));
				snapgroup.setName(cursor.getString(1));
								
				// add group to snapgroups array
				snapgroups.add(snapgroup);
			} while (cursor.moveToNext());
		}
		
		// close the cursor
		cursor.close();
		
		// return the snapgroups
		return snapgroups;
	
	}
	
	// get all group usernames for group id
	public ArrayList<SnapGroupUsernameModel> getAllUsernames(int id) {
	
		// The id is quoted, so it is compared as text against an INTEGER column. SQLite's column
		// affinity converts '5' to 5, so the match still works. A group with no usernames gives an
		// empty list.
		ArrayList<SnapGroupUsernameModel> usernames = new ArrayList<SnapGroupUsernameModel>();
		
		// 1. build the query
		String query = "SELECT  * FROM usernames WHERE group_id = '" + id + "' ORDER BY username ASC";
		
		// 2. get reference to writable database
		SQLiteDatabase db = this.getWritableDatabase();
		
		// 3. execute the query
		Cursor cursor = db.rawQuery(query, null);
		
		// 4. loop through the rows and add to the list
		// move to the first row
		if(cursor.moveToFirst()){
			do{
				SnapGroupUsernameModel snapgroupusername = new SnapGroupUsernameModel();
				snapgroupusername.setId(cursor.getInt(0));
                snapgroupusername.setUsername(cursor.getString(2));

				// add group username to usernames array
				usernames.add(snapgroupusername);
			} while (cursor.moveToNext());
		}
		
		// close the cursor
		cursor.close();
		
		// return the usernames
		return usernames;
	
	}
	
	// get all group usernames for group
	public ArrayList<SnapGroupUsernameModel> getAllUsernames(SnapGroupModel snapGroupModel) {
	
		// Same query and column indexes as the id overload above. Keep the two in step.
		ArrayList<SnapGroupUsernameModel> usernames = new ArrayList<SnapGroupUsernameModel>();
		
		// 1. build the query
		String query = "SELECT  * FROM usernames WHERE group_id = '" + snapGroupModel.getId() + "' ORDER BY username ASC";
		
		// 2. get reference to writable database
		SQLiteDatabase db = this.getWritableDatabase();
		
		// 3. execute the query
		Cursor cursor = db.rawQuery(query, null);
		
		// 4. loop through the rows and add to the list
		// move to the first row
		if(cursor.moveToFirst()){
			do{
				SnapGroupUsernameModel snapgroupusername = new SnapGroupUsernameModel();
				snapgroupusername.setId(cursor.getInt(0));
                snapgroupusername.setUsername(cursor.getString(2));

				// add group username to usernames array
				usernames.add(snapgroupusername);
			} while (cursor.moveToNext());
		}
		
		// close the cursor
		cursor.close();
		
		// return the usernames
		return usernames;
	
	}
	
	// get group
	public SnapGroupModel getGroup(int id){
		
		// 1. build the query
		String query = "SELECT * FROM groups WHERE id = '" + id + "'";

		// 2. get reference to writable database
		SQLiteDatabase db = this.getWritableDatabase();
	
		// 3. execute the query
		Cursor cursor = db.rawQuery(query, null);
	
		// 4. read the first row, if any
		SnapGroupModel snapgroup = null;
		// Returns null when no group has this id, so callers must check the result.
		if(cursor.moveToFirst()){
			snapgroup = new SnapGroupModel();
			snapgroup.setId(cursor.getInt(0));
			snapgroup.setName(cursor.getString(1));
		}
	
		// close the cursor
		cursor.close();
	
		// return the group
		return snapgroup;
		
	}
	
	// delete group
	public void deleteGroup(SnapGroupModel snapGroupModel) {
	
		SQLiteDatabase db = this.getWritableDatabase();
		// The group row and its usernames are removed by two separate statements, because the
		// tables are not linked.
		db.execSQL("delete from groups where id='" + snapGroupModel.getId() + "'");
		db.execSQL("delete from usernames where group_id='" + snapGroupModel.getId() + "'");
		
	}
	
	// delete group username
	public void deleteGroupUsername(int id) {
	
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes one username row by its own id, not by group.
		db.execSQL("delete from usernames where id='" + id + "'");
		
	}
	
	// delete group username
	public void deleteGroupUsername(SnapGroupUsernameModel snapGroupUsernameModel) {
	
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from usernames where id='" + snapGroupUsernameModel.getId() + "'");
		
	}
	
	// delete all groups
	public void deleteAllGroups() {
	
		SQLiteDatabase db = this.getWritableDatabase();
		// AUTOINCREMENT ids are not reused after this, so new groups get ids above any deleted
		// ones.
		db.execSQL("delete from groups");
		db.execSQL("delete from usernames");
		
	}
	
	// delete group usernames
	public void deleteAllGroupUsernames(SnapGroupModel snapGroupModel) {
	
		SQLiteDatabase db = this.getWritableDatabase();
		// The group row itself stays.
		db.execSQL("delete from usernames where group_id='" + snapGroupModel.getId() + "'");
		
	}
	
		
	}
