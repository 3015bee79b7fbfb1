/*
 * Counts how often each service is used per app version and per day in the provisioning table, and
 * flags counts once they have been sent. incrementCounter keeps one row per serviceId, version
 * code and yyyy-MM-dd date. getCountersForTransfer collects untransferred rows dated before today.
 * setCountersTransferred flags those rows by the same three-part key. Each public method opens and
 * closes its own DatabaseHelper.
 */
package com.aldano.MobilityCard.Model;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aldano.MobilityCard.Database.DatabaseHelper;
import com.aldano.MobilityCard.Helpers.LogHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ProvisioningCounter {
	
	public int getServiceId() {
		return mServiceId;
	}
	public void setServiceId(int serviceId) {
		this.mServiceId = serviceId;
	}
	public int getVersion() {
		return mVersion;
	}
	public void setVersion(int version) {
		this.mVersion = version;
	}
	public String getDate() {
		return mDateTime;
	}
	public void setDate(String date) {
		this.mDateTime = date;
	}
	public int getCounter() {
		return mCounter;
	}
	public void setCounter(int counter) {
		this.mCounter = counter;
	}
	private int mServiceId;
	private int mVersion;
	/**
	 * Date as a yyyy-MM-dd string; it is also part of the row key.
	 */
	private String mDateTime;
	private int mCounter;
	
	/**
	 * Returns rows with isTransferred 0 whose date is strictly before today. A row dated yesterday
	 * is returned, while a row dated today is held back because it can still grow.
	 */
	public static ArrayList<ProvisioningCounter> getCountersForTransfer(Context ctx){
		ArrayList<ProvisioningCounter> counters = new ArrayList<ProvisioningCounter>();		
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		
		String where = "isTransferred = 0"; 
		Cursor cr = db.query("provisioning", null, where, null, null, null, null);
		
		while(cr.moveToNext()){
			ProvisioningCounter counter = new ProvisioningCounter();
			counter.setServiceId(cr.getInt(cr.getColumnIndex("serviceId")));
			counter.setVersion(cr.getInt(cr.getColumnIndex("version")));
			counter.setDate(cr.getString(cr.getColumnIndex("dateTime")));
			counter.setCounter(cr.getInt(cr.getColumnIndex("counter")));
			
			try{
				SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd"); 
				Calendar today = Calendar.getInstance();
				// Formatting and then parsing drops the time of day, giving midnight today, so the
				// comparison below is by day only.
				today.setTime(sdf.parse(sdf.format(new Date())));
				Calendar date = Calendar.getInstance();
				date.setTime(sdf.parse(counter.getDate()));				
				
				if(date.before(today)){
					counters.add(counter);
				}
			}catch (ParseException ex)
		    {
		        // counters with an unparseable date are skipped
		    }
			

		}
		
		LogHelper.log(ctx, "counters for transfer:" + counters.size());		
		cr.close();
		helper.close();
		return counters;
	}
	
	/**
	 * Adds one to today's row for serviceId and the installed versionCode, creating the row with 1
	 * when none exists. Example: the first call of a day inserts 1; the next call reads 1 and
	 * writes 2.
	 */
	public static void incrementCounter(int serviceId, Context ctx){
		
		// Stays 0 if the package lookup fails, so such counts are stored under version 0.
		int version = 0;		
	    try {
			PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);	    
			version = packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    } 

	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	    String dateString = sdf.format(new Date());	    			
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
				
		String where = "serviceId = ? AND version = ? AND dateTime = ?";
				
		String[] args = new String[]{
				String.valueOf(serviceId),
				String.valueOf(version),
				dateString
		};
				     		
		Cursor cr = db.query("provisioning", new String[]{"counter"}, where, args , null,null,null);		
		int counter = 0;
		// If several rows match, the last one read wins.
		while(cr.moveToNext()){
			counter = cr.getInt(cr.getColumnIndex("counter"));			
		}
		cr.close();

		// A count of 0 means no row was found for today.
		if(counter==0){
			
			insertCounter(db, serviceId, version, dateString);
			
		}else {
			
			counter++;
			updateCounter(db, serviceId, version, dateString, counter);
		}
		
		LogHelper.log(ctx, "counter " + serviceId + "incremented: " + counter);
		helper.close();
			
		
	}
	
	/**
	 * Runs in its own transaction; exceptions are printed and swallowed, so the caller cannot tell
	 * whether the row was written.
	 */
	private static void insertCounter(SQLiteDatabase db, int serviceId, int version, String dateTimeString){
		try{
			db.beginTransaction();

			ContentValues values = new ContentValues();			
			values.put("serviceId", serviceId);
			values.put("version", version);
			values.put("dateTime", dateTimeString);
			values.put("counter", 1);
			values.put("isTransferred", 0);			
			db.insertOrThrow("provisioning", null,values);	

		    db.setTransactionSuccessful();
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
		    db.endTransaction();
		}		
	}
	
	/**
	 * Writes the given value as is; the caller has already added one.
	 */
	private static void updateCounter(SQLiteDatabase db, int serviceId, int version, String dateTimeString, int counter){
		try{
			db.beginTransaction();

			ContentValues values = new ContentValues();			
			values.put("counter", counter);			
			String where = "serviceId = ? AND version = ? AND dateTime = ?";				
			String[] args = new String[]{
					String.valueOf(serviceId),
					String.valueOf(version),
					dateTimeString
			};
			    		db.update("provisioning", values, where, args);			

		    db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
		    db.endTransaction();
		}		
	}

	/**
	 * Flags every given counter's row in one transaction. If any update throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back all of the updates
	 * together.
	 */
	public static void setCountersTransferred(ArrayList<ProvisioningCounter> counters, Context ctx) {
		
		DatabaseHelper helper = new DatabaseHelper(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();		
		
		try{
			db.beginTransaction();
			
			for(ProvisioningCounter counter : counters){
				ContentValues values = new ContentValues();	
				values.put("isTransferred", 1);	
				String where = "serviceId = ? AND version = ? AND dateTime = ?";				
				String[] args = new String[]{
						String.valueOf(counter.getServiceId()),
						String.valueOf(counter.getVersion()),
						counter.getDate()
				};
				db.update("provisioning", values, where, args);					
			}
			    db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
			helper.close();
		}
		
		
		LogHelper.log(ctx, "transferred:" + counters.size());		
	}
	
	

}
