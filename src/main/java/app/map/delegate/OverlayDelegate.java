package app.map.delegate;

/**
 * 主要处理Overlay的一些业务功能
 *
 */
public interface OverlayDelegate {
    /**
     * 获取id
     *
     * @return 字符串id
     */
    String getId();

    /**
     * 获取该Overlay的可见状态
     *
     * @return 获取Overlay的可见状态
     */
    boolean isVisible();

    /**
     * 获取Overlay的透明度
     *
     * @return 透明度
     */
    float getAlpha();

    /**
     * overlay 销毁方法
     */
    void destroy();
}
