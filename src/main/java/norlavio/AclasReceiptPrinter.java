/*
 * Wraps a native receipt and label printer driver: open a device, watch its status in the
 * background, send bitmaps for printing and change print settings. Open starts a polling thread
 * that runs while mOpen is true and calls the registered listener only when a fresh status differs
 * from the last one it reported. PrintReceipt narrows a bitmap that is too wide, packs it into one
 * bit per dot, row by row, and hands the bytes to the native print call. Close clears mOpen, and
 * the polling thread then stops after its current sleep.
 */
package norlavio;

import GalroTec.GalroTec;
import GalroTec.USBPort;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class AclasReceiptPrinter {

	/**
	 * Volatile so that the polling thread sees the change Close makes and leaves its loop.
	 */
	private volatile boolean mOpen = false;
	
	public static interface StatusChangedListener {
		public void onStatusChanged(LabelStatus labelStatus);
	}
	private StatusChangedListener mStatusChangedListener = null;
	/**
	 * Starts null, so the first status polled after a listener is set never equals it and is
	 * always reported.
	 */
	private LabelStatus mLastStatus;
	
	public static class LabelStatus {
		public static final int LABELPRINTER_RECEIPT_NONE = 0xFF;			// 无纸筐
		public static final int LABELPRINTER_RECEIPT_SERIES = 0x01;			// 连续型热敏
		public static final int LABELPRINTER_RECEIPT_LABEL = 0x00;			// 标签型热敏
		public static final int LABELPRINTER_RECEIPT_NO_CALLBACK = 0x02;	// 无回弹
		public static final int LABELPRINTER_RECEIPT_SERIES_LABEL = 0x03;	// 带有黑标的连续型热敏
		public static final int LABELPRINTER_RECEIPT_NO_BASE_SERIES = 0x04;	// 无底的连续型热敏
		public static final int LABELPRINTER_RECEIPT_UNKOWN = 0xFE;			//未打开打印机或者通讯异常
		
		public static final int LABELPRINTER_CLIP_NONE = 0xFF;		// 无撕票(割刀)
		public static final int LABELPRINTER_CLIP_SERIES = 0x01;	// 撕票(割刀)
		public static final int LABELPRINTER_CLIP_NO_BASE = 0x02;	// 无底撕票
		public static final int LABELPRINTER_CLIP_LABEL = 0x00;		// 贴纸
		public static final int LABELPRINTER_CLIP_UNKNOWN = 0xFE;	//未打开打印机或者通讯异常
		
		public boolean isBusy;				// 打印机是否忙
		public boolean isPaperNotTaken;		// 打印机已打印纸没被取纸
		public boolean isCapOut;			// 打印机触发钱箱信号
		public boolean isWeightOverflow;	// 秤码重不准
		public boolean isOpboxErr;			// 打印机单证分匣机构故障
		public boolean isSdcardErr;			// 打印机SD卡故障
		public boolean isPaperOut;			// 打印机缺纸
		public boolean isBatteryLow;		// 电池电压低
		public boolean isOk;				// 正常状态
		public int PrnErrno;
		public int RecpType;
		public int ClipType;
		public boolean isPaperError;
		public boolean isAclasPrinter;
		public boolean isCheckPaperType;
		
		public int iStatusLen;
		public int iGapSensorAD;
		public int iPaperSensorAD;
		public int iClipSensor1;
		public int iClipSensor2;
		public int iClipSensor3;
		
		/**
		 * Compares the flags and the three type and error codes but not the sensor and length
		 * fields, so a change in those alone does not notify the listener.
		 */
		public boolean equal(LabelStatus status) {
			if(this == status) {
				return true;
			}
			if(status == null) {
				return false;
			}
			return status.isBusy == isBusy &&
					status.isPaperNotTaken == isPaperNotTaken &&
					status.isCapOut == isCapOut &&
					status.isWeightOverflow == isWeightOverflow &&
					status.isOpboxErr == isOpboxErr &&
					status.isSdcardErr == isSdcardErr &&
					status.isPaperOut == isPaperOut &&
					status.isBatteryLow == isBatteryLow &&
					status.isOk == isOk &&
					status.PrnErrno == PrnErrno &&
					status.RecpType == RecpType &&
					status.ClipType == ClipType &&
					status.isPaperError == isPaperError &&
					status.isAclasPrinter == isAclasPrinter &&
					status.isCheckPaperType == isCheckPaperType;
		}
	}
	
	private native int native_open(GalroTec device);
	/**
	 * Returns the native result code, and only a result of 0 marks the printer open and starts the
	 * monitor thread.
	 */
	public int Open(GalroTec device) {
		int rc = native_open(device);
		if(rc == 0) {
			mOpen = true;
			// 开启监视打印机状态线程
			Thread thread = new Thread() {
				@Override
				public void run() {
					while (mOpen) {
						// The listener is read again on every pass, so setting it after Open takes
						// effect within one polling interval.
						if(mStatusChangedListener != null) {
							LabelStatus status = GetLastStatus();
							if(!status.equal(mLastStatus)) {
								mLastStatus = status;
								mStatusChangedListener.onStatusChanged(status);
							}
						}
						try {
							// Polls about five times a second. An interrupt ends the loop even
							// while mOpen is still true.
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}
				}
			};
			thread.start();
		}
		
		return rc;
	}
	
	private native void native_close();
	public void Close() {
		native_close();
		mOpen = false;
	}

	private native int WriteEpsonData(byte[] bytes);
	public native int EnableEpsonMode(boolean isEnable);
	
	public native LabelStatus GetStatus();
	// 工作线程获取设备状态
	private native LabelStatus GetLastStatus();
	
	// 设置标签打印浓度
	public native int SetPrintChroma(int chroma);

	// 设置标签打印速度
	public native int SetPrintSpeed(int speed);

	// 设置是否检查纸匣类型
	public native int SetCheckClipType(boolean isCheck);

	// 设置收据打印类型
	public native int SetReceiptType(int type);

	// 打印收据
	private native int GetReceiptDotWidth();
	private native int native_printReceipt(byte[] bytes);
	/**
	 * Only the width is fitted to the printer: a 600 by 200 bitmap on a 384 dot head becomes 384
	 * by 200. A narrower bitmap is not scaled, and its rows are padded with zero bits.
	 */
	public int PrintReceipt(Bitmap bitmap) {
		int receiptDotWidth = GetReceiptDotWidth();
		if(bitmap.getWidth() > receiptDotWidth) {
			// 只缩放宽度,高度保持不变
			bitmap = Bitmap.createScaledBitmap(bitmap, receiptDotWidth, bitmap.getHeight(), true);
		}
		byte[] bytes = getDotsOfBitmap(bitmap, receiptDotWidth);
		return native_printReceipt(bytes);
	}

	/*
		功能:	如果响应撕提符,在检测到撕票符断开后,重新开启撕票线程
	*/
	public native int Reset();


	// 重复打印上一张
	public native int Reprint();


	// 进纸
	public native int Feed();


	public static class SensorAD{
		int [] ADs = new int[4];
		int [] flags = new int[4];
	}
	// 得到AD值和状态位
	public native SensorAD PrintSensorAD();

	/**
	 * Delegates to USBPort and returns its list unchanged.
	 */
	public static ArrayList<String> getPrinterList()
	{
		return USBPort.getSerialNumList();
	}

	// 将位图转换为逐行的点阵数据,每个非白非透明像素置一位
	private static byte[] getDotsOfBitmap(Bitmap bitmap, int receiptDotWidth) {
		ByteArrayBuffer buffer = new ByteArrayBuffer(0);
		int bh = bitmap.getHeight();
		int bw = bitmap.getWidth();
		// Rounds up to whole bytes: 384 dots give 48 bytes per row, and 380 dots also give 48.
		int bwd = (receiptDotWidth + 7) / 8;
		byte[] bytes = new byte[bwd];
		for(int i = 0; i < bh; i++) {
			for(int x = 0; x < bwd; x++) {
				// Clears the row buffer, so bits past the bitmap's width stay 0 and nothing
				// carries over from the previous row.
				bytes[x] = 0;
			}
			for(int x = 0; x < bw; x++) {
				// A pixel value of 0 (fully transparent) or -1 (opaque white, 0xFFFFFFFF) prints
				// as blank. Every other colour prints a dot.
				if(bitmap.getPixel(x, i) != 0 && bitmap.getPixel(x, i) != -1) {
					// Bits run from the most significant bit: x = 10 sets bit 0x20 of bytes[1].
					bytes[x / 8] |= 0x80 >>(x % 8);
				}
				else {
					bytes[x / 8] &= ~(0x80 >>(x % 8));
				}
			}
			// Rows are appended one after another, so the result length is height times bwd.
			buffer.append(bytes, 0, bytes.length);
		}
		return buffer.toByteArray();
	}
	
	public void SetStatusChangedListener(StatusChangedListener listener) {
		mStatusChangedListener = listener;
	}

	static 
	{ 
		System.loadLibrary("AclasArmPos"); 
	}   
}
