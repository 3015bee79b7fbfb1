/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.model.TileOverlayOptions): the tile provider
 * of an overlay for GoogleMap.addTileOverlay.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
