package com.dornemex.jdy.sdk.printer.permission;

import java.util.List;

/**
 * 权限申请结果的回调接口。
 */
public interface PermissionListener {

    /**
     * @param requestCode   请求码。
     * @param grantedList 成功的权限。
     */
    void onSucceed(int requestCode, List<String> grantedList);

    /**
     * @param requestCode   请求码。
     * @param deniedList Denied权限。
     */
    void onFailed(int requestCode, List<String> deniedList);

}
