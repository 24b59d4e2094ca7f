// Stand-in for the Sunmi binding library's error.
package com.innerprinter.service.binding;

public class PrinterServiceException extends Exception {
    public PrinterServiceException(String message) {
        super(message);
    }
}
