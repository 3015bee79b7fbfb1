/*
 * Shows the selected fuel result's type, price and update time, a navigation button and a small
 * map. The map is a CMSupportMapFragment added into this view's mapFrag container through the
 * activity's fragment manager, which is why onDestroyView removes it again. Opening the detail
 * clears showMap and rebuilds the options menu.
 */
package com.aldano.MobilityCard._fuelstationsearch.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.aldano.MobilityCard.Enums.ServiceType;
import com.aldano.MobilityCard.Fragments.CMSupportMapFragment;
import com.aldano.MobilityCard.R;
import com.aldano.MobilityCard.Search.ResultDetailFragment;
import com.aldano.MobilityCard._fuelstationsearch.models.Fuel;

public class FuelResultDetailFragment extends ResultDetailFragment {

    /**
     * Kept so onDestroyView removes the same instance it added.
     */
    CMSupportMapFragment mMapFragment;
    FrameLayout mapLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.result_detail_fuel, container, false);

        // The selection must be set and must be a Fuel. The list sets it before navigating here.
        final Fuel selFuel = (Fuel) mCallback.getSelectedResult();
        mapLayout = (FrameLayout) view.findViewById(R.id.mapFrag);
        // The static flag changes before supportInvalidateOptionsMenu, so the rebuilt menu sees
        // the new value.
        FuelActivity.showMap = false;
        getActivity().supportInvalidateOptionsMenu();
        initView(view);
        TextView tvFuelType = (TextView) view.findViewById(R.id.tvFuelType);
        TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
        TextView tvPriceLastDigit = (TextView) view.findViewById(R.id.tvPriceLastDigit);
        TextView tvCurrency = (TextView) view.findViewById(R.id.tvCurrency);

        TextView tvActuality = (TextView) view.findViewById(R.id.tvActuality);
        Button btnNavi = (Button) view.findViewById(R.id.btnNavigation);

        tvFuelType.setText(selFuel.getFuelType());
        tvPrice.setText(selFuel.getPriceTwoDigits().replace('.', ','));
        tvPriceLastDigit.setText(selFuel.getPriceLastDigit());
        tvCurrency.setText(" " + "\u20ac");

        tvActuality.setText(selFuel.getActualityString());


        btnNavi.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read again at click time, so the target is whatever is selected
                // then. For example, 48.1,11.5 gives "google.navigation:q=48.1,11.5".
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q=" + mCallback.getSelectedResult().getPosition().latitude + "," + mCallback.getSelectedResult().getPosition().longitude));
                startActivity(intent);
            }
        });

        mMapFragment = CMSupportMapFragment.newInstance(ServiceType.Fuel, mCallback, false, null);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Uses the activity's manager rather than a child manager, so the map is not bound to this
        // fragment's lifecycle.
        ft.replace(R.id.mapFrag, mMapFragment);
        ft.commit();

        return view;

    }

    @Override
    public void onDestroyView() {

        // The map fragment is removed here so it does not outlive this view, when this fragment
        // leaves. When the activity goes (e.g. after its state was saved), its fragment manager
        // ends the map itself and takes no more transactions.
        if (isRemoving()) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(mMapFragment);
            ft.commit();
        }
        super.onDestroyView();


    }
}
