/*
 * Runs a bottom-sheet sign-in screen that compares the live location with a target point and
 * radius from the launching intent, and reports a sign-in to the listener held by JSignUtils.
 * onCreate reads the intent and checks permission, and SignInPermissionListener then sets up the
 * map, which calls activate to start the location client. Each fix goes through onLocationChanged,
 * which retries incomplete or failed fixes, measures distance, updates the button and stores
 * lastLocation and lastDistance. A press signs in at once or, for an incomplete address, sets
 * signPending so the next accepted fix signs in.
 */
package com.dornemex.jdy.sdk.signmap

import app.signmap.ui.SignInPermissionListener
import app.signmap.util.SignTimeUtil
import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.AMapUtils
import com.amap.api.maps2d.LocationSource
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MyLocationStyle
import com.dornemex.jdy.sdk.signmap.location.KDLocation
import com.dornemex.jdy.sdk.printer.permission.PermissionHelper
import com.dornemex.jdy.sdk.printer.permission.PermissionListener
import com.dornemex.jdy.sdk.signmap.utils.LoadingDialog

class KSignInActivity : Activity(), AMap.OnMapClickListener, LocationSource, AMapLocationListener,
    View.OnClickListener {

    /**
     * Null until SignInPermissionListener.onSucceed first runs; that listener also uses null here
     * as its first-time test.
     */
    var aMap: AMap? = null
    /**
     * Set by activate and cleared by deactivate; onLocationChanged ignores every fix while it is
     * null, so fixes after onPause are dropped.
     */
    var locationChangedListener: LocationSource.OnLocationChangedListener? = null
    /**
     * Created in activate and destroyed in deactivate; the other startLocation calls use ?. and do
     * nothing while it is null.
     */
    var locationClient: AMapLocationClient? = null
    /**
     * Written by updateSignButton and mRunnable; onClick and the pending path in onLocationChanged
     * sign in only while it is true.
     */
    var inSignRange = false
    /**
     * The last accepted fix; signIn reads it with !!, which holds because onClick checks it and
     * the pending path sets it just before.
     */
    var lastLocation: AMapLocation? = null
    /**
     * Straight-line metres from the target to lastLocation, truncated to an Int when reported.
     */
    var lastDistance = 0.0f
    /**
     * Counts restarts for incomplete or failed fixes and button presses, compared with maxRetries;
     * reset to zero by an accepted fix or by signIn.
     */
    var retryCount = 0
    /**
     * Set when the button is pressed with an incomplete address; the next accepted fix in
     * onLocationChanged then signs in if it lies inside the range.
     */
    var signPending = false
    var permissionListener: PermissionListener? = null
    /**
     * Whether accepted fixes are forwarded to the map's location layer; the map touch listener
     * clears it and activate sets it again.
     */
    var followMyLocation = true
    /**
     * In metres; the intent can override it, and zero or below makes every position count as in
     * range (see updateSignButton and mRunnable).
     */
    var signRadius = 300.0f //打卡距离
    /**
     * Scales only the drawn circle; the range test in onLocationChanged uses signRadius unscaled.
     */
    val radiusScale = 0.82872665

    /**
     * These defaults stay when the intent leaves a coordinate missing, blank or "null".
     */
    var longitude = 113.9553 //打卡经度
    var latitude = 22.53168 //打卡纬度

    val strokeColor = Color.argb(180, 63, 145, 252) //圆边框颜色
    val fillColor = Color.argb(163, 118, 212, 243) //圆背景颜色

    /**
     * HH:mm text shown on the in-range button, refreshed by mRunnable.
     */
    var signTime = SignTimeUtil.currentTime()
    var titleText = ""

    /**
     * Created while the activity is built on the main thread, so mRunnable runs there and can
     * touch views.
     */
    var handler = Handler()
    /**
     * Delay between mRunnable runs, in seconds; it is multiplied by 1000 for postDelayed.
     */
    var intervalSeconds = 10L

    var maxRetries = 5

    /**
     * Filled in onCreate with fixed names; onLocationChanged copies city into an empty province,
     * or province into an empty city, only when the other field is one of these.
     */
    var cityNames: MutableList<String> = ArrayList()

    /**
     * 激活定位
     */
    override fun activate(listener: LocationSource.OnLocationChangedListener) {
        // Activating location resumes following, which undoes an earlier map touch.
        followMyLocation = true
        locationChangedListener = listener
        try {
            // The client lives until deactivate clears it, so the option is built once per client
            // even across repeated activate calls.
            if (locationClient == null) {
                locationClient = AMapLocationClient(this)
                val option = AMapLocationClientOption().apply {
                    locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
                }
                //设置定位回调监听
                locationClient!!.setLocationListener(this)
                option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                // isOnceLocation false keeps fixes arriving until stopLocation, so the range check
                // keeps updating while the screen is open.
                option.isOnceLocation = false //一次定位
                option.setLocationCacheEnable(true) //cache定位
                locationClient!!.setLocationOption(option)
            }
            // startLocation runs on every activate, including when the client already existed.
            locationClient!!.startLocation()
        } catch (e: Exception) {
            // A failure here is only logged; no fixes arrive and the button keeps its current
            // state.
            e.printStackTrace()
        }
    }

    fun signIn() {
        // Clearing both first means a sign-in ends any pending wait and retry cycle.
        retryCount = 0
        signPending = false
        val entity = lastLocation!!
        // toInt truncates, so 299.9 m is reported as 299.
        val distance = lastDistance.toInt()
        val location = KDLocation()
        location.setCountry(entity.country)
        location.setProvince(entity.province)
        location.setCity(entity.city)
        location.setDistrict(entity.district)
        // 去掉地址开头重复的省市区
        if (entity.address.startsWith(entity.province + entity.city + entity.district)) {
            location.setAddress(
                entity.address.replaceFirst(entity.province, "")
                    .replaceFirst(entity.city, "")
                    .replaceFirst(entity.district, "")
            )
        } else if (entity.address.startsWith(entity.city + entity.district)) {
            location.setAddress(
                entity.address.replaceFirst(entity.city, "")
                    .replaceFirst(entity.district, "")
            )
        } else {
            location.setAddress(entity.address)
        }
        location.setLongitude(entity.longitude)
        location.setLatitude(entity.latitude)
        location.setDistance(distance)
        location.setCancel(false)
        // With no listener registered the sign-in goes nowhere and the screen stays open.
        val signListener = JSignUtils.getInstance().getSignListener()
        signListener?.onSignIn(location)
    }

    /**
     * 停止定位
     */
    override fun deactivate() {
        // Clearing the listener first makes onLocationChanged ignore any fix still delivered.
        locationChangedListener = null
        if (locationClient != null) {
            locationClient?.stopLocation()
            locationClient?.onDestroy()
        }
        // Nulling the client makes the next activate build a fresh one.
        locationClient = null
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.dialog_exit)
        // Every exit path goes through finish, so the listener gets onClose and is then
        // unregistered, and later callbacks from this screen reach no one.
        val signListener = JSignUtils.getInstance().getSignListener()
        signListener?.onClose()
        JSignUtils.getInstance().setSignListener(null)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_sign_in -> {
                // Presses made out of range, or before the first accepted fix, do nothing.
                if (lastLocation != null && inSignRange) {
                    val mLocation = lastLocation!!
                    // An incomplete address is not reported; a blocking progress dialog is shown,
                    // a fresh fix is requested and the pending path in onLocationChanged completes
                    // the sign-in.
                    if (isLocationIncomplete(mLocation)) {
                        // The shared holder and its dialog are created on first use; onDestroy and
                        // the pending path null progressDialog, so a later press builds a new one
                        // for this activity.
                        if (LoadingDialog.instance == null) {
                            LoadingDialog.instance = LoadingDialog()
                        }
                        val loadingDialog = LoadingDialog.instance!!
                        if (loadingDialog.progressDialog == null) {
                            loadingDialog.progressDialog = ProgressDialog(this)
                        }
                        loadingDialog.progressDialog!!.setMessage("正在打卡中。。。")
                        loadingDialog.progressDialog!!.setCancelable(false)
                        loadingDialog.progressDialog!!.setCanceledOnTouchOutside(false)
                        // A failed show is ignored and the pending sign-in still proceeds.
                        try {
                            loadingDialog.progressDialog!!.show()
                        } catch (e: Exception) {
                        }
                        locationClient?.startLocation()
                        // The press counts as a retry, so fewer automatic retries remain before
                        // the failure path gives up.
                        retryCount++
                        signPending = true
                    } else {
                        signIn()
                    }
                }
            }
            R.id.iv_cancel -> {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)
        if (intent != null) {
            // KEY_EXIT lets a caller close the screen by launching it; onNewIntent handles the
            // same flag for a running instance.
            val exitFun = intent.getBooleanExtra("KEY_EXIT", false)
            if (exitFun) {
                finish()
            } else {
                // The window takes full width and content height and is docked at the bottom.
                val params = window.attributes
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.gravity = Gravity.BOTTOM
                window.attributes = params

                findViewById<MapView>(R.id.sign_map).onCreate(savedInstanceState) //显示地图,必有
                // Hidden until the first location callback arrives in onLocationChanged.
                findViewById<MapView>(R.id.sign_map).visibility = View.INVISIBLE
                longitude =
                    intent.getStringExtra("SIGNIN_LONGITUDE").takeIf { !SignTimeUtil.isBlank(it) }?.toDouble()
                        ?: longitude
                latitude =
                    intent.getStringExtra("SIGNIN_LATITUDE").takeIf { !SignTimeUtil.isBlank(it) }?.toDouble()
                        ?: latitude
                signRadius =
                    intent.getStringExtra("SIGNIN_DISTANCE").takeIf { !SignTimeUtil.isBlank(it) }?.toFloat()
                        ?: signRadius
                // Only null or empty falls back to the default title; the text "null" is shown as
                // it is.
                titleText = intent.getStringExtra("SIGNIN_TITLE_CONTENT")
                    ?.takeIf { !TextUtils.isEmpty(it) } ?: "打卡"
                // Starts the clock refresh; mRunnable reposts itself until onDestroy removes it.
                handler.postDelayed(mRunnable, intervalSeconds * 1000)
                findViewById<TextView>(R.id.tv_title).text = titleText
                findViewById<TextView>(R.id.tv_sign_in).setOnClickListener(this)
                findViewById<ImageView>(R.id.iv_cancel).setOnClickListener(this)
                cityNames.add("北京")
                cityNames.add("北京市")
                cityNames.add("天津")
                cityNames.add("天津市")
                cityNames.add("上海")
                cityNames.add("上海市")
                cityNames.add("重庆")
                cityNames.add("重庆市")
                // latitude, longitude and signRadius are already set here because the listener
                // reads them.
                val signInPermissionListener = SignInPermissionListener(this)
                val permission = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                permissionListener = signInPermissionListener
                val permissionList = ArrayList<String>()
                for (name in permission) {
                    permissionList.add(name)
                }
                var granted = true
                // Below API 23 permissions are granted at install, so granted stays true.
                if (Build.VERSION.SDK_INT >= 23) {
                    for (name in permission) {
                        if (ContextCompat.checkSelfPermission(this, name) != PackageManager.PERMISSION_GRANTED) {
                            granted = false
                            break
                        }
                    }
                }
                if (granted) {
                    // When already granted, map setup runs right away inside onCreate.
                    signInPermissionListener.onSucceed(1006, permissionList)
                } else {
                    // The result comes back through onRequestPermissionsResult, which passes it to
                    // permissionListener.
                    PermissionHelper.showRequestDialog(
                        this, signInPermissionListener, permissionList, *permission
                    )
                }
            }
        } else {
            // Reached only when intent is null.
            Toast.makeText(this, "传参有误", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onDestroy() {
        // Stops mRunnable so it no longer reposts itself or touches views after destruction.
        handler.removeCallbacks(mRunnable)
        // The shared dialog holder must not keep this activity's window.
        LoadingDialog.instance?.progressDialog?.dismiss()
        LoadingDialog.instance?.progressDialog = null
        findViewById<MapView>(R.id.sign_map).onDestroy()
        super.onDestroy()
    }

    override fun onLocationChanged(mLocation: AMapLocation) {
        // Any callback, even a failed one, makes the map visible, before the listener check.
        findViewById<MapView>(R.id.sign_map).visibility = View.VISIBLE
        //定位回调信息，设置相关消息
        if (locationChangedListener != null) {
            // Each fill-in copies one field into the other only when the source is in cityNames;
            // e.g. an empty province with a listed city gets province = city.
            if (TextUtils.isEmpty(mLocation.province) && (!TextUtils.isEmpty(mLocation.city) && cityNames.contains(
                    mLocation.city
                ))
            ) { //直辖市province为空时，将city的值赋给province
                mLocation.province = mLocation.city
            }
            if (TextUtils.isEmpty(mLocation.city) && (!TextUtils.isEmpty(mLocation.province) && cityNames.contains(
                    mLocation.province
                ))
            ) { //直辖市city为空时，将province的值赋给city
                mLocation.city = mLocation.province
            }
            when (mLocation.errorCode) {
                AMapLocation.LOCATION_SUCCESS -> {
                    when {
                        // An incomplete success restarts location while retryCount < maxRetries;
                        // with 5 that is five restarts, and the next incomplete fix is accepted as
                        // it is.
                        isLocationIncomplete(mLocation) && retryCount < maxRetries -> {
                            //定位成功，但信息不完整，继续重新定位获取较完整信息
                            locationClient?.startLocation()
                            retryCount++
                        }

                        else -> {
                            //取消重连
                            retryCount = 0
                            // After a map touch, fixes still update range and distance but no
                            // longer move the location layer.
                            if (followMyLocation) {
                                locationChangedListener!!.onLocationChanged(mLocation)
                            }
                            // Straight-line metres from the target; with signRadius 300, 250 m
                            // enables the button and exactly 300 m does not, because the test is
                            // strict.
                            val distance = AMapUtils.calculateLineDistance(
                                LatLng(latitude, longitude),
                                LatLng(mLocation.latitude, mLocation.longitude)
                            )
                            if (distance < signRadius) {
                                updateSignButton(true)
                            } else {
                                updateSignButton(false)
                            }
                            lastDistance = distance
                            lastLocation = mLocation
                            // Completes a press made while the address was incomplete; the finally
                            // block nulls the dialog even if dismiss throws.
                            if (signPending) {
                                if (LoadingDialog.instance == null) {
                                    LoadingDialog.instance = LoadingDialog()
                                }
                                val loadingDialog = LoadingDialog.instance!!
                                try {
                                    val progressDialog = loadingDialog.progressDialog
                                    if (progressDialog != null && progressDialog.isShowing) {
                                        progressDialog.dismiss()
                                        loadingDialog.progressDialog = null
                                    }
                                } catch (e: Exception) {
                                } finally {
                                    loadingDialog.progressDialog = null
                                }
                                // A fix outside the range drops the press; the button shows why.
                                if (inSignRange) signIn() else signPending = false
                            }
                        }
                    }
                }
                else -> {
                    // Failed fixes share the same counter and limit as incomplete ones.
                    if (retryCount < maxRetries) {
                        //激活定位
                        locationClient?.startLocation()
                        retryCount++
                    } else {
                        //取消重连
                        Toast.makeText(this, "地图定位失败", Toast.LENGTH_LONG).show()
                        // A pending sign-in gives up too, so its dialog no longer blocks the screen.
                        LoadingDialog.instance?.progressDialog?.dismiss()
                        LoadingDialog.instance?.progressDialog = null
                        signPending = false
                    }
                }
            }
        }
    }

    override fun onMapClick(latLng: LatLng?) {}

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // Only KEY_EXIT is read; other extras in a new intent do not change the target.
            val exitFun = intent.getBooleanExtra("KEY_EXIT", false)
            if (exitFun) {
                finish()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.sign_map).onPause()
        // Location stops on every pause and fixes stay ignored until activate runs again.
        deactivate()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permissionListener != null) {
            val grantedPermissions = ArrayList<String>()
            val deniedPermissions = ArrayList<String>()
            // grantResults is read by the same index as permissions, pairing each name with its
            // result.
            for (i in permissions.indices) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    grantedPermissions.add(permissions[i])
                } else {
                    deniedPermissions.add(permissions[i])
                }
            }
            // Any single denial sends the whole request to onFailed, as does an interrupted request
            // with no results.
            if (deniedPermissions.isEmpty() && grantResults.isNotEmpty()) {
                //用户授权通过
                permissionListener!!.onSucceed(requestCode, grantedPermissions)
            } else {
                //失败的权限大于0，说明用户有拒绝
                permissionListener!!.onFailed(requestCode, deniedPermissions)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.sign_map).onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.sign_map).onSaveInstanceState(outState)
    }

    /**
     * Precondition: aMap is set; SignInPermissionListener calls this once, right after it assigns
     * the map.
     */
    fun setupMap() {
        aMap!!.setOnMapClickListener(this)
        // Registers this activity as the location source, so enabling the my-location layer below
        // makes the map call activate.
        aMap!!.setLocationSource(this)
        aMap!!.uiSettings.setMyLocationButtonEnabled(true)
        val style = MyLocationStyle()
        style.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.sign_map_icon_gps_point))
        style.strokeColor(Color.argb(0, 0, 0, 0))
        style.interval(2000L)
        style.myLocationType(MyLocationStyle.LOCATION_TYPE_FOLLOW)
        style.strokeWidth(0.0f)
        style.radiusFillColor(Color.argb(0, 0, 0, 0))
        aMap!!.setMyLocationStyle(style)
        aMap!!.setMyLocationEnabled(true)
        aMap!!.setMyLocationType(2)
        // 用户触摸地图后不再跟随当前位置
        aMap?.setOnMapTouchListener { _ ->
            if (followMyLocation) {
                followMyLocation = false
            }
        }
    }

    /**
     * True if country, province, city, district or address is null or empty; it runs after the
     * city and province fill-in, so a listed city missing only one of those two can pass.
     */
    fun isLocationIncomplete(location: AMapLocation): Boolean {
        return TextUtils.isEmpty(location.country) || TextUtils.isEmpty(location.province)
                || TextUtils.isEmpty(location.city) || TextUtils.isEmpty(location.district)
                || TextUtils.isEmpty(location.address)
    }

    fun updateSignButton(inRange: Boolean) {
        findViewById<TextView>(R.id.tv_sign_in).visibility = View.VISIBLE
        // A radius of zero or below forces the in-range branch; e.g. signRadius 0 with inRange
        // false still shows the time and sets inSignRange.
        if (!inRange && !(signRadius <= 0.0f)) {
            findViewById<TextView>(R.id.tv_sign_in).text = "未进入打卡范围"
            findViewById<TextView>(R.id.tv_sign_in).setBackgroundResource(R.drawable.btn_sign_out)
            inSignRange = false
        } else {
            findViewById<TextView>(R.id.tv_sign_in).text = "到店打卡 $signTime"
            findViewById<TextView>(R.id.tv_sign_in).setBackgroundResource(R.drawable.btn_sign_in)
            inSignRange = true
        }
    }

    /**
     * Runs on the handler every intervalSeconds and refreshes signTime, but rewrites the button
     * only when in range or when the radius is zero or below, so an out-of-range label stays.
     */
    var mRunnable: Runnable = Runnable {
        signTime = SignTimeUtil.currentTime()
        if (inSignRange || signRadius <= 0.0f) {
            findViewById<TextView>(R.id.tv_sign_in).text = "到店打卡 $signTime"
            findViewById<TextView>(R.id.tv_sign_in)
                .setBackgroundResource(R.drawable.btn_sign_in)
            inSignRange = true
        }
        // Reposting from inside keeps the loop going until onDestroy removes it.
        handler.postDelayed(mRunnable, intervalSeconds * 1000)
    }
}
