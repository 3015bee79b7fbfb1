/*
 * Base for result detail screens: subclasses build the view and call initView to show the selected
 * result's distance, name, street and city. The host must implement ResultCommunication, checked
 * in onAttach, and be an ActionBarActivity, whose title becomes the details string on resume.
 */
package com.aldano.MobilityCard.Search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldano.MobilityCard.R;

public abstract class ResultDetailFragment extends Fragment
{
	protected ResultCommunication mCallback;
	int totalWidthCapacity = 0;
	

	@Override
	public abstract View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle savedInstanceState);
	
	@Override
	public void onResume()
	{
		super.onResume();
		ActionBarActivity activity = (ActionBarActivity)getActivity();
		activity.getSupportActionBar().setTitle(R.string.details);
	}
	
	protected void initView(View view)
	{
		// Needs onAttach to have run and a selected result to exist, and the layout must contain
		// all four text views.
		Result selResult = mCallback.getSelectedResult();
		TextView tvDist = (TextView) view.findViewById(R.id.tvDist);
		TextView tvName = (TextView) view.findViewById(R.id.tvName);
		TextView tvStreet = (TextView) view.findViewById(R.id.tvStreet);
		TextView tvCity = (TextView) view.findViewById(R.id.tvCity);
		
		// A null distance shows a fixed fallback text instead of a value.
		if (selResult.getDistance() == null)
			tvDist.setText("Entfernung: nicht ermittelbar");
		else
			tvDist.setText("Entfernung: " + selResult.getDistance() + " " + selResult.getDistanceUnit());
		
		tvName.setText(selResult.getName());
		tvStreet.setText(selResult.getStreet());
		tvCity.setText(selResult.getCity());
	}
	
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
			// Rethrows with a message naming the activity, so a host that lacks the interface is
			// identified at attach time.
			throw new ClassCastException(activity.toString() + " must implement ResultCommunication");
		}
	}
}
