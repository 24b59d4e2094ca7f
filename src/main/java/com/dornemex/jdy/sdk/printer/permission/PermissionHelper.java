/*
 * Runtime permission helpers. checkPermissions tells whether a permission is held.
 * showRequestDialog explains a request with text from getPermissionMessage, then either asks the
 * Activity or Fragment host for the permissions or reports failure to the listener. A granted or
 * denied answer from the system goes to the host's onRequestPermissionsResult, not to this class;
 * only the cancel button calls the listener directly.
 */
package com.dornemex.jdy.sdk.printer.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dornemex.jdy.sdk.printer.R;

import java.util.List;

public final class PermissionHelper {

    /**
     * 检查权限组中的第一个权限是否已授权。
     *
     * @param permissions 权限组。
     * @return 是否已授权。
     */
    public static boolean checkPermissions(Context context, String... permissions) {
        // Below API 23 permissions are granted at install time, so the check passes without
        // looking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;//6.0以下
        // The loop body runs once and reads only permissions[0], so later entries are not checked
        // and the array must hold at least one element.
        for (int i = 0; i <= 0; i++) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, permissions[0]))
                return false;
        }
        return true;
    }

    /**
     * object is an Activity or a platform Fragment; a Fragment's activity shows the dialog. The
     * request code is fixed at 1006, so the location message is always shown and the result comes
     * back as 1006.
     */
    public static void showRequestDialog(Object object, PermissionListener permissionListener, List<String> deniedList, String... permission) {
        final int code = 1006;
        Context context = object instanceof Fragment ? ((Fragment) object).getActivity() : (Context) object;
        String message = PermissionHelper.getPermissionMessage(context, code);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("权限申请");
        builder.setMessage(message);
        // The positive button starts the system request, and its result is delivered to the host
        // rather than to permissionListener.
        builder.setPositiveButton("去授权", (dialog, which) -> requestFromHost(object, permission, code, dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> notifyFailed(permissionListener, code, deniedList, dialog, which));
        // Back presses and outside taps cannot dismiss the dialog, so the user must pick one of
        // the two buttons.
        builder.setCancelable(false);
        builder.show();
    }

    private static void requestFromHost(Object object, String[] permission, int code, DialogInterface dialog, int which) {
        // If the host is neither an Activity nor a platform Fragment, nothing is requested.
        if (object instanceof Activity)
            ActivityCompat.requestPermissions((Activity) object, permission, code);
        else if (object instanceof Fragment)
            ((Fragment) object).requestPermissions(permission, code);
    }

    public static String getPermissionMessage(Context context, int requestCode) {
        String appName = context.getString(R.string.app_name);
        String message;
        // The request code picks the template. Codes that share a case get the same text, such as
        // 24578 from BluetoothEnableListener and 24579. Unknown codes fall through to the generic
        // text.
        switch (requestCode) {
            case 1001:
                message = "是否允许'%s'开启存储空间权限，用于图片上传、反馈问题、文件存储等服务，以保证应用正常使用";
                break;
            case 1002:
            case 1003:
                message = "是否允许'%s'获取您的相机，用于扫一扫等服务";
                break;
            case 2001:
                message = "是否允许'%s'获取您的的联系人信息，用于打电话等服务";
                break;
            case 1006:
                message = "是否允许'%s'获取您的定位信息，用于地理位置定位、地图导航等服务";
                break;
            case 2:
                message = "是否允许'%s'获取您的的音频权限及存储空间权限，用于小蓝助手语音、文件存储等服务";
                break;
            case 1:
                message = "是否允许'%s'获取您的的音频信息，用于小蓝助手等语音服务";
                break;
            case 2005:
                message = "是否允许'%s'获取您的手机设备信息，用于确定本机号码和设备ID，以保证登录安全性";
                break;
            case 24578:
            case 24579:
                message = "是否允许'%s'获取您的蓝牙信息，用于蓝牙打印等服务";
                break;
            default:
                message = "是否允许'%s'获取您的权限";
                break;
        }
        // The single %s is replaced with the app name, so code 1006 yields the location sentence
        // naming this app.
        return String.format(message, appName);
    }

    private static void notifyFailed(PermissionListener permissionListener, int requestCode, List deniedList, DialogInterface dialog, int which) {
        // Reports the caller-supplied denied list under the fixed code; a null listener throws
        // here when the user cancels.
        permissionListener.onFailed(requestCode, deniedList);
    }

}
