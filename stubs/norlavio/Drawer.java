// Stand-in for the Aclas driver's cash drawer (a device that can't be had here): it counts opens.
package norlavio;

public class Drawer {
    public static int opened;

    public void open() {
        opened++;
    }
}
