/*
 * Drives the sign-in map screen that AMapSign's signUp opens, by replaying the started intent into
 * a KSignInActivity and feeding it location fixes through onLocationChanged. Sign-in, close and
 * refusal outcomes are read from the HostContext event queue, the button text, dialogs and toasts.
 * Helpers build the screen with a given radius, with or without the fine-location permission
 * granted beforehand. Retry behaviour is tested through the screen's retry count, its maximum, and
 * its pending-sign-in flag, covering incomplete fixes, failed fixes and fixes outside the radius.
 */
package com.lannotra.amap.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.dornemex.jdy.sdk.signmap.KSignInActivity;
import com.dornemex.jdy.sdk.signmap.R;
import com.evvofen.ReactHost;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The sign-in map opened from the AMapSign module. AMap's location servers can't be reached, so
 * the test hands fixes to the screen's AMapLocationListener as the location client would.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReactHost.HostContext context;
    private AMapSignModule module;
    private Activity host;

    @Before
    public void startHost() {
        // A fresh context per test keeps the event queue empty, so the null polls below only see
        // this test's events.
        context = new ReactHost.HostContext(app);
        module = (AMapSignModule) ReactHost.modules(context).get("AMapSign");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // signUp and signCancel start their activities from this host; the tests read the started
        // intents from its shadow.
        AMapSignModule.initActivity(host);
    }

    /**
     * The centre is passed as strings and distance is the radius; "0" is treated by the screen as
     * no radius at all.
     */
    private ActivityController<KSignInActivity> signUp(String distance) {
        ReactHost.Result opened = new ReactHost.Result();
        module.signUp(ReactHost.map("longitude", "113.9553", "latitude", "22.53168", "distance", distance, "title", "门店打卡"),
                opened);
        // getNow returns null unless the promise is already resolved, so this requires signUp to
        // resolve before returning, without waiting on the screen.
        assertEquals("JS's await returns once the screen is asked to open", true, opened.getNow(null));
        Intent started = shadowOf(host).getNextStartedActivity();
        // setup runs create, start and resume, so the screen's permission check and map setup
        // happen here.
        return Robolectric.buildActivity(KSignInActivity.class, started).setup();
    }

    /**
     * Error code 0 marks a successful fix; the address fields are set separately so tests can
     * leave any of them empty.
     */
    static AMapLocation fix(double latitude, double longitude, String province, String city, String district, String address) {
        AMapLocation location = new AMapLocation("gps");
        location.setErrorCode(0);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setCountry("中国");
        location.setProvince(province);
        location.setCity(city);
        location.setDistrict(district);
        location.setAddress(address);
        return location;
    }

    private KSignInActivity granted(String distance) {
        // Granting before setup lets the screen start the map and location client directly instead
        // of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return signUp(distance).get();
    }

    private static String button(KSignInActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_sign_in)).getText().toString();
    }

    private static final String INSIDE_ADDRESS = "广东省深圳市南山区科技园路1号";

    /**
     * About 10 m from the signUp centre (2 m north, 10 m east), well within a 200 m radius; its
     * address starts with the province, city and district.
     */
    private static AMapLocation inside() {
        return fix(22.5317, 113.9554, "广东省", "深圳市", "南山区", INSIDE_ADDRESS);
    }

    @Test
    public void signInInsideTheRadiusReportsThePlaceToJavaScript() throws Exception {
        KSignInActivity activity = granted("200");
        assertEquals("门店打卡", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertNotNull("the map is set up", activity.getAMap());
        assertNotNull("location started", activity.getLocationClient());
        assertEquals(200f, activity.getSignRadius(), 0f);

        activity.onLocationChanged(inside());
        // An accepted fix inside the radius turns the button into the sign-in label followed by
        // the time as HH:MM.
        assertTrue(button(activity).matches("到店打卡 \\d\\d:\\d\\d"));
        activity.findViewById(R.id.tv_sign_in).performClick();
        ReactHost.Event event = context.events.poll(5, TimeUnit.SECONDS);
        assertEquals("onSignIn", event.name);
        WritableMap place = (WritableMap) event.data;
        // The reported address has the province, city and district prefix removed from the fix's
        // full address.
        assertEquals("科技园路1号", place.getString("address"));
        assertEquals("中国", place.getString("nation"));
        assertEquals("广东省", place.getString("province"));
        assertEquals("深圳市", place.getString("city"));
        assertEquals("南山区", place.getString("district"));
        // The offset is the straight-line distance from the centre to the fix, truncated to whole
        // metres and sent as a string.
        assertEquals(String.valueOf((int) AMapUtils.calculateLineDistance(new LatLng(22.53168, 113.9553), new LatLng(22.5317, 113.9554))),
                place.getString("offset"));
        // The map's Double values come back through ReactHost's convert as double, so an exact
        // comparison works.
        assertEquals(22.5317, place.getDouble("latitude"), 0);
        assertEquals(113.9554, place.getDouble("longitude"), 0);
    }

    @Test
    public void outsideTheRadiusBlocksSigningUnlessThereIsNoRadius() throws Exception {
        KSignInActivity activity = granted("200");
        // This fix is roughly 17 km from the centre, so with a 200 m radius the button shows the
        // out-of-range text and a tap emits nothing.
        activity.onLocationChanged(fix(22.6, 114.1, "广东省", "深圳市", "福田区", "广东省深圳市福田区"));
        assertEquals("未进入打卡范围", button(activity));
        activity.findViewById(R.id.tv_sign_in).performClick();
        assertNull(context.events.poll(300, TimeUnit.MILLISECONDS));

        // The same distant fix with radius "0" still enables signing.
        KSignInActivity unlimited = granted("0");
        unlimited.onLocationChanged(fix(22.6, 114.1, "广东省", "深圳市", "福田区", "广东省深圳市福田区"));
        assertTrue(button(unlimited).startsWith("到店打卡 "));
    }

    @Test
    public void incompleteFixesAreAskedForAgainAndATapSignsInOnTheNextGoodFix() throws Exception {
        KSignInActivity activity = granted("200");
        AMapLocation incomplete = fix(22.5317, 113.9554, "广东省", "深圳市", "", "深圳市");
        // An empty district makes the fix incomplete: each such fix up to the maximum raises the
        // retry count and leaves the button blank.
        for (int i = 1; i <= activity.getMaxRetries(); i++) {
            activity.onLocationChanged(incomplete);
            assertEquals(i, activity.getRetryCount());
            assertEquals("", button(activity));
        }
        // One more incomplete fix than the maximum is accepted and resets the count to 0.
        activity.onLocationChanged(incomplete);
        assertEquals("accepted after maxRetries", 0, activity.getRetryCount());
        // Tapping with an incomplete address shows a waiting dialog and marks the sign-in pending
        // without emitting; the next complete fix inside the radius emits and closes the dialog.
        activity.findViewById(R.id.tv_sign_in).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.getSignPending());
        assertNull(context.events.poll(300, TimeUnit.MILLISECONDS));

        activity.onLocationChanged(inside());
        assertEquals("onSignIn", context.events.poll(5, TimeUnit.SECONDS).name);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private KSignInActivity pressedWithAnIncompleteAddress() {
        KSignInActivity activity = granted("200");
        // With no retries allowed, the first incomplete fix is accepted at once, so the tap below
        // goes straight to the pending state.
        activity.setMaxRetries(0);
        activity.onLocationChanged(fix(22.5317, 113.9554, "广东省", "深圳市", "", "深圳市"));
        activity.findViewById(R.id.tv_sign_in).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    @Test
    public void aPendingSignInIsDroppedWhenTheNextFixIsOutsideOrNoFixComes() throws Exception {
        KSignInActivity outside = pressedWithAnIncompleteAddress();
        // A pending sign-in whose next fix is out of range is dropped: no event, the dialog closes
        // and the pending flag clears.
        outside.onLocationChanged(fix(22.6, 114.1, "广东省", "深圳市", "福田区", "广东省深圳市福田区"));
        assertEquals("未进入打卡范围", button(outside));
        assertNull("nothing is signed outside the range", context.events.poll(300, TimeUnit.MILLISECONDS));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(outside.getSignPending());

        KSignInActivity failing = pressedWithAnIncompleteAddress();
        AMapLocation failed = new AMapLocation("gps");
        // A non-zero error code marks the fix as failed; with no retries left the screen shows the
        // failure toast and also clears the dialog and pending flag.
        failed.setErrorCode(12);
        failing.onLocationChanged(failed);
        assertEquals("地图定位失败", ShadowToast.getTextOfLatestToast());
        assertFalse("the user is not left behind the dialog", ShadowDialog.getLatestDialog().isShowing());
        assertFalse(failing.getSignPending());
    }

    @Test
    public void failedFixesRetryThenTellTheUser() {
        KSignInActivity activity = granted("200");
        AMapLocation failed = new AMapLocation("gps");
        failed.setErrorCode(12);
        // Failed fixes up to the maximum are retried silently, so no toast exists yet; the next
        // one shows the failure message.
        for (int i = 0; i < activity.getMaxRetries(); i++) {
            activity.onLocationChanged(failed);
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        activity.onLocationChanged(failed);
        assertEquals("地图定位失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void municipalitiesFillAnEmptyProvinceFromTheCity() throws Exception {
        KSignInActivity activity = granted("200");
        // With an empty province, the city fills it, and the address still loses its city and
        // district prefix.
        activity.onLocationChanged(fix(22.5317, 113.9554, "", "北京市", "朝阳区", "北京市朝阳区建国路1号"));
        activity.findViewById(R.id.tv_sign_in).performClick();
        WritableMap place = (WritableMap) context.events.poll(5, TimeUnit.SECONDS).data;
        assertEquals("北京市", place.getString("province"));
        assertEquals("建国路1号", place.getString("address"));
    }

    @Test
    public void closingTheScreenReportsOnceToJavaScript() throws Exception {
        KSignInActivity activity = granted("200");
        // The cancel icon finishes the screen and reports a close with an empty map; the later
        // finish must not report a second time.
        activity.findViewById(R.id.iv_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("onSignClose {}", String.valueOf(context.events.poll(5, TimeUnit.SECONDS)));
        activity.finish();
        assertNull(context.events.poll(300, TimeUnit.MILLISECONDS));

        ActivityController<KSignInActivity> screen = signUp("200");
        // The map widget is the first child of the sign_map container; its own children are
        // expected to be removed when the screen is destroyed.
        ViewGroup map = (ViewGroup) ((ViewGroup) screen.get().findViewById(R.id.sign_map)).getChildAt(0);
        assertTrue(map.getChildCount() > 0);
        ReactHost.Result closed = new ReactHost.Result();
        // signCancel resolves at once and starts an intent from the host; delivering it through
        // newIntent is what makes the open screen finish and report its close.
        module.signCancel(closed);
        assertEquals(true, closed.getNow(null));
        Intent exit = shadowOf(host).getNextStartedActivity();
        screen.newIntent(exit);
        assertTrue(screen.get().isFinishing());
        assertEquals("onSignClose {}", String.valueOf(context.events.poll(5, TimeUnit.SECONDS)));
        screen.pause().stop().destroy();
        assertEquals("the map's own views are released with the screen", 0, map.getChildCount());
    }

    @Test
    public void withoutPermissionTheUserIsAskedAndARefusalIsShown() {
        // Without a granted permission the screen first shows an explanation dialog; its positive
        // button leads to the system request.
        KSignInActivity activity = signUp("200").get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request is posted to the main looper, so it only appears after the looper runs its
        // queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED; a refusal shows a toast and leaves the map
        // unset.
        activity.onRequestPermissionsResult(1006, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        assertEquals("取消授权", ShadowToast.getTextOfLatestToast());
        assertNull("no map without permission", activity.getAMap());
    }

    @Test
    public void viewManagerCreatesItsViewForTheReactContext() {
        // ThemedReactContext asks its base for the bridge instance, which HostContext answers with
        // an inert proxy, so the view can be built without a native bridge.
        assertNotNull(new AMapSignViewManager().createViewInstance(new ThemedReactContext(context, app)));
    }
}
