/*
 * Map screen for all results. It nests a CMSupportMapFragment built with the host's
 * ResultCommunication and sets a fixed action bar title on resume. mCallback is taken from the
 * host activity in onAttach, which runs before onCreateView hands it to the map fragment.
 */
package com.aldano.MobilityCard.Search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.aldano.MobilityCard.Enums.ServiceType;
import com.aldano.MobilityCard.Fragments.CMSupportMapFragment;
import com.aldano.MobilityCard.R;

public class ResultMapFragmentFull extends Fragment implements GoogleMap.OnMarkerClickListener
{
	protected ResultCommunication mCallback;

	private SupportMapFragment mapFragment;
	private GoogleMap map;
	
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
		// The title is fixed text, not the host's display name.
		activity.getSupportActionBar().setTitle("Kartenansicht");
	}
	
	@Override
	public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle savedInstanceState)
	{
		View view = _inflater.inflate(R.layout.result_map, _container, false);
        mapFragment = CMSupportMapFragment.newInstance(ServiceType.ResultMapFragmentFull, mCallback, false, null);
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mapLayout, mapFragment).commit();
        
        return view;
	}
	
	/**
	 * Fetches the map afresh on each call instead of keeping a copy from view creation.
	 */
	protected Projection getProjection()
	{
		// null while the map is not ready yet
		map = mapFragment.getMap();
		return map == null ? null : map.getProjection();
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// Returning false lets the map apply its default marker behaviour: it centres the camera
		// on the marker and opens its info window.
		return false;
	}
	
}
