/*
 * Keeps one collection of per-language display strings, with its default flag and its lists of app
 * versions and availabilities, and moves it between server JSON, SQLite rows and objects. JSON is
 * turned into objects by createListFromJsonArray and createFromJsonObject. save then writes a
 * keyValueCollection row and its child rows. createFromCursor reads them back by collection id.
 * The id is filled only when reading from a cursor; save does not store the new row id on the
 * object.
 */
package com.aldano.MobilityCard.Model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedValue {
	private boolean mIsDefault;
	/**
	 * Language code mapped to display text; null until set or filled from the JSON key
	 * LocalizedValues.
	 */
	private Map<String,String> mLocalizedValues;
	/**
	 * Null when built from JSON without an Availabilities entry; save skips a null list.
	 */
	private ArrayList<Availability> mAvailabilities;
	private ArrayList<AppVersion> mVersions;
	/**
	 * The keyValueCollectionId of the stored row; JSON parsing leaves it at 0.
	 */
	private int mId;




	public int getId() {
		return mId;
	}




	public void setId(int id) {
		mId = id;
	}




	public boolean isDefault() {
		return mIsDefault;
	}




	public void setIsDefault(boolean isDefault) {
		mIsDefault = isDefault;
	}




	public Map<String,String> getLocalizedValues() {
		return mLocalizedValues;
	}




	public void setLocalizedValues(Map<String,String> localizedValues) {
		mLocalizedValues = localizedValues;
	}




	public ArrayList<Availability> getAvailabilities() {
		return mAvailabilities;
	}




	public void setAvailabilities(ArrayList<Availability> availabilities) {
		mAvailabilities = availabilities;
	}




	public ArrayList<AppVersion> getVersions() {
		return mVersions;
	}




	public void setVersions(ArrayList<AppVersion> versions) {
		mVersions = versions;
	}




	/**
	 * The cursor must sit on a keyValueCollection row with keyValueCollectionId and isDefault
	 * columns. Three further queries on db load the strings, versions and availabilities linked to
	 * that id, so the lists are empty rather than null when no child rows exist.
	 */
	public static LocalizedValue createFromCursor(Cursor cr, SQLiteDatabase db) {
		LocalizedValue localizedValue = new LocalizedValue();
		localizedValue.setId(cr.getInt(cr.getColumnIndex("keyValueCollectionId")));
		// Stored as an integer flag; any value other than 1 reads as false.
		localizedValue.setIsDefault(cr.getInt(cr.getColumnIndex("isDefault"))==1);
		
		String where = "keyValueCollectionId = ?";
		
		String[] whereArgs = new String[]{
				String.valueOf(localizedValue.getId())
		};
		
		Cursor crLocalizatons = db.query("keyValueValue", null, where, whereArgs , null,null,null);		

		HashMap<String,String> localizations = new HashMap<String,String>();
		while(crLocalizatons.moveToNext()){
			// If two rows share a language, the later row read replaces the earlier one.
			localizations.put(crLocalizatons.getString(crLocalizatons.getColumnIndex("language")), crLocalizatons.getString(crLocalizatons.getColumnIndex("displayName")));
		}
		crLocalizatons.close();
		localizedValue.setLocalizedValues(localizations);	
		
		
		Cursor crVersions = db.query("appVersion", null, where, whereArgs , null,null,null);		
				
		ArrayList<AppVersion> appVersions = new ArrayList<AppVersion>();

		while(crVersions.moveToNext()){
			appVersions.add(AppVersion.createFromCursor(crVersions));
		}
		crVersions.close();
		localizedValue.setVersions(appVersions);
			
		Cursor crAvailabilities = db.query("availability", null, where, whereArgs , null,null,null);				
		
		ArrayList<Availability> availabilities = new ArrayList<Availability>();

		while(crAvailabilities.moveToNext()){
			availabilities.add(Availability.createFromCursor(crAvailabilities));
		}		
		crAvailabilities.close();
		localizedValue.setAvailabilities(availabilities);
				

		return localizedValue;		
	}




	/**
	 * Inserts the collection row linked to keyValueId, one keyValueValue row per language, then
	 * asks each version and availability to save itself against the new collection id. Returns
	 * true only when every insert and child save succeeds; any exception is printed and gives
	 * false.
	 */
	public boolean save(int keyValueId,  SQLiteDatabase db) {
		
	    boolean successful = false;
	    try {
			ContentValues valuesCollection = new ContentValues();	
			valuesCollection.put("keyValueId", keyValueId);
			valuesCollection.put("isDefault", isDefault() ? 1:0);
			// insertOrThrow returns the new row id as a long, narrowed here to int; a failed
			// insert throws and jumps to the catch.
			int collectionId = (int) db.insertOrThrow("keyValueCollection", null,valuesCollection);
					
			// With no localized values set this throws NullPointerException, which the catch turns
			// into a false result.
			for (String key: this.getLocalizedValues().keySet()) {
				ContentValues values = new ContentValues();	
				values.put("keyValueCollectionId", collectionId);
				values.put("language", key);
				values.put("displayName", this.getLocalizedValues().get(key));	
				db.insertOrThrow("keyValueValue", null,values);
			}
			
			// Becomes true only once the collection and its strings are written; the &= below
			// keeps it false after any child save fails, while the loops still save the remaining
			// children.
			successful = true;
			
			if(this.getVersions()!= null){
				for(AppVersion version: this.getVersions()){
					successful &= version.save(AppVersion.VersionRelation.KeyValueCollection, collectionId, db, false);
				}
			}
			
			if(this.getAvailabilities()!= null){
				for(Availability availability: this.getAvailabilities()){
					successful &= availability.save(Availability.AvailabilityRelation.KeyValueCollection, collectionId, db, false);
				}
			}
			

		} catch (Exception e) {
			successful = false;
			e.printStackTrace();
		}
		return successful;
	}
		




	/**
	 * An empty array gives an empty list; an element that is not a JSON object throws
	 * JSONException.
	 */
	public static ArrayList<LocalizedValue> createListFromJsonArray(JSONArray jLocalizedValues) throws JSONException {
		ArrayList<LocalizedValue> localizedValues = new ArrayList<LocalizedValue>();
		for(int i = 0; i<jLocalizedValues.length();i++){
			JSONObject jLocalizedValue = jLocalizedValues.getJSONObject(i);
			localizedValues.add(LocalizedValue.createFromJsonObject(jLocalizedValue));
		}		
		return localizedValues;
	}
	
	
    /**
     * Missing keys leave defaults: isDefault false, and the map and both lists null.
     */
    public static LocalizedValue createFromJsonObject(JSONObject jLocalizedValue) throws JSONException{
    	LocalizedValue localizedValue = new LocalizedValue();	    	
		if(jLocalizedValue.has("IsDefault")){
			localizedValue.setIsDefault(jLocalizedValue.getBoolean("IsDefault"));					
		}

		// An explicit JSON null is treated the same as a missing key.
		if(jLocalizedValue.has("LocalizedValues") && !jLocalizedValue.isNull("LocalizedValues")){
			HashMap<String,String> localizedTextValues = new HashMap<String,String>();
			JSONObject jLocalizations = jLocalizedValue.getJSONObject("LocalizedValues");
			Iterator<String> i = jLocalizations.keys();
		    while (i.hasNext()) {
		    	String key = i.next();
		   		localizedTextValues.put(key, jLocalizations.getString(key));
		    }	    			
			localizedValue.setLocalizedValues(localizedTextValues);
		}	
					

		if(jLocalizedValue.has("AppVersions")&& !jLocalizedValue.isNull("AppVersions")){					
			localizedValue.setVersions(AppVersion.createListFromJsonArray(jLocalizedValue.getJSONArray("AppVersions")));
		}
		
		if(jLocalizedValue.has("Availabilities") && !jLocalizedValue.isNull("Availabilities")){					
			localizedValue.setAvailabilities(Availability.createListFromJsonArray(jLocalizedValue.getJSONArray("Availabilities")));
		}
	
    return localizedValue;
    }	
		
}
