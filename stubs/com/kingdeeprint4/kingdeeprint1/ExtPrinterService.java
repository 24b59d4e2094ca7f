// Stand-in for the Sunmi K1/K2 external printer service (a device service that can't be had
// here): it acts as the printer and keeps, in order, every command it was sent.
package com.kingdeeprint4.kingdeeprint1;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class ExtPrinterService extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.sunmi.extprinterservice.ExtPrinterService";
    public final List<String> printed = new ArrayList<>();

    public ExtPrinterService() {
        attachInterface(this, DESCRIPTOR);
    }

    public static final class ExtPrinterServiceStub {
        /**
         * A binder from another process gives null here, unlike a generated AIDL stub, which wraps
         * such a binder in a proxy.
         */
        public static ExtPrinterService asInterface(IBinder binder) {
            return binder == null ? null : (ExtPrinterService) binder.queryLocalInterface(DESCRIPTOR);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** 0: the printer is ready. */
    public int getPrinterStatus() throws RemoteException {
        // Always ready here; the real service reports the printer's state.
        return 0;
    }

    public void feedPaper(int lines) throws RemoteException {
        printed.add("feed " + lines);
    }

    public void printText(String text) throws RemoteException {
        printed.add("text " + text);
    }

    public void printTextWithLayout(String data, int symbology, int width, int height, int textPosition) throws RemoteException {
        printed.add("barcode " + data + " " + symbology + " " + width + " " + height + " " + textPosition);
    }

    public void printStyledText(String data, int size, int errorLevel) throws RemoteException {
        printed.add("qrcode " + data + " " + size + " " + errorLevel);
    }

    public void printBitmap(Bitmap bitmap, int mode) throws RemoteException {
        printed.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " " + mode);
    }

    public void setLineSpacing(int mode, int spacing) throws RemoteException {
        printed.add("spacing " + mode + " " + spacing);
    }
}
