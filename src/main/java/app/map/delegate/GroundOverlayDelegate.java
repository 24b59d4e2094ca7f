package app.map.delegate;

/**
 * 地面图层delegate
 *
 */
public interface GroundOverlayDelegate extends OverlayDelegate {
}
