/*
 * Shows fuel results on a map and, for a tapped pin, opens a callout that can lead to the detail
 * fragment. Once attached, it sets showMap and rebuilds the options menu.
 */
package com.aldano.MobilityCard._fuelstationsearch.main;

import android.os.Bundle;
import android.view.Gravity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.aldano.MobilityCard.Search.MapPinCallout;
import com.aldano.MobilityCard.Search.ResultMapFragment;

public class FuelResultMapFragment extends ResultMapFragment implements GoogleMap.OnMarkerClickListener {


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FuelActivity.showMap = true;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        callout = new MapPinCallout(
                getActivity(),
                mCallback,
                marker,
                getProjection(),
                new FuelResultDetailFragment(),
                "result_detail",
                this);

        // Each popup is first shown at 0,0, then moved and sized by update to the position the
        // callout computed. The bubble goes first, then the arrow.
        callout.getBubble().showAtLocation(getView(), Gravity.NO_GRAVITY, 0, 0);
        callout.getBubble().update(callout.getBubblePosition().x, callout.getBubblePosition().y, callout.getBubbleSize().x, callout.getBubbleSize().y, true);

        callout.getArrow().showAtLocation(getView(), Gravity.NO_GRAVITY, 0, 0);
        callout.getArrow().update(callout.getArrowPosition().x, callout.getArrowPosition().y, callout.getArrowSize().x, callout.getArrowSize().y, true);

        // Returning true consumes the click, so the map skips its default marker behaviour of
        // centering on the marker and showing its own info window.
        return true;
    }
}
