package com.aldano.MobilityCard._dealersearch.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.Result;
import com.aldano.MobilityCard.Search.ResultListFragment;
import com.aldano.MobilityCard._dealersearch.adapter.DealerAdapter;

/**
 * This Fragments shows a list of all dealers that were found, nearest first.
 */

public class DealerResultListFragment extends ResultListFragment {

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
				// DealerAdapter sorts its own copy of the results, so the row's dealer comes from
				// the adapter, not from the activity's unsorted array.
				mCallback.setSelectedResult((Result) parent.getItemAtPosition(position));
				mCallback.navigateTo(new DealerResultDetailFragment(),
						"result_detail", true);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The map toggle is offered in the menu only once a list has been bound.
		if (mCallback.getResults() != null) {
			DealerAdapter adapter = new DealerAdapter(getActivity(),
					mCallback.getResults());

			listResult.setAdapter(adapter);
			DealerSearchActivity.showMap = true;
			getActivity().supportInvalidateOptionsMenu();
		}
	}

}
