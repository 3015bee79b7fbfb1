/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.SupportMapFragment): a support Fragment whose
 * view is a plain placeholder area (a FrameLayout in a map-like colour) with a GoogleMap stand-in on it.
 * As in the library, getMap() is null until the view exists; each new view gets a new map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xffe5e3df);
        map = new GoogleMap(view);
        return view;
    }

    public GoogleMap getMap() {
        return map;
    }
}
