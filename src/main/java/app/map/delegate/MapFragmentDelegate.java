/*
 * Lets a map fragment hand its lifecycle callbacks to one implementation, from attach and create
 * through resume and pause to destroy, plus map option setup, the camera mode query and low-memory
 * handling. The interface only names these hooks and does not enforce any call order.
 */
package app.map.delegate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps2d.AMapOptions;

/**
 * 处理地图Fragment对应的业务实现类
 *
 */
public interface MapFragmentDelegate {
    /**
     * 创建view
     *
     * @param layoutInflater 装载器
     * @param viewGroup      容器
     * @param bundle         bundle信息
     * @return view
     */
    View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle);

    /**
     * Receives the activity and map options along with the bundle when the fragment is inflated.
     */
    void onInflate(final Activity activity, final AMapOptions aMapOptions, final Bundle bundle);

    void onAttach(final Context context);

    void onCreate(final Bundle bundle);

    /**
     * Takes the map options directly, apart from any given through onInflate.
     */
    void setMapOptions(final AMapOptions aMapOptions);

    void onResume();

    void onSaveInstanceState(final Bundle bundle);

    void onPause();

    void onDestroyView();

    void onDestroy();

    CameraMode getCameraMode();

    void onLowMemory();
}
