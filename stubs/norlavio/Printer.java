// Stand-in for the Aclas driver's printer (a device that can't be had here): it opens on a given
// port and keeps every byte written to it while open.
package norlavio;

import java.io.ByteArrayOutputStream;

import GalroTec.GalroTec;

public class Printer {
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    public int epsonMode;
    public GalroTec port;

    public void SetStdEpsonMode(int mode) {
        epsonMode = mode;
    }

    /** Above 0 when the printer is open: a port is needed. */
    public int Open(int portType, GalroTec port) {
        this.port = port;
        return port != null && port.type() == portType ? 1 : 0;
    }

    public int Write(byte[] data) {
        if (port == null) {
            return -1;
        }
        written.write(data, 0, data.length);
        return data.length;
    }
}
