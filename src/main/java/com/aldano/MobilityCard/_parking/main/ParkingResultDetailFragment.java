/*
 * Shows the details of the selected parking point, with capacity, a bar split into reserved and
 * free space, prices, opening hours, height limit, payment methods, a navigation button and a
 * small embedded map. The point comes from the hosting activity's selected result, and the menu's
 * map toggle is switched off while this screen is open. The embedded map is added through the
 * activity's own fragment manager into this fragment's layout, so onDestroyView removes it when
 * this fragment is being removed.
 */
package com.aldano.MobilityCard._parking.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldano.MobilityCard.Enums.ServiceType;
import com.aldano.MobilityCard.Fragments.CMSupportMapFragment;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.ResultDetailFragment;
import com.aldano.MobilityCard._parking.Helper.Helper;
import com.aldano.MobilityCard._parking.models.Parking;

/**
 * This Fragment shows all details of the selected parking point.
 */

public class ParkingResultDetailFragment extends ResultDetailFragment {

	CMSupportMapFragment mMapFragment;
	FrameLayout mapLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.result_detail_park, container,
				false);
		ActionBar actionBar = ((ActionBarActivity) getActivity())
				.getSupportActionBar();
		actionBar.setTitle(R.string.details);
		Parking selParking = (Parking) mCallback.getSelectedResult();
		// Clearing the flag and invalidating the menu hides the map/list toggle while details are
		// shown.
		ParkingActivity.showMap = false;
		getActivity().supportInvalidateOptionsMenu();

		mapLayout = (FrameLayout) view.findViewById(R.id.mapFrag);
		initView(view);

		TextView tvCap = (TextView) view.findViewById(R.id.tvCapacity);
		TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
		TextView tvOpen = (TextView) view.findViewById(R.id.tvOpen);
		TextView tvMaxHeight = (TextView) view.findViewById(R.id.tvMaxHeight);
		TextView tvPayment = (TextView) view.findViewById(R.id.tvPayment);

		TextView tvReservedBottom = (TextView) view
				.findViewById(R.id.tvReservedBottom);
		TextView tvFreeBottom = (TextView) view.findViewById(R.id.tvFreeBottom);
		ImageView placesReserved = (ImageView) view
				.findViewById(R.id.placesReserved);
		RelativeLayout capWrapper = (RelativeLayout) view
				.findViewById(R.id.capWrapper);

		Button startNavi = (Button) view.findViewById(R.id.btnNavigation);

		// Shown as is when live counts are missing; replaced below by the total when the available
		// count is 0 or more.
		tvCap.setText(selParking.getAvlString());

		if (selParking.getAvailableSpaces() >= 0) {
			tvCap.setText(selParking.getTotalPlaces());
			tvCap.setGravity(Gravity.CENTER);
			capWrapper.setVisibility(View.VISIBLE);

		}

		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Screen width minus a 10 dp margin on each side. For example, a 1080 px screen at 3x
		// density gives 1080 - 60 = 1020 px.
		int totalWidth = display.getWidth() - 2 * Helper.dipsToPx(10, getActivity());
		// With 25 % free, the free part is 255 px of 1020, and the reserved bar set below gets the
		// other 765 px.
		int widthFree = (int) (selParking.getAvailablePercent() * totalWidth);

		// A free share under 6 % gives red and under 30 % orange. These bands are not the same as
		// the pin colours in ParkingActivity, which use the reserved share.
		if (selParking.getAvailablePercent() < 0.06f)
			placesReserved
					.setBackgroundResource(R.drawable.parkstation_capacitymarker_red);
		else if (selParking.getAvailablePercent() < 0.3f)
			placesReserved
					.setBackgroundResource(R.drawable.parkstation_capacitymarker_orange);
		else
			placesReserved
					.setBackgroundResource(R.drawable.parkstation_capacitymarker_lightgreen);

		// The width is written into the layout params before the view is returned, so the first
		// layout already uses it.
		placesReserved.getLayoutParams().width = (totalWidth - widthFree);
		tvReservedBottom.setText(selParking.getReservedPercentString());
		tvFreeBottom.setText(selParking.getFreeString());

		tvPrice.setText(selParking.getPricing());
		tvOpen.setText(selParking.getOpeningHours());
		tvMaxHeight.setText(selParking.getMaxHeight());
		tvPayment.setText(selParking.getPaymentMethods());

		startNavi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read from the callback when clicked and given to the navigation
				// URI as "latitude,longitude".
				startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri
						.parse("google.navigation:q="
								+ mCallback.getSelectedResult().getPosition().latitude
								+ ","
								+ mCallback.getSelectedResult().getPosition().longitude)));
			}
		});

		// Placed into R.id.mapFrag through the activity's fragment manager, not a child manager,
		// which is why onDestroyView has to remove it.
		mMapFragment = CMSupportMapFragment.newInstance(ServiceType.Parking,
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
