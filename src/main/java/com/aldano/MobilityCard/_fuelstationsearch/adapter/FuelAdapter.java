/*
 * Shows an array of Fuel results as list rows and reorders that same array by distance or price.
 * Sorting happens in place on the array passed in, so the caller's array changes order too.
 * ArrayAdapter wraps that array as a list backed by it, so notifyDataSetChanged redraws the rows
 * in the new order.
 */
package com.aldano.MobilityCard._fuelstationsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard.Search.ResultComparatorByDistance;
import com.aldano.MobilityCard._fuelstationsearch.Helper.FuelComparatorByPrice;
import com.aldano.MobilityCard._fuelstationsearch.models.Fuel;

import java.util.Arrays;

public class FuelAdapter extends ArrayAdapter<Result> {

    private final Context context;
    /**
     * The same array given to super. getView reads from it directly and casts each element, so
     * every element must be a Fuel.
     */
    private final Result[] values;

    public FuelAdapter(Context _context, Result[] _values) {
        super(_context, R.layout.result_item_fuel, _values);
        this.context = _context;
        this.values = _values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Fuel f = (Fuel) values[position];

        View rowView = convertView;

        // Reuses the recycled row when the list supplies one, and inflates a new row only when it
        // does not.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.result_item_fuel, parent, false);
        }

        TextView tvName = (TextView) rowView.findViewById(R.id.tvName);
        TextView tvPrice = (TextView) rowView.findViewById(R.id.tvPrice);
        TextView tvPriceLastDigit = (TextView) rowView.findViewById(R.id.tvPriceLastDigit);
        TextView tvCurrency = (TextView) rowView.findViewById(R.id.tvCurrency);
        TextView tvStreet = (TextView) rowView.findViewById(R.id.tvStreet);
        TextView tvActuality = (TextView) rowView.findViewById(R.id.tvActuality);
        TextView tvCity = (TextView) rowView.findViewById(R.id.tvCity);
        TextView tvDistance = (TextView) rowView.findViewById(R.id.tvDistance);

        tvName.setText(f.getName());
        // The dot is replaced by a comma as the decimal separator. The price's last digit is shown
        // in its own view.
        tvPrice.setText(f.getPriceTwoDigits().replace('.', ','));
        tvPriceLastDigit.setText(f.getPriceLastDigit());
        // A space followed by the euro sign.
        tvCurrency.setText(" " + "\u20ac");
        tvStreet.setText(f.getStreet());
        tvActuality.setText(f.getActualityDiff());
        tvCity.setText(f.getCity());
        tvDistance.setText(f.getDistance() + " " + f.getDistanceUnit());

        return rowView;
    }

    public void sortByDistance() {
        // Sorts the shared array in place. Because the adapter's list is backed by it,
        // notifyDataSetChanged alone is enough to redraw in the new order.
        Arrays.sort(values, new ResultComparatorByDistance());
        notifyDataSetChanged();
    }

    public void sortByPrice() {
        // Same in-place sort, cheapest first.
        Arrays.sort(values, new FuelComparatorByPrice());
        notifyDataSetChanged();
    }


}
