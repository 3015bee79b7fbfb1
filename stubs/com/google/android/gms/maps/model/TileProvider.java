/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.model.TileProvider): gives the tile image for
 * tile x, y at a zoom level (slippy-map numbering). The map calls it off the main thread.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
