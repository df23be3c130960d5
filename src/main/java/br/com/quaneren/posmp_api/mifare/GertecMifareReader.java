/*
 * Drives a contactless MIFARE card through the GEDI contactless interface. startReading powers the
 * field on and polls on a background thread, then hands the card UID to the listener and powers
 * off. authenticate, read and write act on the card found by that poll. authenticate needs the
 * polling info, which is stored just before onCardRead runs and cleared by stopReading right after
 * the callback returns.
 */
package br.com.quaneren.posmp_api.mifare;

import android.content.Context;

import br.com.gertec.gedi.GEDI;
import br.com.gertec.gedi.enums.GEDI_CL_e_MF_KeyType;
import br.com.gertec.gedi.exceptions.GediException;
import br.com.gertec.gedi.interfaces.ICL;
import br.com.gertec.gedi.structs.GEDI_CL_st_ISO_PollingInfo;
import br.com.gertec.gedi.structs.GEDI_CL_st_MF_Key;

class GertecMifareReader extends MifareReader {

    /**
     * Contactless interface taken from the GEDI singleton; it is null only through the private
     * no-argument constructor.
     */
    final ICL reader;

    GEDI_CL_st_MF_Key key = null;
    GEDI_CL_st_ISO_PollingInfo pollingInfo = null;

    private GertecMifareReader() {

        reader = null;

    }

    GertecMifareReader(Context context) {

        reader = GEDI.getInstance(context).getCL();

    }

    @Override
    public boolean authenticate(int block, byte[] key, boolean keyA) {

        this.key = new GEDI_CL_st_MF_Key();
        if (keyA)
            this.key.eType = GEDI_CL_e_MF_KeyType.KEY_A;
        else
            this.key.eType = GEDI_CL_e_MF_KeyType.KEY_B;
        this.key.abValue = key;

        // Copied to a local so that a concurrent stopReading clearing the field cannot null it
        // between the check and the call.
        GEDI_CL_st_ISO_PollingInfo info = pollingInfo;
        if (info == null)
            return false;

        try {
            // Throws GediException when the key is rejected, which becomes false; the key object
            // stays in this.key either way.
            reader.MF_Authentication(block, this.key, info.abUID);
        } catch (GediException e) {
            return false;
        }

        return true;

    }

    @Override
    public byte[] read(int block) {

        try {

            return reader.MF_BlockRead(block);

        } catch (GediException e) {

            return null;

        }

    }

    @Override
    public boolean startReading(int block, final ReaderInterface listener) {

        try {

            reader.PowerOn();

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        // Stored before onCardRead so the listener can authenticate, read and
                        // write inside the callback.
                        pollingInfo = reader.ISO_Polling(block);

                        listener.onCardRead(GertecMifareReader.this, pollingInfo.abUID);

                        stopReading();

                    } catch (GediException e) {

                        stopReading();

                        int error = e.getErrorCode().getValue();

                        // 11601: polling timed out without a card
                        if (error == 11601)
                            listener.onTimeout(GertecMifareReader.this);
                        else
                            listener.onReadError(GertecMifareReader.this, error);

                    }

                }
            }).start();

            // True only means polling started; the card result arrives later through the listener,
            // on the polling thread.
            return true;

        } catch (Exception e) {

            stopReading();

            return false;

        }

    }

    @Override
    public void stopReading() {

        try {
            reader.PowerOff();
            pollingInfo = null;
        } catch (GediException e) {
        }

    }

    @Override
    public boolean write(int block, byte[] data) {

        try {

            reader.MF_BlockWrite(block, data);
            return true;

        } catch (GediException e) {

            e.printStackTrace();
            return false;

        }

    }
}
