/*
 * Describes one USB device, built either from numeric product and vendor IDs or from product,
 * serial and manufacturer strings, leaving the other fields at their defaults. The static block
 * loads the native library so the two native listing methods are bound before use. getDeviceName
 * picks a name from the native serial-name list by substring.
 */
package GalroTec;

import java.util.ArrayList;

public class USBPort extends GalroTec
{
	public String product = "";
	public String serial = "";
	public String manufacture = "";
	/**
	 * Both IDs stay at -1 when the string constructor is used, and toString prints them anyway.
	 */
	int productID = -1;
	int vendorID = -1;

	static {
		System.loadLibrary("AclasArmPos");
	}

	@Override
	public int type()
	{
		return 1;
	}

	public USBPort( int productID, int vendorID )
	{
		this.productID = productID;
		this.vendorID = vendorID;
	}

	public USBPort( String product, String serial, String manufacture )
	{
		this.product = product;
		this.serial = serial;
		this.manufacture = manufacture;
	}

	@Override
	public String toString()
	{
		return "USB " + "vendorID=" + vendorID + " productID=" + productID + " product=" + product + " serial="
				+ serial + " manufacture=" + manufacture;
	}

	public native static ArrayList< USBPort > getUSBPortList();
	public native static ArrayList< String > getSerialNumList();

	/**
	 * Returns the last serial name that matches the given type, or an empty string.
	 */
	public static String getDeviceName( int type )
	{
		ArrayList< String > names = getSerialNumList();

		int nameCount = names.size();

		String dev = "";

		if ( nameCount > 0 )
		{
			for ( int i = 0; i < nameCount; i++ )
			{
				// Each match overwrites dev, so the last match wins. For example, names PRN0, X,
				// DEV1 with type 0 give DEV1. Any type other than 0 or 1 returns an empty string.
				switch ( type )
				{
				case 0:
					if ( names.get( i ).contains( "PTR" ) || names.get( i ).contains( "DEV" )
							|| names.get( i ).contains( "5555" ) || names.get( i ).contains( "8888" )
							|| names.get( i ).contains( "PRN" ) )
						dev = names.get( i );
					break;
				case 1:
					if ( names.get( i ).contains( "EXT" ) )
					{
						dev = names.get( i );
					}
					break;
				}
			}
		}

		return dev;
	}
}
