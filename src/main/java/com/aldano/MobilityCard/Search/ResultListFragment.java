/*
 * Base for result list screens. It takes the host activity as its ResultCommunication and, on
 * resume, puts displayName into the support action bar title.
 */
package com.aldano.MobilityCard.Search;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

public abstract class ResultListFragment extends Fragment
{
	protected ResultCommunication mCallback;
	
	/**
	 * Set this before onResume, because its value becomes the title.
	 */
	public String displayName;
	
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
		activity.getSupportActionBar().setTitle(displayName);
	}
}
