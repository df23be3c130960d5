/*
 * Installs and removes apps, system update packages, resource packs and system CA certificates
 * through the Sunmi pay kernel's remote services, and turns their results into HAL result codes.
 * Each operation first binds the shared SunmiKernel to the stored context and connects the pay
 * service if it is not connected yet, then calls the matching remote manager. App, system update
 * and uninstall work runs in an APKInstaller on a one-thread executor, and the caller blocks on
 * its Future until a listener callback marks the work finished. The class is a lazily created
 * singleton, so the context from the first getInstance call serves all later work.
 */
package br.com.calnolio.selvetix.hal.sunmi.installer;

import android.content.Context;
import android.os.RemoteException;
import android.util.SparseIntArray;

import br.com.talrezo.sunmi.ppcomp.SunmiKernel;
import br.com.calnolio.selvetix.hal.api.installer.Installer;

import com.sunmi.tmsmaster.aidl.certificatemanager.ICertificateManager;
import com.sunmi.tmsmaster.aidl.softwaremanager.OnInstallAppListener;
import com.sunmi.tmsmaster.aidl.softwaremanager.OnUninstallAppListener;
import com.sunmi.tmsmaster.aidl.systemmanager.listener.OnSystemUpdateListener;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sunmi.paylib.SunmiPayKernel;

public class SunMiInstaller extends Installer {

    /**
     * Written only inside the synchronized block of getInstance.
     */
    private static SunMiInstaller INSTANCE = null;

    private static final Logger logger = LoggerFactory.getLogger(SunMiInstaller.class);

