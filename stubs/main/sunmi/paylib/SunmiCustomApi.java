// Stand-in for the Sunmi pay SDK's custom API: the printer's paper counter (mm), which the
// printer stand-in advances.
package sunmi.paylib;

public class SunmiCustomApi {
    private static int totalLength;

    public static synchronized void addPrinterLength(int mm) {
        totalLength += mm;
    }

    public synchronized int getPrinterTotalLength() {
        return totalLength;
    }

    public synchronized void resetPrinterTotalLength() {
        totalLength = 0;
    }
}
