/*
 * Defines a text label on the map, covering content, font size, weight, color, typeface,
 * background, alignment, rotation, position, z-index, visibility and an attached object. draw
 * renders the label onto a given Canvas.
 */
package app.map.delegate;

import android.graphics.Canvas;
import android.graphics.Typeface;

import com.amap.api.maps2d.model.LatLng;

/**
 * Text的Delegate
 *
 */

public interface TextDelegate {
    int getStrokeColor();

    void setBackgroundColor(int backgroundColor);

    int getBackgroundColor();

    void setFontSize(float fontSize);

    float getFontSize();

    void setFontColor(int fontColor);

    int getFontColor();

    /**
     * Alignment is set as two values but getAlign returns one int; how the pair maps to it is left
     * to the implementation.
     */
    void setAlign(int alignX, int alignY);

    int getAlign();

    void setText(String text);

    String getText();

    void setTypeface(Typeface typeface);

    Typeface getTypeface();

    void setPosition(LatLng position);

    LatLng getPosition();

    void setRotate(float rotate);

    float getRotate();

    /**
     * The z-index is an int here, while MarkerDelegate uses a float.
     */
    void setZIndex(int index);

    int getZIndex();

    void setVisible(boolean visible);

    boolean isVisible();

    void removeFromMap();

    void setObject(Object object);

    Object getObject();

    int getFontWeight();

    void draw(Canvas canvas);
}
