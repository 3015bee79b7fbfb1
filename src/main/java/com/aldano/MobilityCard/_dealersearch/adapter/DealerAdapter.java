/*
 * List adapter that renders Result items, which have to be Dealer instances, as rows sorted by
 * distance, each showing name, street, city, distance and a dealer-type icon. The constructor
 * copies and sorts the results, and getItem and getView both index that sorted copy, reusing a row
 * view when one is passed in.
 */
package com.aldano.MobilityCard._dealersearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard.Search.ResultComparatorByDistance;
import com.aldano.MobilityCard._dealersearch.models.Dealer;

import java.util.Arrays;

public class DealerAdapter extends ArrayAdapter<Result> {
	private final Context context;
	private final Dealer[] values;  

	public DealerAdapter(Context _context, Result[] _values) {
		super(_context, R.layout.result_item_dealer, _values);
		this.context = _context;
		// Copying into Dealer[] throws ArrayStoreException if any result is not a Dealer.
		this.values = Arrays.copyOf(_values, _values.length, Dealer[].class);
		// Only this copy is sorted; getView and getItem read from it, so a position names the
		// displayed row.
		Arrays.sort(values, new ResultComparatorByDistance());
	}

	@Override
	public Result getItem(int position) {
		return values[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Dealer d = values[position];
		View rowView = convertView;
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.result_item_dealer, parent, false);
		}
		TextView resName = (TextView) rowView.findViewById(R.id.resName);
		TextView resStreet = (TextView) rowView.findViewById(R.id.resAdress);
		TextView resDist = (TextView) rowView.findViewById(R.id.resDist);
		ImageView ivCars = (ImageView) rowView.findViewById(R.id.ivCars);
		
		// show different icons depending on dealer type
		if(d.hasNutzfahrzeuge() && d.hasPKW()){
			ivCars.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_retailer_lnfz_and_pkw));
		} else if (d.hasNutzfahrzeuge()){
			ivCars.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_retailer_lnfz));
		} else if (d.hasPKW()){
			ivCars.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_retailer_pkw));
		} else {
			ivCars.setImageDrawable(null);
		}
		String name = d.getName();
		String street = d.getStreet();
		// cut strings
		if(name.length() > 25){
			name = d.getName().substring(0, 26) + "...";
		}
		if(street.length() > 25){
			street = d.getStreet().substring(0, 26) + "...";
		}
		resName.setText(name);
		resStreet.setText(street + "\n" + d.getCity());
		// A null distance blanks the field, which also clears text left over in a reused row.
		if(d.getDistance() == null){
			resDist.setText("");
		} else {
			resDist.setText(d.getDistance() + " " + d.getDistanceUnit());
		}
		return rowView;
	}

}
