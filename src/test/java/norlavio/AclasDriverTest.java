/*
 * Tests the Aclas receipt printer and library wrappers through system properties. aclas.ports,
 * aclas.status, aclas.dotwidth, aclas.open and aclas.machinecode set what the driver reports.
 * aclas.sent gathers the commands the wrappers send, one line each, in call order. Each test sets
 * a property before the call it affects and reads aclas.sent afterwards. Status reports come from
 * watching that Open starts, so those tests wait on a queue with timeouts instead of reading a
 * result directly.
 */
package norlavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import GalroTec.USBPort;

/** The driver classes on the AclasArmPos stand-in, whose reports come from aclas.* properties. */
@RunWith(RobolectricTestRunner.class)
public class AclasDriverTest {

    @After
    public void clearDriverSettings() {
        // System properties are JVM-wide, so a value left set here would reach every later test in
        // the run.
        for (String key : new String[]{"aclas.ports", "aclas.status", "aclas.dotwidth", "aclas.open", "aclas.sent", "aclas.machinecode"}) {
            System.clearProperty(key);
        }
    }

    @Test
    public void portNamesPickTheLastPrinterOrExternalPort() {
        // With five names, index 0 expects 8888x rather than PTR1 and index 1 expects EXT9 rather
        // than EXT2, so a later match wins; index 2, or a list holding only ttyS0, gives an empty
        // string rather than null.
        System.setProperty("aclas.ports", "ttyS0,PTR1,EXT2,8888x,EXT9");
        assertEquals("8888x", USBPort.getDeviceName(0));
        assertEquals("EXT9", USBPort.getDeviceName(1));
        assertEquals("", USBPort.getDeviceName(2));
        // getPrinterList keeps all five names in their order, and getUSBPortList puts each name in
        // the serial field, so entry 1 is PTR1.
        assertEquals(Arrays.asList("ttyS0", "PTR1", "EXT2", "8888x", "EXT9"), AclasReceiptPrinter.getPrinterList());
        assertEquals("PTR1", USBPort.getUSBPortList().get(1).serial);
        System.setProperty("aclas.ports", "ttyS0");
        assertEquals("", USBPort.getDeviceName(0));
    }

    @Test
    public void openWatchesStatusAndReportsOnlyRealChanges() throws Exception {
        AclasReceiptPrinter printer = new AclasReceiptPrinter();
        LinkedBlockingQueue<AclasReceiptPrinter.LabelStatus> changes = new LinkedBlockingQueue<>();
        printer.SetStatusChangedListener(changes::add);
        // The status is set before Open so that the first report carries it; it is a
        // comma-separated list of key=value pairs named after LabelStatus fields.
        System.setProperty("aclas.status", "isBusy=true,PrnErrno=3");
        assertEquals(0, printer.Open(new USBPort("", "PTR1", "")));
        AclasReceiptPrinter.LabelStatus first = changes.poll(5, TimeUnit.SECONDS);
        assertTrue(first.isBusy);
        assertEquals(3, first.PrnErrno);

        System.setProperty("aclas.status", "isBusy=true,PrnErrno=3,iGapSensorAD=77");
        // A change to iGapSensorAD alone must raise no report; the 700 ms wait is the window in
        // which a report would be caught.
        assertNull("sensor values alone are no change", changes.poll(700, TimeUnit.MILLISECONDS));

        // A new status replaces the whole set: isBusy is absent here, so it reads false in the
        // second report.
        System.setProperty("aclas.status", "isPaperOut=true");
        AclasReceiptPrinter.LabelStatus second = changes.poll(5, TimeUnit.SECONDS);
        assertTrue(second.isPaperOut);
        assertFalse(second.isBusy);

        printer.Close();
        // The pause gives the watch time to stop, and clear drops any report raised before Close,
        // so the poll below sees only what follows.
        Thread.sleep(300);
        changes.clear();
        System.setProperty("aclas.status", "isOk=true");
        assertNull("closed: no more watching", changes.poll(700, TimeUnit.MILLISECONDS));
        // The port given to Open is logged first, with -1 ids, an empty product and serial PTR1,
        // and close is the last command.
        assertTrue(System.getProperty("aclas.sent").startsWith("open USB vendorID=-1 productID=-1 product= serial=PTR1"));
        assertTrue(System.getProperty("aclas.sent").endsWith("close\n"));
    }

