package app.map.delegate;

/**
 * 地图镜头模式，MapFragmentDelegate.getCameraMode 的返回类型
 */
public class CameraMode {
}
