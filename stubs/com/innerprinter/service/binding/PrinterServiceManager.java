// Stand-in for the Sunmi binding library's service manager: the one instance that init asks for.
package com.innerprinter.service.binding;

public final class PrinterServiceManager {

    public static final class Holder {
        private static final PrinterServiceManager INSTANCE = new PrinterServiceManager();

        public static PrinterServiceManager getInstance() {
            return INSTANCE;
        }
    }
}
