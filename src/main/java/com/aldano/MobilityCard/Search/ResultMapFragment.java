/*
 * Base for result map screens. It nests a CMSupportMapFragment, sends marker clicks to the
 * subclass, which must supply onMarkerClick, and shows MapPinCallout's arrow popup on request.
 * mCallback comes from the host in onAttach and is passed to the map fragment in onCreateView, so
 * attach must come before view creation. The host must also be an ActionBarActivity for the title
 * set on resume.
 */
package com.aldano.MobilityCard.Search;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.aldano.MobilityCard.Enums.ServiceType;
import com.aldano.MobilityCard.Fragments.CMSupportMapFragment;
import com.aldano.MobilityCard.R;

public abstract class ResultMapFragment extends Fragment implements GoogleMap.OnMarkerClickListener
{
	protected ResultCommunication mCallback;

	private CMSupportMapFragment mapFragment;
	protected GoogleMap map;
	/**
	 * showArrow reads this field, so it must hold the callout whose touch interceptor calls
	 * showArrow.
	 */
	public MapPinCallout callout;
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		try
		{
			mCallback = (ResultCommunication)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement ResultCommunication");
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		ActionBarActivity activity = (ActionBarActivity)getActivity();
		activity.getSupportActionBar().setTitle(mCallback.getDisplayName());
	}
	
	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle savedInstanceState)
	{
		View view = _inflater.inflate(R.layout.result_map, _container, false);
        mapFragment = CMSupportMapFragment.newInstance(ServiceType.ResultMapFragment, mCallback, false, null);
        mapFragment.setOnMarkerClickListener(this);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mapLayout, mapFragment).commit();
        
        return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // The map may still be null here, so the listener is attached only if the map exists;
        // getProjection fetches the map again later.
        map = mapFragment.getMapDetail();
        
        if (map != null)
        {
        	map.setOnMarkerClickListener(this);
        }
    }
	
	/**
	 * Returns null until the map is available, and refreshes the map field on each call.
	 */
	protected Projection getProjection()
	{
		map = mapFragment.getMapDetail();
		
        if (map != null)
        {
        	 return map.getProjection();
        }
        
        return null;
	}

	public void showArrow(Point position, Point size)
	{
		// Shows the arrow popup at the top left of this fragment's view, then update moves it to
		// the pixel position and size that MapPinCallout computed.
		callout.getArrow().showAtLocation(this.getView(), Gravity.NO_GRAVITY, 0, 0);
		callout.getArrow().update(position.x, position.y, size.x, size.y);
	}
}
