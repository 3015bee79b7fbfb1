/*
 * List adapter for search results that orders them by ascending distance. It binds each result to
 * whichever name, address and distance text views the row layout contains.
 */
package com.aldano.MobilityCard.Search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.aldano.MobilityCard.R;

import java.util.Arrays;

public class ResultAdapter extends ArrayAdapter<Result>
{
	private final Context context;
    private final int layout;

    public ResultAdapter(Context _context, Result[] _values, int _layout)
    {
    	super(_context, _layout, _values);
    	
         layout = _layout;
         context = _context;
      
      	 // Sorts the caller's array in place after super; the adapter works on that same array, so
      	 // rows appear nearest first.
      	 Arrays.sort(_values, new ResultComparatorByDistance());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	// Reuses a recycled row when the list passes one and inflates only when none is given.
    	View rowView = convertView;
    	
    	if (rowView == null) {
	      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       rowView = inflater.inflate(layout, parent, false);
		}

    	// bind the row to its result: the name, address and distance fields the layout has
    	Result result = getItem(position);
    	// A missing distance shows as empty text; otherwise value and unit are joined, e.g. 1.2
    	// and km give "1.2 km".
    	String distance = result.getDistance() == null ? "" : result.getDistance() + " " + result.getDistanceUnit();
    	// ids and texts are parallel arrays: texts[i] goes into view ids[i], so both must change
    	// together.
    	int[] ids = { R.id.resName, R.id.tvName, R.id.tvStreet, R.id.tvCity, R.id.resAdress, R.id.resDist, R.id.tvDistance };
    	String[] texts = { result.getName(), result.getName(), result.getStreet(), result.getCity(), result.getStreet() + "\n" + result.getCity(), distance, distance };
    	for (int i = 0; i < ids.length; i++)
    	{
    		TextView field = (TextView) rowView.findViewById(ids[i]);
    		// Views the layout lacks are skipped, so several row layouts can share this adapter.
    		if (field != null)
    			field.setText(texts[i]);
    	}
    	  
        return rowView;
    }
}
