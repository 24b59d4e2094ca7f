/*
 * Base activity that sets the layout from getLayoutId(), runs its init hooks in a fixed order, and
 * turns a permission result into a single callback on permissionListener.
 */
package com.dornemex.jdy.sdk.printer.ui;

import android.app.Activity;
import android.os.Bundle;

import com.dornemex.jdy.sdk.printer.permission.PermissionListener;

import java.util.ArrayList;
import java.util.List;

public abstract class JBaseActivity extends Activity {

    /**
     * Holds at most one pending listener, and it is cleared after every result, so each request
     * must set it again.
     */
    PermissionListener permissionListener = null;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the hooks run, so subclasses can find their views in initViews.
        setContentView(getLayoutId());
        initViews();
        initData();
        initListeners();
        initState();
        initExtras();
    }

    protected void initViews() {
    }

    protected void initData() {
    }

    protected void initListeners() {
    }

    protected void initState() {
    }

    protected void initExtras() {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //返回码：0 -> 授权，其他 -> 拒绝授权。

        PermissionListener listener = this.permissionListener;
        if (listener != null) {
            //回调
            String[] requestedPermissions = permissions;//申请的一组权限
            int[] results = grantResults;//申请的一组权限拒绝或同意的数组
            List<String> grantedList = new ArrayList<>();
            List<String> deniedList = new ArrayList<>();

            // The two arrays are paired by index, and result 0 is
            // PackageManager.PERMISSION_GRANTED. For example, permissions {A, B} with results {0,
            // -1} give granted [A] and denied [B], which leads to an onFailed call.
            for (int i = 0; i < requestedPermissions.length; ++i) {
                String permission = requestedPermissions[i];
                if (0 == results[i])
                    grantedList.add(permission);
                else
                    deniedList.add(permission);
            }

            // Empty arrays leave both lists empty, which reports onSucceed with an empty granted
            // list.
            if (deniedList.isEmpty())
                listener.onSucceed(requestCode, grantedList);
            else
                listener.onFailed(requestCode, deniedList);
        }

        // The listener is cleared even when it was null, so a later result is dropped unless a new
        // listener is set.
        permissionListener = null;
    }
}
