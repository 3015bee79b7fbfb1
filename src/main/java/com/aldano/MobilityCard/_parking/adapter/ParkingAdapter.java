package com.aldano.MobilityCard._parking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard.Search.ResultComparatorByDistance;
import com.aldano.MobilityCard._parking.models.Parking;

import java.util.Arrays;

/**
 * The Adapter to make ParkResults Bindable for a ListView
 * 
 * 
 */
public class ParkingAdapter extends ArrayAdapter<Result> {
	private final Context context;
	private final Parking[] values;

	/**
	 * CONSTRUCTOR The Adapter to make ParkResults Bindable for a ListView
	 * 
	 * @param _context
	 *            activity context holding this control
	 * @param _values
	 *            the list of Results to be listed
	 */
	public ParkingAdapter(Context _context, Result[] _values) {
		super(_context, R.layout.result_item_park, _values);
		this.context = _context;
		// Throws ArrayStoreException if any element is not a Parking. values keeps the input
		// order, while the adapter's own list is sorted below.
		this.values = Arrays.copyOf(_values, _values.length, Parking[].class);

		// Rows come from getItem, so they appear in this distance order.
		super.sort(new ResultComparatorByDistance());

	}

	/**
	 * Overridden method to fill & style the ListViewItems
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// read from the sorted adapter data so rows match getItem(position)
		Parking p = (Parking) getItem(position);
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing parent with false gives the row the parent's layout params without attaching
			// it.
			rowView = inflater.inflate(R.layout.result_item_park, parent,
					false);
		}
		TextView resName = (TextView) rowView.findViewById(R.id.resName);
		TextView resDist = (TextView) rowView.findViewById(R.id.resDist);
		TextView tvStreet = (TextView) rowView.findViewById(R.id.tvStreet);
		TextView tvCity = (TextView) rowView.findViewById(R.id.tvCity);
		Button status = (Button) rowView.findViewById(R.id.ivStatus);

		// init. with default (invisible)
		status.setVisibility(Button.INVISIBLE);

		// adjust & show the marker if data available
		if (p.getCapacity() != 0 && p.getAvailableSpaces() != -1) {
			status.setVisibility(Button.VISIBLE);
			float availablePerc = p.getAvailablePercent();
			if (availablePerc < 0.06f)
				status.setBackgroundResource(R.drawable.parkstation_capacitymarker_red);
			else if (availablePerc < 0.3f)
				status.setBackgroundResource(R.drawable.parkstation_capacitymarker_orange);
			else
				status.setBackgroundResource(R.drawable.parkstation_capacitymarker_green);
			status.setText(String.valueOf(p.getAvailableSpaces()));
		} else {
			status.setVisibility(Button.INVISIBLE);
		}
		resName.setText(p.getName());
		resDist.setText(p.getDistance() + " " + p.getDistanceUnit());
		tvStreet.setText(p.getStreet());
		tvCity.setText(p.getCity());
		return rowView;
	}

}
