/*
 * Stand-in for Google Maps v2 (com.google.android.gms.maps.model.TileOverlay): an overlay GoogleMap.addTileOverlay
 * added. When the camera shows new tiles, the map calls loadTiles, which asks the provider for each tile
 * not asked for before on a worker thread, as a map does, and keeps the answers (null where the provider
 * had none) under "zoom/x/y".
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TileOverlay {
    private final TileProvider provider;
    private final Set<String> requested = new HashSet<String>();
    final Map<String, Tile> tiles = Collections.synchronizedMap(new HashMap<String, Tile>());

    public TileOverlay(TileOverlayOptions options) {
        this.provider = options.tileProvider;
    }

    /**
     * Called by GoogleMap on the main thread with the tile range under the camera; x wraps around
     * the world.
     */
    public void loadTiles(final int zoom, int x0, int x1, int y0, int y1) {
        final List<int[]> wanted = new ArrayList<int[]>();
        int n = 1 << zoom;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                int wrappedX = ((x % n) + n) % n;
                if (requested.add(zoom + "/" + wrappedX + "/" + y)) {
                    wanted.add(new int[] {wrappedX, y});
                }
            }
        }
        if (wanted.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int[] t : wanted) {
                    tiles.put(zoom + "/" + t[0] + "/" + t[1], provider.getTile(t[0], t[1], zoom));
                }
            }
        }, "TileOverlay").start();
    }
}
