/*
 * Exposes native board identity calls and decodes a machine code byte array into a shared
 * MachineCodeInfo. GetMachineCodeInfo fills the static codeInfo, and GetPrinterWidthType, HasCut
 * and HasWordLib read only its printer type byte. Those three methods therefore reflect whatever
 * GetMachineCodeInfo last stored, or the default 0 if it has not run.
 */
package norlavio;

import android.util.Log;

public class NorlaVioLibrary {
	
	public static final String tag = "NorlaVioLibrary";

	public native int Init(String lib_name);
	public native int UnInit();
	public native String Version();
	public native String GetOEM();
	public native String GetSerialNumber();
	public native int SetSerialNumber(String serial);
	public native String GetFirmwareVersion();

	private native boolean SetMachineCode(byte[] mc);
	
	public boolean SetMachineCodeInfo(byte[] mc)
	{
	    return SetMachineCode(mc);
	}
	
	public static class MachineCodeInfo
	{
		public String mcBoardType = "";
		 /* 
		  * Main Display type
		  */
		public byte mcMainDisplay = 0;
		/* 
		 * Customer Display type
		 */
		public byte mcCustomerDisplay = 0;
		/* 
		 * Max weight
		 */
		public byte mcMaxWeight = 0;
		/* 
		 * Printer type
		 */
		public byte mcPrnType = 0;
		/* 
		 * Wifi
		 */
		public byte mcWifi = 0;
		/* 
		 * RFID
		 */
		public byte mcRfid = 0;
		/* 
		 * MSR
		 */
		public byte mcMsr = 0;
		/* 
		 * IButton
		 */
		public byte mcIButton = 0;
		/* 
		 * Smart Card
		 */
		public byte mcSmartCard = 0;
		/* 
		 * NFC
		 */
		public byte mcNfc = 0;
		/* 
		 * Reserved 1
		 */
		public byte mcPara1 = 0;
		/* 
		 * Reserved 2
		 */
		public byte mcPara2 = 0;
	};
	/**
	 * One shared instance that every call to GetMachineCodeInfo overwrites and returns, so callers
	 * all hold the same object.
	 */
	private static MachineCodeInfo codeInfo = new MachineCodeInfo();
	
	/* Get Machine code info */
	public static MachineCodeInfo GetMachineCodeInfo()
	{
		byte[] mc = null;
		mc = GetMachineCode();
		// A null or short code (under 11 bytes) leaves every field as it was before, and the same
		// object is still returned.
		if (mc != null && mc.length >= 11)
		{
			Log.d(tag, "getMachineCodeInfo:" + java.util.Arrays.toString(mc));
			switch (mc[0])
			{
				case 0x41:
					codeInfo.mcBoardType = "POV";
					break;
				case 0x42:
					codeInfo.mcBoardType = "PO3";
					break;
				case 0x43:
					codeInfo.mcBoardType = "PO4";
					break;
				case 0x44:
					codeInfo.mcBoardType = "PO5";
					break;
				case 0x45:
					codeInfo.mcBoardType = "PO6";
					break;
				case 0x46:
					codeInfo.mcBoardType = "PO9";
					break;
				case 0x47:
					codeInfo.mcBoardType = "TS2";
					break;
				case 0x48:
					codeInfo.mcBoardType = "TS3";
					break;
				case 0x49:
					codeInfo.mcBoardType = "TS4";
					break;
				case 0x4A:
					codeInfo.mcBoardType = "TS5";
					break;
				case 0x4B:
					codeInfo.mcBoardType = "TS9";
					break;
				case 0x4C:
					codeInfo.mcBoardType = "TSA";
					break;
				case 0x4D:
					codeInfo.mcBoardType = "TSH";
					break;
				case 0x4E:
					codeInfo.mcBoardType = "AOW";
					break;
				case 0x4F:
					codeInfo.mcBoardType = "POA";
					break;
				// An unlisted first byte keeps the previous board type, which is "" if none has
				// been set.
				default:
					break;
			}
			
			codeInfo.mcMainDisplay = mc[1];
			codeInfo.mcCustomerDisplay = mc[2];
			codeInfo.mcMaxWeight = mc[3];
			codeInfo.mcPrnType = mc[4];
			codeInfo.mcWifi = mc[5];
			codeInfo.mcRfid = mc[6];
			codeInfo.mcMsr = mc[7];
			codeInfo.mcIButton = mc[8];
			codeInfo.mcSmartCard = mc[9];
			// mcPara1 and mcPara2 are never filled here and stay at 0.
			codeInfo.mcNfc = mc[10];
		}
		return codeInfo;
	}
	
	/**
	 * Maps the printer type byte: 0x42 to 0x45 give 0, 0x46 and 0x47 give 1, and any other value,
	 * including the unset default 0, gives -1.
	 */
	public static int GetPrinterWidthType() {
		int widthType = -1;
		
		switch(codeInfo.mcPrnType)
		{
		case 0x42:
		case 0x43:
		case 0x44:
		case 0x45:
			widthType = 0;
			break;
		case 0x46:
		case 0x47:
			widthType = 1;
			break;
		default:
			break;
		}
		
		return widthType;
	}
	
	/**
	 * True only for types 0x42, 0x43, 0x46 and 0x47.
	 */
	public static boolean HasCut() {
		switch(codeInfo.mcPrnType)
		{
		case 0x42:
		case 0x43:
		case 0x46:
		case 0x47:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * True only for types 0x43, 0x45 and 0x47. With HasCut this means 0x43 and 0x47 have both
	 * features, while 0x44 has neither.
	 */
	public static boolean HasWordLib() {
		switch(codeInfo.mcPrnType)
		{
		case 0x43:
		case 0x45:
		case 0x47:
			return true;
		default:
			return false;
		}
	}

	private static native byte[] GetMachineCode();

	static 
	{ 
		// Loads the same native library as AclasReceiptPrinter, so either class can be used first.
		System.loadLibrary("AclasArmPos"); 
	}
}
