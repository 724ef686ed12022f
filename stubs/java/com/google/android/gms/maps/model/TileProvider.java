// Stand-in for Google Play services Maps (not the real SDK): the source of a tile overlay's images (not fetched here).
package com.google.android.gms.maps.model;

/**
 * This interface is empty, unlike the SDK's, which declares getTile(x, y, zoom).
 */
public interface TileProvider {
}
