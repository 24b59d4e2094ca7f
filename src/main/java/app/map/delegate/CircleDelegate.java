package app.map.delegate;

/**
 * 圆的代理类
 *
 */
public interface CircleDelegate {
    /**
     * 判断circle是否相同
     * @param circleDelegate 要比较的circle
     * @return 是否相同
     */
    boolean isSameCircle(CircleDelegate circleDelegate);

    /**
     * 获取fillColor
     * @return fillColor
     */
    int getFillColor();

    /**
     * 获取ID值
     * @return ID值
     */
    String getId();

    /**
     * 获取边框宽度
     * @return 边框宽度
     */
    float getStrokeWidth();

    /**
     * 设置边框宽度
     * @param width 边框宽度
     */
    void setStrokeWidth(float width);

    /**
     * 设置Visible
     * @param visible 是否可见
     */
    void setVisible(boolean visible);

    /**
     * 获取Visible
     * @return 是否可见
     */
    boolean isVisible();

    /**
     * 从地图中移出
     */
    void removeFromMap();

    /**
     * 刷新
     */
    void refresh();
}
