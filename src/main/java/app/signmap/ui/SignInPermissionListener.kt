/*
 * Turns a location-permission result into map setup for a KSignInActivity. On success it records
 * privacy consent with the location SDK, gets and configures the activity's map the first time,
 * and then draws the sign-in circle and destination marker. On failure it only shows a toast. It
 * reads and writes the activity's own fields (aMap, signRadius, latitude, longitude, the colours
 * and radiusScale), so KSignInActivity.onCreate sets those before it calls onSucceed directly or
 * through the permission dialog.
 */
package app.signmap.ui

import android.widget.Toast
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CircleOptions
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MarkerOptions
import com.dornemex.jdy.sdk.signmap.KSignInActivity
import com.dornemex.jdy.sdk.signmap.R
import com.dornemex.jdy.sdk.printer.permission.PermissionListener

class SignInPermissionListener(private val activity: KSignInActivity) : PermissionListener {
    override fun onSucceed(requestCode: Int, grantPermissions: List<String>) {
        with(activity) {
            // The privacy flags are set on every success, before setupMap hands the map this
            // activity as its location source.
            AMapLocationClient.updatePrivacyShow(this, true, true)
            AMapLocationClient.updatePrivacyAgree(this, true)
            // Using null as a first-time test limits the relative zoom and setupMap to one run, so
            // a later success does not zoom in again.
            if (aMap == null) {
                aMap = findViewById<MapView>(R.id.sign_map).map
                // Smaller radii zoom in further, relative to the current zoom: a 250 m radius
                // zooms by 8, 450 m by 7, and 600 m or more by 6.
                aMap!!.moveCamera(
                    when {
                        signRadius < 300f -> {
                            CameraUpdateFactory.zoomBy(8f)
                        }

                        signRadius < 600f && signRadius >= 300f -> {
                            CameraUpdateFactory.zoomBy(7f)
                        }

                        else -> {
                            CameraUpdateFactory.zoomBy(6f)
                        }
                    }
                )
                setupMap()
            }
            // The map may only be changed on the main thread.
            runOnUiThread {
                // The drawn radius is signRadius times radiusScale, so 300 m draws about 248.6 m,
                // while the range test in KSignInActivity uses the unscaled signRadius.
                val latLng = LatLng(latitude, longitude)
                //绘制圆
                aMap!!.addCircle(
                    CircleOptions()
                        .center(latLng)
                        .radius(signRadius * radiusScale)//设置半径单位为米
                        .strokeColor(strokeColor)
                        .fillColor(fillColor)
                        .strokeWidth(1f)//设置圆边框的宽度
                        .visible(true)//显示此圆
                )
                aMap!!.addMarker(
                    MarkerOptions()
                        .position(latLng)
                        .draggable(true)
                        .anchor(0.5f, 0.5f)
                        .icon(
                            BitmapDescriptorFactory.fromResource(
                                R.mipmap.sign_map_icon_destination
                            )
                        )
                )
            }
        }
    }

    /**
     * On denial setupMap is never reached, so the map stays invisible and nothing starts locating
     * from here.
     */
    override fun onFailed(requestCode: Int, deniedPermissions: List<String>) {
        Toast.makeText(activity, "取消授权", Toast.LENGTH_LONG).show()
    }
}
