// Stand-in for the Landi print service's result callback.
package com.landiprint.aidl.service;

import android.os.Binder;

public final class LandiCashBoxService {

    public abstract static class LandiCashBoxStub extends Binder {
        public abstract void onSuccess();

        public abstract void onError(int error);
    }
}
