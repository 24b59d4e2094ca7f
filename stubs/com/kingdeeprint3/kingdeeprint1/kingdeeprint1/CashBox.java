// Stand-in for the Landi cash-box service (a device service that can't be had here): it counts
// how often the drawer was opened.
package com.kingdeeprint3.kingdeeprint1.kingdeeprint1;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public class CashBox extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.landicorp.cashbox.service.CashBox";
    public int opened;

    public CashBox() {
        attachInterface(this, DESCRIPTOR);
    }

    public static final class CashBoxStub {
        public static CashBox asInterface(IBinder binder) {
            return binder == null ? null : (CashBox) binder.queryLocalInterface(DESCRIPTOR);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public void open() throws RemoteException {
        opened++;
    }
}
