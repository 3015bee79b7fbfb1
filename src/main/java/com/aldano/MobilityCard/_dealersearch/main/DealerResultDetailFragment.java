package com.aldano.MobilityCard._dealersearch.main;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldano.MobilityCard.Enums.ServiceType;
import com.aldano.MobilityCard.Fragments.CMSupportMapFragment;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.ResultDetailFragment;
import com.aldano.MobilityCard._dealersearch.models.Dealer;

/**
 * This Fragment shows all details of the selected dealer.
 */

public class DealerResultDetailFragment extends ResultDetailFragment {

	CMSupportMapFragment mMapFragment;
	FrameLayout mapLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.result_detail_dealer, container,
				false);
		ActionBar actionBar = ((ActionBarActivity) getActivity())
				.getSupportActionBar();
		actionBar.setTitle(R.string.details);
		// Hides the map toggle and rebuilds the menu, since this view embeds its own map.
		Dealer selDealer = (Dealer) mCallback.getSelectedResult();
		DealerSearchActivity.showMap = false;
		getActivity().supportInvalidateOptionsMenu();

		mapLayout = (FrameLayout) view.findViewById(R.id.mapFrag);
		initView(view);

		TextView tvPhone = (TextView) view.findViewById(R.id.tvPhone);
		TextView tvMail = (TextView) view.findViewById(R.id.tvMail);
		tvPhone.setText(selDealer.getPhone());
		tvMail.setText(selDealer.getMail());

		// The map goes through the activity's fragment manager into R.id.mapFrag, so it is not
		// bound to this fragment's lifecycle. Dealers carry no Euromobil flag.
		mMapFragment = CMSupportMapFragment.newInstance(ServiceType.Dealer,
				mCallback, false, null);
		FragmentTransaction ft = getActivity().getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.mapFrag, mMapFragment);
		ft.commit();

		return view;
	}

	@Override
	public void onDestroyView() {
		// For that reason the map is removed explicitly here, before the view is torn down, when
		// this fragment leaves. When the activity goes (e.g. after its state was saved), its
		// fragment manager ends the map itself and takes no more transactions.
		if (isRemoving()) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager()
					.beginTransaction();
			ft.remove(mMapFragment);
			ft.commit();
		}

		super.onDestroyView();
	}
}
