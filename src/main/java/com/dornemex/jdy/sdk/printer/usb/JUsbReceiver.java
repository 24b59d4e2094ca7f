/*
 * Handles USB broadcasts for the printer. On a device-attach broadcast that carries no
 * granted-permission flag, it asks UsbManager for permission on that device, and the reply comes
 * back as the custom permission action. On that permission action it only logs whether access was
 * granted. Both branches read the device from EXTRA_DEVICE and lock on the receiver instance.
 */
package com.dornemex.jdy.sdk.printer.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class JUsbReceiver extends BroadcastReceiver{
	private static final String TAG = JUsbReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.v(TAG, "广播：action = "+action);
		
		if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)){
			synchronized (this) {
				Log.v(TAG, "广播：USB_DEVICE_ATTACHED");
				UsbDevice mUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					if (mUsbDevice != null)
						Log.v(TAG, "广播：允许权限");					
				} else {
					Log.d(TAG,"拒绝权限：device = "+mUsbDevice);
					// Permission is requested only when both the context and the device are
					// present; the answer arrives as the custom permission action handled in the
					// second branch.
					if (context != null && mUsbDevice!= null) {
						UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
						if(mUsbManager!=null){
							PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.dornemex.youshang.action.USB_PERMISSION"), 0);
							mUsbManager.requestPermission(mUsbDevice, pendingIntent);
						}
					}
				}
			}			
		}else if("com.dornemex.youshang.action.USB_PERMISSION".equals(action)){
			synchronized (this) {
				Log.v(TAG, "广播：USB_PERMISSION");
				UsbDevice mUsbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					if (mUsbDevice != null)
						Log.v(TAG, "广播：允许权限");
				} else {
					Log.d(TAG,"拒绝权限：device = "+mUsbDevice);						
				}
			}
		}
		
		
	}

}
