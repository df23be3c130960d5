/*
 * Factory and contract for MIFARE readers. getInstance builds one shared reader the first time it
 * is called on a supported model, and callers then poll with startReading and get results through
 * ReaderInterface.
 */
package br.com.quaneren.posmp_api.mifare;

import android.content.Context;
import android.os.Build;

import br.com.quaneren.posmp_api.printer.Printer;

public abstract class MifareReader {

    public static MifareReader instance = null;

    public static synchronized MifareReader getInstance(Context context) {

        // Only the MODELO_GERTEC_700 model gets a reader; on any other model getInstance returns
        // null and checks again on the next call.
        if (instance == null) {

            if (Build.MODEL.equals(Printer.MODELO_GERTEC_700))
                instance = new GertecMifareReader(context);

        }

        return instance;

    }

    public abstract boolean authenticate(int block, byte[] key, boolean keyA);

    public abstract boolean startReading(int block, ReaderInterface listener);

    public abstract void stopReading();

    public abstract byte[] read(int block);

    public abstract boolean write(int block, byte[] data);

    public interface ReaderInterface {

        void onCardRead(MifareReader mifareReader, byte[] uid);

        void onTimeout(MifareReader mifareReader);

        void onReadError(MifareReader mifareReader, int errorCode);

    }

}