    @Test
    public void failedOpenReturnsTheDriverCodeAndStartsNoWatch() throws Exception {
        AclasReceiptPrinter printer = new AclasReceiptPrinter();
        LinkedBlockingQueue<AclasReceiptPrinter.LabelStatus> changes = new LinkedBlockingQueue<>();
        printer.SetStatusChangedListener(changes::add);
        // A negative open code is returned unchanged and no report follows, even with a null port.
        System.setProperty("aclas.open", "-2");
        assertEquals(-2, printer.Open(null));
        assertNull(changes.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void printReceiptSendsRowsOfDotsMostSignificantBitLeftmost() {
        // At 16 dots a row is two bytes, sent as hex: 0x90 sets the bits for pixel 0 (black) and
        // pixel 3 (light gray), and 0x40 sets pixel 9 (red), the second bit of the second byte;
        // white, transparent and unset pixels give no dot.
        System.setProperty("aclas.dotwidth", "16");
        Bitmap bitmap = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 0, Color.WHITE);
        bitmap.setPixel(2, 0, Color.TRANSPARENT);
        bitmap.setPixel(3, 0, Color.LTGRAY);
        bitmap.setPixel(9, 0, Color.RED);
        assertEquals(0, new AclasReceiptPrinter().PrintReceipt(bitmap));
        assertEquals("receipt 9040\n", System.getProperty("aclas.sent"));
    }

    @Test
    public void printReceiptSqueezesAWideBitmapToTheDotWidth() {
        System.setProperty("aclas.dotwidth", "16");
        Bitmap wide = Bitmap.createBitmap(40, 3, Bitmap.Config.ARGB_8888);
        new AclasReceiptPrinter().PrintReceipt(wide);
        // The 40x3 bitmap is narrowed to 16 dots: 8 characters of prefix, plus 3 rows of 2 bytes
        // at 2 hex digits each, plus the newline, makes 21 characters.
        assertEquals("receipt ".length() + 3 * 2 * 2 + 1, System.getProperty("aclas.sent").length());
    }

    @Test
    public void otherDriverCallsReachTheDriver() {
        AclasReceiptPrinter printer = new AclasReceiptPrinter();
        printer.SetPrintSpeed(3);
        printer.SetPrintChroma(5);
        printer.Feed();
        // Each driver call appends one line to aclas.sent in the order of the calls.
        assertEquals("speed 3\nchroma 5\nfeed\n", System.getProperty("aclas.sent"));
        NorlaVioLibrary library = new NorlaVioLibrary();
        assertEquals(0, library.SetSerialNumber("SN-7"));
        assertEquals("SN-7", library.GetSerialNumber());
    }

    @Test
    public void machineCodeFillsTheInfoAndPrinterQueriesFollowItsPrinterType() {
        // Printer type 0x45 yields width type 0, no cutter and a word library; the code at 133
        // puts 0x46 in the same place and flips all three.
        System.setProperty("aclas.machinecode", "4701020345060708090A0B");
        NorlaVioLibrary.MachineCodeInfo info = NorlaVioLibrary.GetMachineCodeInfo();
        assertEquals("TS2", info.mcBoardType);
        assertEquals(1, info.mcMainDisplay);
        assertEquals(0x45, info.mcPrnType);
        assertEquals(11, info.mcNfc);
        assertEquals(0, NorlaVioLibrary.GetPrinterWidthType());
        assertFalse(NorlaVioLibrary.HasCut());
        assertTrue(NorlaVioLibrary.HasWordLib());

        // A two-byte code is too short, so the info from the previous call stays; the static info
        // thus carries state from one call to the next.
        System.setProperty("aclas.machinecode", "4146");
        assertEquals("a short code leaves the info as it was", "TS2", NorlaVioLibrary.GetMachineCodeInfo().mcBoardType);
        assertEquals(0x45, NorlaVioLibrary.GetMachineCodeInfo().mcPrnType);

        System.setProperty("aclas.machinecode", "4F00000046000000000000");
        // The printer queries read the info that the last successful GetMachineCodeInfo stored, so
        // this call must come before them.
        NorlaVioLibrary.GetMachineCodeInfo();
        assertEquals(1, NorlaVioLibrary.GetPrinterWidthType());
        assertTrue(NorlaVioLibrary.HasCut());
        assertFalse(NorlaVioLibrary.HasWordLib());
    }
}
