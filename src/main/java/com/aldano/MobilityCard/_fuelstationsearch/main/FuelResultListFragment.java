/*
 * Lists the activity's results with two toggle buttons that sort by distance or by price, and
 * opens the detail fragment for a tapped row. The adapter sorts the activity's own results array
 * in place. The list order therefore matches getResults(), which the click handler relies on when
 * it picks the tapped result by index.
 */
package com.aldano.MobilityCard._fuelstationsearch.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.ResultListFragment;
import com.aldano.MobilityCard._fuelstationsearch.adapter.FuelAdapter;

public class FuelResultListFragment extends ResultListFragment {

    private FuelAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        displayName = getString(R.string.search_list_fuel);

        View view = inflater.inflate(R.layout.search_results_list_fuel, container, false);

        final Button sortByDistance = (Button) view.findViewById(R.id.btnDistance);
        // Distance is the initial sort, matching the sortByDistance call below.
        sortByDistance.setSelected(true);
        final Button sortByPrice = (Button) view.findViewById(R.id.btnPrice);

        final ListView fuelList = (ListView) view.findViewById(R.id.lvResult);
        // The adapter receives the activity's array itself, so its sorts reorder that array.
        adapter = new FuelAdapter(getActivity(), mCallback.getResults());
        // Sorted before being attached, so the first drawing already shows distance order.
        adapter.sortByDistance();
        adapter.setNotifyOnChange(true);
        fuelList.setAdapter(adapter);

        // The same view as fuelList, looked up a second time.
        final ListView listView = (ListView) view.findViewById(R.id.lvResult);

        sortByDistance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByDistance.setSelected(true);
                sortByPrice.setSelected(false);
                adapter.sortByDistance();
            }
        });

        sortByPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortByDistance.setSelected(false);
                sortByPrice.setSelected(true);
                adapter.sortByPrice();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View itemView, int i, long l) {
                // Row i matches getResults()[i] because both share one sorted array. For example,
                // after a price sort, row 0 selects the cheapest result.
                mCallback.setSelectedResult(mCallback.getResults()[i]);
                // Pushed onto the back stack so back returns to this list.
                mCallback.navigateTo(new FuelResultDetailFragment(), "result_detail", true);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When results exist, the flag is set and the menu rebuilt so it reflects the new value.
        if (mCallback.getResults() != null) {
            FuelActivity.showMap = true;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

}
