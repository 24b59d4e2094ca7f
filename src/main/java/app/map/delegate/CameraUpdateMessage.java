/*
 * Holds the parameters of one map camera change as public fields, including zoom, target position,
 * bounds, padding, view size, zoom delta and animation duration. updateType names the kind of
 * change, and nothing here ties a type to particular fields.
 */
package app.map.delegate;

import android.graphics.Point;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLngBounds;

/**
 * 地图镜头位置显示类
 *
 */
public abstract class CameraUpdateMessage {
    public enum CameraUpdateType {
        none,
        zoomIn,
        changeCenter,
        changeGeoCenterZoom,
        zoomOut,
        zoomTo,
        zoomBy,
        scrollBy,
        newCameraPosition,
        newLatLngBounds,
        newLatLngBoundsWithSize,
        changeGeoCenterZoomTiltBearing
    }

    public int zoomLevel;
    public CameraPosition cameraPosition;
    public LatLngBounds latLngBounds;
    /**
     * Starts as none until a caller picks a kind of update.
     */
    public CameraUpdateType updateType = CameraUpdateType.none;
    public float paddingLeft;
    public float paddingRight;
    public float paddingTop;
    public float paddingBottom;
    public int width;
    public int height;
    /**
     * Stays null unless a caller sets a screen point.
     */
    public Point centerPoint = null;
    public int zoomDelta;
    public int animationDuration;
    public int paddingPx;
}
