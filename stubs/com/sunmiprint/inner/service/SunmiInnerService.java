// Stand-in for the Sunmi built-in printer service (a device service that can't be had here): it
// acts as the printer and keeps, in order, every command it was sent and every committed job.
package com.sunmiprint.inner.service;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class SunmiInnerService extends Binder implements IInterface {
    public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
    /** Commands of the open transaction. */
    public final List<String> pending = new ArrayList<>();
    /** Commands of committed transactions, and direct ones outside a transaction. */
    public final List<String> printed = new ArrayList<>();
    public SunmiPrintCallback callback;
    private boolean transaction;

    public SunmiInnerService() {
        attachInterface(this, DESCRIPTOR);
    }

    public static final class Stub {
        public static SunmiInnerService asInterface(IBinder binder) {
            // A binder from another process gives null here, unlike a generated AIDL stub, which
            // wraps such a binder in a proxy.
            return binder == null ? null : (SunmiInnerService) binder.queryLocalInterface(DESCRIPTOR);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private void command(String command, SunmiPrintCallback cb) throws RemoteException {
        (transaction ? pending : printed).add(command);
        if (cb != null) {
            // Every command reports success here, whatever it holds; the real service reports
            // whether the command ran.
            cb.onRunResult(true);
        }
    }

    public void registerCallback(SunmiPrintCallback cb) throws RemoteException {
        callback = cb;
    }

    public void setTransactionMode(boolean enabled) throws RemoteException {
        transaction = enabled;
    }

    public void setAlignment(int alignment, SunmiPrintCallback cb) throws RemoteException {
        command("align " + alignment, cb);
    }

    public void printText(String text, SunmiPrintCallback cb) throws RemoteException {
        command("text " + text, cb);
    }

    public void printBarcode(String data, int symbology, int height, int width, int textPosition, SunmiPrintCallback cb) throws RemoteException {
        command("barcode " + data + " " + symbology + " " + height + " " + width + " " + textPosition, cb);
    }

    public void printQrCode(String data, int moduleSize, int errorLevel, SunmiPrintCallback cb) throws RemoteException {
        command("qrcode " + data + " " + moduleSize + " " + errorLevel, cb);
    }

    public void printBitmap(Bitmap bitmap, SunmiPrintCallback cb) throws RemoteException {
        command("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight(), cb);
    }

    public void feedLines(int lines, SunmiPrintCallback cb) throws RemoteException {
        command("feed " + lines, cb);
    }

    public void finishLine(SunmiPrintCallback cb) throws RemoteException {
        command("finish", cb);
    }

    public void openDrawer(SunmiPrintCallback cb) throws RemoteException {
        command("drawer", cb);
    }

    /** Prints the open transaction and reports it to the registered callback. */
    public void commitTransaction() throws RemoteException {
        printed.addAll(pending);
        pending.clear();
        if (callback != null) {
            // A commit always reports code 0 and "ok" here, so no printer fault can occur.
            callback.onPrintResult(0, "ok");
        }
    }
}
