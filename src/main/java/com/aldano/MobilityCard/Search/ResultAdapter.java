package com.aldano.MobilityCard.Search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Arrays;

/**
 * Adapter over search results whose rows come from the given layout resource.
 */
public class ResultAdapter extends ArrayAdapter<Result>
{
	private final Context context;
    private final int layout;

    public ResultAdapter(Context _context, Result[] _values, int _layout)
    {
    	super(_context, _layout, _values);
    	
         layout = _layout;
         context = _context;
      
      	 // This sorts the caller's array in place, nearest first, so the caller sees the new order
      	 // too.
      	 Arrays.sort(_values, new ResultComparatorByDistance());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View rowView = convertView;
    	
    	if (rowView == null) {
	      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	       rowView = inflater.inflate(layout, parent, false);
		}
    	  
        return rowView;
    }
}
