/*
 * Lists serial device paths by reading /proc/tty/drivers for drivers whose type column is
 * "serial", then collecting /dev entries that start with each driver's device prefix.
 * getAllDevicePaths keeps only ttyS and ttyUSB paths, plus ttyHSL and ttyUSER on models
 * DeviceModelChecker marks as special, without duplicates. The driver list is cached per finder
 * instance and each driver caches its own /dev scan, so a new instance is needed to see changes.
 */
package com.dornemex.jdy.sdk.printer.utils;

import android.util.Log;

import com.dornemex.jdy.sdk.printer.kingdeeprint3.DeviceModelChecker;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public final class SerialPortFinder {
    private Vector<SerialDriver> drivers = null;

    public final class SerialDriver {
        private String driverName;
        private String devicePrefix;
        Vector<File> devices = null;

        public SerialDriver(String name, String prefix) {
            driverName = name;
            devicePrefix = prefix;
        }

        /**
         * Lists /dev once per driver and matches by plain string prefix, so prefix "/dev/ttyS"
         * matches both "/dev/ttyS0" and "/dev/ttyS10".
         */
        public Vector<File> getDeviceFiles() {
            if (devices == null) {
                devices = new Vector<File>();
                File dev = new File("/dev");
                File files[] = dev.listFiles();
                if (files != null) {
                    int i;
                    for (i = 0; i < files.length; i++) {
                        if (files[i].getAbsolutePath().startsWith(devicePrefix)) {
                            Log.d("SerialPort", "Found new device: " + files[i]);
                            devices.add(files[i]);
                        }
                    }
                }
            }
            return devices;
        }
    }

    private Vector<SerialDriver> loadDrivers() throws IOException {
        if (drivers == null) {
            drivers = new Vector<SerialDriver>();
            LineNumberReader r = null;
            FileReader fileReader = null;
            try {

                fileReader = new FileReader("/proc/tty/drivers");
                r = new LineNumberReader(fileReader);

                String l;
                while ((l = r.readLine()) != null) {

                    // The first 21 characters of the line are taken as the driver name, used only
                    // for logging.
                    String drivername = l.substring(0, 0x15).trim();
                    String[] w = l.split(" +");
                    // Columns are counted from the end: for "serial /dev/ttyS 4 64-111 serial",
                    // w[w.length - 4] is "/dev/ttyS", which becomes the device prefix.
                    if ((w.length >= 5) && (w[w.length - 1].equals("serial"))) {
                        Log.d("SerialPort", "Found new driver " + drivername + " on " + w[w.length - 4]);
                        drivers.add(new SerialDriver(drivername, w[w.length - 4]));
                    }
                }
            } finally {
                // Closing the LineNumberReader already closes the FileReader; the second close
                // does no further work.
                if (r != null) {
                    r.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            }
        }
        return drivers;
    }

    public String[] getAllDevicePaths() {
        Vector<String> devices = new Vector<String>();
        HashMap<String, String> devicesMap = new HashMap<String, String>();
        try {
            Vector<SerialDriver> drivers = loadDrivers();
            Iterator<SerialDriver> driver_iterator = drivers.iterator();
            while (driver_iterator.hasNext()) {
                SerialDriver driver = driver_iterator.next();
                Vector<File> files = driver.getDeviceFiles();
                int i = 0;
                for (i = 0; i < files.size(); i++) {
                    String path = files.get(i).getAbsolutePath();
                    String normalizedPath = PathNormalizer.normalize(path);
                    String canonicalPath = new File(normalizedPath).getAbsolutePath();
                    // Only these node families count as printer ports, however many drivers report
                    // serial devices.
                    if (canonicalPath.startsWith("/dev/ttyS")
                            || canonicalPath.startsWith("/dev/ttyUSB")
                            || (DeviceModelChecker.getInstance().isSpecialModel() && (canonicalPath.startsWith("/dev/ttyHSL") || canonicalPath.startsWith("/dev/ttyUSER")))) {
                        // The map removes paths reported by more than one driver, for example when
                        // prefixes "/dev/tty" and "/dev/ttyS" both match "/dev/ttyS0", while the
                        // vector keeps discovery order.
                        if (!devicesMap.containsKey(canonicalPath)) {
                            devicesMap.put(canonicalPath, canonicalPath);
                            devices.add(canonicalPath);
                        }
                    }
                }
            }
        } catch (IOException ioe) {
            // A read failure returns whatever paths were collected before it, possibly none.
            ioe.printStackTrace();
        }
        return devices.toArray(new String[devices.size()]);
    }

}
