/*
 * Maps a dealer type string to a localized label by comparing it case-insensitively with the first
 * two entries of the dealerTypes resource array.
 */
package com.aldano.MobilityCard._dealersearch.Helper;

import android.content.Context;

import com.aldano.MobilityCard.R;

public class Helper {
	
	public final static String ServiceName = "DealerSearch";
	
	public static String translateDealerType(String s, Context ctx){
		String dTypes[] = ctx.getResources().getStringArray(R.array.dealerTypes);
		String s2ret;
		if(dTypes[0].equalsIgnoreCase(s)){
			s2ret = ctx.getString(R.string.cars);
		} else if(dTypes[1].equalsIgnoreCase(s)){
			s2ret = ctx.getString(R.string.trucks);
		} else {
			// Any other value, including null, gives null.
			s2ret = null;
		}
		return s2ret;
	}
}
