/*
 * Base type and factory for receipt printers across several terminal models. getInstance reads the
 * device model, fills the shared PrinterConfig with service names for models that use a bound
 * device service, and keeps one static instance. Callers then drive that instance through open,
 * print, eject and close. PrinterConfig is reset on every call, so fields other than model hold
 * only what the branch just taken wrote.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import br.com.quaneren.posmp_api.PrinterConfig;

public abstract class Printer {
    /**
     * Compared with Build.MODEL by exact string equality, so each constant must match the reported
     * model name character for character.
     */
    static public final String MODELO_GERTEC_700 = "GPOS700";
    static public final String MODELO_GERTEC_720 = "GPOS720";
    static public final String MODELO_GERTEC_760 = "GPOS760";
    static public final String MODELO_VSP = "Veloh Smart";
    static public final String MODELO_SUNMI_D2MINI = "D2mini";
    static public final String MODELO_SUNMI_P2 = "P2-B";
    static public final String MODELO_POSITIVO_L3 = "L3";
    static public final String MODELO_PAX_A920 = "A920";
    static public final String MODELO_PAX_A910 = "A910";
    static public final String MODELO_ELGIN = "EP5855";
    static public final String MODELO_N910 = "N910";
    static public final String MODELO_INGENICO_A8 = "APOS A8OVS";
    static public final String MODELO_INGENICO_DX8000 = "DX8000";
    static public final String MODELO_X990 = "X990";
    static public final String MODELO_CARBON_8 = "Verifone Carbon-08";
    static public final String MODELO_CARBON_10 = "Verifone Carbon-10";

    /**
     * Action and package naming a bound device service; getInstance copies the matching pair into
     * PrinterConfig.
     */
    static public final String ACTION_VX990 = "com.vfi.smartpos.device_service";
    static public final String PACKAGE_VX990 = "com.vfi.smartpos.deviceservice";
    static public final String ACTION_APOS8 = "com.usdk.apiservice";
    static public final String PACKAGE_APOS8 = "com.usdk.apiservice";

    /**
     * Error codes that tell an out-of-paper condition apart from any other failure.
     */
    public static final int ERRO_DESCONHECIDO = 0;
    public static final int ERRO_SEM_PAPEL = 1;

    public static Printer instance = null;

    public static synchronized Printer getInstance(Context context) {
        PrinterConfig.reset();
        PrinterConfig.model = Build.MODEL;
        // This model is checked before the null test, so its configuration is written on every
        // call and an existing instance of any other kind is replaced with a BoundPrinter.
        if(PrinterConfig.model.equals(MODELO_X990)){
            PrinterConfig.serviceAction = ACTION_VX990;
            PrinterConfig.servicePackage = PACKAGE_VX990;
            PrinterConfig.deviceServiceClass = "com.vfi.smartpos.deviceservice.aidl.IDeviceService";
            PrinterConfig.printerClass = "com.vfi.smartpos.deviceservice.aidl.IPrinter";
            PrinterConfig.printerListenerClass = "com.vfi.smartpos.deviceservice.aidl.PrinterListener";
            if (!(instance instanceof BoundPrinter))
                instance = new BoundPrinter(context);
        }else if(instance == null) {
            // A model with no matching case leaves instance null, so getInstance returns null.
            switch (PrinterConfig.model) {
                case Printer.MODELO_GERTEC_700:
                    instance = new Gpos700Printer(context);
                    break;
                case Printer.MODELO_GERTEC_720:
                    instance = new Gpos720Printer(context);
                    break;
                case Printer.MODELO_GERTEC_760:
                    instance = new Gpos760Printer(context);
                    break;
                case Printer.MODELO_VSP:
                    instance = new VelohPrinter(context);
                    break;
                case Printer.MODELO_PAX_A910:
                case Printer.MODELO_PAX_A920:
                    instance = new PaxPrinter(context);
                    break;
                case Printer.MODELO_POSITIVO_L3:
                    instance = new L3Printer(context);
                    break;
                case Printer.MODELO_SUNMI_D2MINI:
                case Printer.MODELO_SUNMI_P2:
                    instance = new SunmiPrinter(context);
                    break;
                case Printer.MODELO_ELGIN:
                    instance = new ElginPrinter(context);
                    break;
                case Printer.MODELO_N910:
                    instance = new N910Printer(context);
                    break;
                case Printer.MODELO_INGENICO_A8:
                case Printer.MODELO_INGENICO_DX8000:
                    // These service names are written only when the instance is first created;
                    // later calls for these models leave them as reset.
                    PrinterConfig.serviceAction = ACTION_APOS8;
                    PrinterConfig.servicePackage = PACKAGE_APOS8;
                    PrinterConfig.deviceServiceClass = "com.usdk.apiservice.aidl.UDeviceService";
                    PrinterConfig.printerClass = "com.usdk.apiservice.aidl.printer.UPrinter";
                    PrinterConfig.printerListenerClass = "com.usdk.apiservice.aidl.printer.OnPrintListener";
                    instance = new UsdkPrinter(context);
                    break;
            }
        }else if (PrinterConfig.model.equals(MODELO_INGENICO_DX8000)) {
            UsdkPrinter uP = (UsdkPrinter)instance;
            if(uP.isBound())
                instance.printServiceConnection();
        }
        return instance;
    }

    public abstract void open();

    public abstract void close();

    public abstract void eject();

    public abstract void print(String mensagem);

    public abstract void print(String mensagem, PrinterListener listener);

    public abstract void print(Bitmap bitmap);

    public abstract void print(Bitmap bitmap, PrinterListener listener);

    public abstract void print(Bitmap bitmap, String algorithm, int grayscale);

    public abstract void printServiceConnection();

    /**
     * Writes the shared static config, so the setting applies to whichever printer instance is
     * active.
     */
    public void setFeedLineAuto(boolean feedLineAuto) {
        PrinterConfig.feedLineAuto = feedLineAuto;
    }
}
