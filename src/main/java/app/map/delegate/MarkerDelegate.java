/*
 * Defines the operations on one map marker: position, title and snippet, dragging, visibility, an
 * attached user object, info window display, icons, z-order, index and destruction. getCenter and
 * getPosition are separate methods, and the shown code does not say whether they differ.
 */
package app.map.delegate;

import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;

/**
 * 对marker进行管理的Delegate接口类
 *
 */

public interface MarkerDelegate {
    /**
     * 获取字符串id
     *
     * @return 字符串id
     */
    String getId();

    void setPosition(LatLng latLng);

    LatLng getPosition();

    void setTitle(String title);

    String getTitle();

    void setSnippet(String snippet);

    String getSnippet();

    void setDraggable(boolean draggable);

    boolean isDraggable();

    void setVisible(boolean visible);

    boolean isVisible();

    void setObject(Object object);

    Object getObject();

    boolean isInfoWindowShown();

    void hideInfoWindow();

    boolean isFlat();

    boolean isClickable();

    void showInfoWindow();

    /**
     * Marker comparison is its own method here, not an override of equals.
     */
    boolean isMarkerEquals(MarkerDelegate other);

    int hashCodeRemote();

    void setAnchor(float x, float y);

    void setIcon(BitmapDescriptor bitmapDescriptor);

    /**
     * Takes a list of icons, while setIcon takes a single one.
     */
    void setIcons(ArrayList<BitmapDescriptor> bitmapDescriptors);

    void setRotateAngle(float rotateAngle);

    void setZIndex(float zIndex);

    float getZIndex();

    ArrayList<BitmapDescriptor> getIcons();

    int getLevel();

    int getIndex();

    void setIndex(int index);

    LatLng getCenter();

    void destroy();

    /**
     * The offsets are whole pixels given as x and y.
     */
    void setInfoWindowsOffsetPixels(int offsetX, int offsetY);

}
