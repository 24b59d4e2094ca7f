// Stand-in for the lite app runtime (a whole host program that can't be had here): it keeps the
// work folder and device id it was started with and whether it runs.
package libapp;

public final class Libapp {
    public static volatile String workDir;
    public static volatile String deviceId;
    public static volatile boolean running;
    public static volatile int starts;

    public static void start(String dir, String id) {
        workDir = dir;
        deviceId = id;
        running = true;
        starts++;
    }

    public static void close() {
        running = false;
    }
}
