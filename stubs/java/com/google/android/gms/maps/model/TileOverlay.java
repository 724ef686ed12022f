// Stand-in for Google Play services Maps (not the real SDK): a tile overlay kept on the map (its tiles are not drawn).
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final TileOverlayOptions options;

    public TileOverlay(TileOverlayOptions options) {
        this.options = options;
    }
}
