// Stand-in for the serial-port library: opens the device file for writing; b is its stream and
// a() closes it.
package android.zqcom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class zqcom {
    public OutputStream b;

    public zqcom(File device) throws IOException {
        b = new FileOutputStream(device, true);
    }

    public void a() {
        try {
            b.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        b = null;
    }
}