    /**
     * The params map must hold a Context under "KEY_CONTEXT", or the cast throws
     * ClassCastException. buildErrorMap runs here, so the map is filled before any install call
     * reads it.
     */
    private SunMiInstaller(final Map<String, ?> paramsMap) {
        super(paramsMap);

        this.mContext = ((Context) paramsMap.get("KEY_CONTEXT"));

        SunmiKernel.getInstance().setContext(this.mContext);

        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(false);
        }
        buildErrorMap();
    }

    /**
     * Double-checked locking creates the instance once; later calls return that instance and
     * ignore their paramsMap.
     */
    public static SunMiInstaller getInstance(Map<String, ?> paramsMap) {
        if (INSTANCE == null) {
            synchronized (SunMiInstaller.class) {
                if (INSTANCE == null) {
                    INSTANCE = new SunMiInstaller(paramsMap);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Renames the file at path to path plus ".zip" and passes that name to updateResPack. It
     * returns -100 when the source is missing, when the remote call throws, or when the call
     * returns anything nonzero, and 0 otherwise.
     */
    private int updateResourcePack(String path) {
        SunmiKernel.getInstance().setContext(this.mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }

        String destRes = path + ".zip";

        File source = new File(path);
        File dest = new File(destRes);
        if (!source.exists()) {
            return -100;
        }

        // A file already holding the .zip name is deleted first so the rename has a free target.
        if (dest.exists()) {
            dest.delete();
        }

        source.renameTo(dest);

        int iret = 0;
        try {
            iret = SunmiPayKernel.getInstance().mIServicePreference.updateResPack(destRes);
        } catch (RemoteException e) {
            e.printStackTrace();
            iret = -100;
        }
        // Any nonzero service result collapses to -100, which install later maps to -110.
        if (iret != 0) {
            iret = -100;
        }
        return iret;
    }

    protected int iErrorCode;
    /**
     * Keyed by Sunmi result code, valued by HAL code; install reads it with get(code, -110), so
     * any code missing from the map becomes -110.
     */
    private final SparseIntArray mErrorMap = new SparseIntArray();


    // Maps Sunmi result codes to HAL result codes
    private void buildErrorMap() {
        this.mErrorMap.append(0, 0);
        // Several Sunmi codes share one HAL code: -202 and -102 both give -111, and -200, -201 and
        // -111 all give -1.
        this.mErrorMap.append(-202, -111);
        this.mErrorMap.append(-101, -2);
        this.mErrorMap.append(-103, -4);
        this.mErrorMap.append(-107, -25);
        this.mErrorMap.append(-100, -110);
        this.mErrorMap.append(-102, -111);
        this.mErrorMap.append(-104, -104);
        this.mErrorMap.append(-200, -1);
        this.mErrorMap.append(-201, -1);
        this.mErrorMap.append(-111, -1);
    }

    @Override
    public int install(String app) {
        // An empty name returns -100 directly, without going through mErrorMap; a null name throws
        // NullPointerException here.
        if (app.isEmpty()) {
            return -100;
        }
        // The suffix check ignores case, so "pack.res" and "PACK.RESOURCE" both go to
        // updateResourcePack; every other name, including .ota, .uns and .zip system packages,
        // goes to APKInstaller.
        if ((app.toUpperCase(Locale.getDefault()).endsWith(".RES")) || (app.toUpperCase(Locale.getDefault()).endsWith(".RESOURCE"))) {
            return this.mErrorMap.get(this.updateResourcePack(app), -110);
        } else {
            // Faz a instalacao
            APKInstaller install = new APKInstaller(app, true);
            // The executor is shut down right after submit so its single thread ends once the task
            // completes, while future.get blocks the caller until then.
            final ExecutorService executor = Executors.newFixedThreadPool(1);
            final Future<Integer> future = executor.submit(install);
            executor.shutdown();
            try {
                int retorno = future.get();
                // For example, a listener reporting -103 becomes -4, a system update failure of
                // -101 becomes -2, and an unmapped code becomes -110.
                return this.mErrorMap.get(retorno, -110);
            } catch (InterruptedException e) {
                return -110;
            } catch (ExecutionException e) {
                return -110;
            }
        }
    }

    @Override
    public int uninstallApk(String app) {
        // An empty name gives -5 here, a different code from the empty case in install.
        if (app.isEmpty()) {
            return -5;
        }
        // Faz a desinstalacao
        APKInstaller uninstall = new APKInstaller(app, false);
        final ExecutorService executor = Executors.newFixedThreadPool(1);
        final Future<Integer> future = executor.submit(uninstall);
        executor.shutdown();
        try {
            // The uninstall result is returned unmapped, so callers see the listener's raw code,
            // or 0 on success; only interruption or a task exception gives -110.
            return future.get();

        } catch (InterruptedException e) {
            return -110;
        } catch (ExecutionException e) {
            return -110;
        }
    }

    /**
     * Starts one install, system update or uninstall and polls until a listener callback sets
     * mFinished; mErrorCode stays 0 unless a failure callback or the catch block sets it.
     */
    class APKInstaller implements Callable<Integer> {

        private String mApk;
        private Boolean mInstall;
        /**
         * Volatile because the listener callbacks write these fields on the callback thread while
         * install() polls them on the executor thread.
         */
        private volatile int mErrorCode = 0;
        private volatile Boolean mFinished = false;


        public APKInstaller(String apk, Boolean install) {
            this.mApk = apk;
            this.mInstall = install;
            this.mFinished = false;
        }

        public void install() throws InterruptedException {
            SunmiKernel.getInstance().setContext(SunMiInstaller.this.mContext);
            if (!SunmiKernel.getInstance().isSMPConnected()) {
                SunmiKernel.getInstance().connectPayService(true);
            }
            try {
                if (mInstall) {
                    // Names ending in .OTA, .UNS or .ZIP, in any case, go to updateSystem;
                    // progress reports are ignored.
                    if ((mApk.toUpperCase(Locale.getDefault()).endsWith(".OTA")) || (mApk.toUpperCase(Locale.getDefault()).endsWith(".UNS"))
                            || (mApk.toUpperCase(Locale.getDefault()).endsWith(".ZIP"))) {
                        SunmiPayKernel.getInstance().mISystemManager.updateSystem(mApk, new OnSystemUpdateListener.Stub() {
                            @Override
                            public void progress(int progress) throws RemoteException {
                            }

                            @Override
                            public void updateSystemFail(String msg) throws RemoteException {
                                // In install, -100 maps to -110 and the -101 from
                                // verifyPackageFail maps to -2.
                                mErrorCode = -100;
                                mFinished = true;
                            }

                            @Override
                            public void verifyPackageFail(String msg) throws RemoteException {
                                mErrorCode = -101;
                                mFinished = true;
                            }
                        });
                    } else {
                        // Every other name goes to installApp; the finished and success callbacks
                        // leave mErrorCode at 0, while the error and fail callbacks store the
                        // service's code.
                        SunmiPayKernel.getInstance().mISoftwareManager.installApp(this.mApk, new OnInstallAppListener.Stub() {

                            @Override
                            public void onInstallFinished() throws RemoteException {
                                mFinished = true;
                            }

                            @Override
                            public void onInstallError(int errorCode) throws RemoteException {
                                mErrorCode = errorCode;
                                mFinished = true;
                            }

                            @Override
                            public void onInstallSuccess(String arg0) throws RemoteException {
                                mFinished = true;
                            }

                            @Override
                            public void onInstallFail(String arg0, int errorCode) throws RemoteException {
                                mErrorCode = errorCode;
                                mFinished = true;
                            }

                        });
                    }
                } else {
                    logger.debug("Vai desinstalar");
                    // As with installApp, success callbacks keep mErrorCode at 0 and failure
                    // callbacks store the service's code.
                    SunmiPayKernel.getInstance().mISoftwareManager.uninstallApp(this.mApk, new OnUninstallAppListener.Stub() {

                        @Override
                        public void onUnInstallFinished() throws RemoteException {
                            mFinished = true;
                        }

                        @Override
                        public void onUnInstallError(int errorCode) throws RemoteException {
                            mErrorCode = errorCode;
                            mFinished = true;
                        }

                        @Override
                        public void onUnInstallSuccess(String arg0) throws RemoteException {
                            mFinished = true;
                        }

                        @Override
                        public void onUnInstallFail(String arg0, int errorCode)
                                throws RemoteException {
                            mErrorCode = errorCode;
                            mFinished = true;
                        }
                    });

                }
            } catch (Exception e) {
                // A failure while starting the remote call records -110 and marks the task
                // finished, so the poll loop below exits at once.
                mErrorCode = -110;
                mFinished = true;
            }
            // Wait until one of the listener callbacks reports completion
            while (!mFinished) {
                // Polls every 100 ms; an interrupt during sleep leaves call() with
                // InterruptedException, which future.get reports as ExecutionException and the
                // calling method turns into -110.
                Thread.sleep(100);
            }
        }


        @Override
        public Integer call() throws Exception {
            // install() returns only after mFinished is set, so the code read next is the final
            // one.
            this.install();
            return this.mErrorCode;
        }

    }

    /**
     * Returns 0 only when the certificate manager reports true; a false result, a RemoteException
     * or a null manager all give -110.
     */
    private int installSystemCA(String cer) {
        SunmiKernel.getInstance().setContext(this.mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }
        ICertificateManager icerManager = SunmiPayKernel.getInstance().mICertificateManager;
        if (icerManager != null) {
            try {
                logger.debug("installSystemCA IN ({})", cer);
                boolean result = icerManager.installSystemCA(cer);
                logger.debug("installSystemCA OUT ({})", result);
                return (result) ? 0 : -110;
            } catch (RemoteException localRemoteException) {
                localRemoteException.printStackTrace();
                logger.debug("installSystemCA (exception install)");
            }
        } else {
            logger.debug("installSystemCertificationAuthority (null)");
        }
        return -110;
    }

    /**
     * Receives the bare name built by removeSystemCertificationAuthority and returns 0 only on a
     * true result from the manager, otherwise -110.
     */
    private int uninstallSystemCAbyPath(String path) {
        SunmiKernel.getInstance().setContext(this.mContext);
        if (!SunmiKernel.getInstance().isSMPConnected()) {
            SunmiKernel.getInstance().connectPayService(true);
        }

        ICertificateManager mICertificateManager = SunmiPayKernel.getInstance().mICertificateManager;

        if (mICertificateManager != null) {
            try {
                logger.debug("uninstallSystemCAbyPath IN ({})", path);
                boolean result = mICertificateManager.uninstallSystemCAbyPath(path);
                logger.debug("uninstallSystemCAbyPath OUT = ({})", result);
                return ((result) ? 0 : -110);
            } catch (RemoteException localRemoteException) {
                localRemoteException.printStackTrace();
                logger.debug("uninstallSystemCAbyPath (exception install)");
            }
        } else {
            logger.debug("removeSystemCertificationAuthority (null)");
        }
        return -110;
    }

    private Context mContext;

    @Override
    public int installSystemCertificationAuthority(String certDirectory, String certificate) {
        logger.debug("installSystemCertificationAuthority");
        String cer = certificate;
        // The path is directory + "/" + name + ".0"; for example "/sdcard/certs" and "abc" give
        // "/sdcard/certs/abc.0".
        cer = certDirectory + "/" + cer + ".0";
        boolean canRead = false;
        logger.debug("installSystemCertificationAuthority ({})", cer);
        try {
            // Opening and closing a FileReader checks that the file can be opened for reading; on
            // failure the method returns -110 before any remote call.
            FileReader localFileReader = new FileReader(cer);
            localFileReader.close();
            canRead = true;
        } catch (IOException e) {
            e.printStackTrace();
            logger.debug("installSystemCertificationAuthority (file not found)(exception)");
            return -110;
        }

        return (canRead && installSystemCA(cer) == 0) ? 0 : -110;
    }

    @Override
    public int removeSystemCertificationAuthority(String certDirectory, String certificate) {
        logger.debug("removeSystemCertificationAuthority ({},{})", certDirectory, certificate);
        String cer = certificate;
        // No directory is prefixed here, so "abc" becomes just "abc.0" and certDirectory is only
        // logged.
        cer += ".0";
        logger.debug("removeSystemCertificationAuthority ({})", cer);
        return (uninstallSystemCAbyPath(cer) == 0) ? 0 : -110;
    }

}
