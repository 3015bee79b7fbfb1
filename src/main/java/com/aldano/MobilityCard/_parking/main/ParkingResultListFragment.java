/*
 * Lists the parking points found by the last search, using the results held by the hosting
 * activity. Tapping a row makes that point the selected result and pushes the detail fragment onto
 * the back stack. Once the list is filled, the map toggle in the menu is switched on.
 */
package com.aldano.MobilityCard._parking.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.ResultListFragment;
import com.aldano.MobilityCard._parking.adapter.ParkingAdapter;

/**
 * This Fragments shows a list of all parking points that were found.
 */

public class ParkingResultListFragment extends ResultListFragment {

	private ListView listResult;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		displayName = getString(R.string.search_heading_list);
		View view = inflater.inflate(R.layout.search_results_list, container,
				false);

		listResult = (ListView) view.findViewById(R.id.lvResult);
		listResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes the same results array the adapter was built from, so
				// the two must stay in step.
				mCallback.setSelectedResult(mCallback.getResults()[position]);
				mCallback.navigateTo(new ParkingResultDetailFragment(),
						"result_detail", true);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without results the list stays empty and the map toggle keeps its previous state.
		if (mCallback.getResults() != null) {
			ParkingAdapter adapter = new ParkingAdapter(getActivity(),
					mCallback.getResults());

			listResult.setAdapter(adapter);
			ParkingActivity.showMap = true;
			getActivity().supportInvalidateOptionsMenu();
		}
	}

}
