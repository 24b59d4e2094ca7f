// Stand-in for the Aclas driver's port base class: each kind of port tells its type.
package GalroTec;

public abstract class GalroTec {
    public abstract int type();
}
