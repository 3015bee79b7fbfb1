package com.aldano.MobilityCard._dealersearch.main;

import android.os.Bundle;
import android.view.Gravity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.aldano.MobilityCard.Search.MapPinCallout;
import com.aldano.MobilityCard.Search.ResultMapFragment;

/**
 * This Fragment shows a map with all dealers as pins. By clicking on a pin a
 * callout leads to the details of the respective dealer.
 */

public class DealerResultMapFragment extends ResultMapFragment implements
		GoogleMap.OnMarkerClickListener {

	/**
	 * Enables the list option in the menu once the map is shown.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DealerSearchActivity.showMap = true;
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * Callback for clicking onto marker-pins.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {

		// The popups are shown at 0,0 first, because PopupWindow.update only acts on a showing
		// popup; they are then moved and sized.
		callout = new MapPinCallout(getActivity(), mCallback, marker,
				getProjection(), new DealerResultDetailFragment(),
				"result_detail", this);
		callout.getBubble().showAtLocation(this.getView(), Gravity.NO_GRAVITY,
				0, 0);
		callout.getBubble().update(callout.getBubblePosition().x,
				callout.getBubblePosition().y, callout.getBubbleSize().x,
				callout.getBubbleSize().y, true);
		callout.getArrow().showAtLocation(this.getView(), Gravity.NO_GRAVITY,
				0, 0);
		callout.getArrow().update(callout.getArrowPosition().x,
				callout.getArrowPosition().y, callout.getArrowSize().x,
				callout.getArrowSize().y, true);

		// Returning true consumes the click, so the map skips its default info window.
		return true;
	}

}
