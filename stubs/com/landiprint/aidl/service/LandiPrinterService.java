// Stand-in for the Landi print service (a device service that can't be had here): it acts as the
// printer, keeps every queued command in order, and on print() moves them to printed and reports
// the result; a non-zero errorCode plays a printer fault.
package com.landiprint.aidl.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class LandiPrinterService extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.landi.print.service.landiprinterservice";
    public final List<String> queued = new ArrayList<>();
    public final List<String> printed = new ArrayList<>();
    public int errorCode;

    public LandiPrinterService() {
        attachInterface(this, DESCRIPTOR);
    }

    public static final class LandiPrinterStub {
        public static LandiPrinterService asInterface(IBinder binder) {
            // A binder from another process gives null here, unlike a generated AIDL stub, which
            // wraps such a binder in a proxy.
            return binder == null ? null : (LandiPrinterService) binder.queryLocalInterface(DESCRIPTOR);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public void setFontStyle(int style, int size) throws RemoteException {
        queued.add("font " + style + " " + size);
    }

    public void setAlignment(int mode, int alignment) throws RemoteException {
        queued.add("align " + mode + " " + alignment);
    }

    public void setLineSpacing(int mode, int spacing) throws RemoteException {
        queued.add("spacing " + mode + " " + spacing);
    }

    public void setPrintMode(int mode, int value) throws RemoteException {
        queued.add("mode " + mode + " " + value);
    }

    public void printText(String text, int mode) throws RemoteException {
        queued.add("text " + text);
    }

    public void printBarcode(String data, Bundle format) throws RemoteException {
        queued.add("barcode " + data + " " + format.getInt("imageHeight") + " " + format.getInt("align"));
    }

    public void printQrCode(String data, Bundle format) throws RemoteException {
        queued.add("qrcode " + data + " " + format.getInt("imageHeight") + " " + format.getInt("align"));
    }

    public void printImage(byte[] image, int align) throws RemoteException {
        queued.add("image " + image.length + " " + align);
    }

    public void feedPaper(int dots) throws RemoteException {
        queued.add("feed " + dots);
    }

    public void cutPaper() throws RemoteException {
        queued.add("cut");
    }

    public void print(LandiCashBoxService.LandiCashBoxStub callback) throws RemoteException {
        printed.addAll(queued);
        queued.clear();
        // The outcome here comes only from errorCode, not from paper or device state.
        if (errorCode == 0) {
            callback.onSuccess();
        } else {
            callback.onError(errorCode);
        }
    }
}
