package br.com.talrezo.sunmi.ppcomp;

import android.os.Bundle;
import android.os.RemoteException;

import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import sunmi.paylib.SunmiPayKernel;

/**
 * Procura um cartão nos leitores do terminal e espera a resposta do leitor.
 */
public class CheckCard {
    private static final int TIMEOUT_SEGUNDOS = 60;

    public static class CardInfo {
        private final int err;
        private final boolean found;

        CardInfo(int err, boolean found) {
            this.err = err;
            this.found = found;
        }

        public int getErr() {
            return err;
        }

        public boolean cardFound() {
            return found;
        }
    }

    /** Procura nos leitores da máscara (AidlConstants.CardType) até achar, falhar ou ser parado. */
    public static CardInfo checkFor(int cardTypes) {
        final LinkedBlockingQueue<CardInfo> resultado = new LinkedBlockingQueue<>();
        SunmiPayKernel kernel = SunmiPayKernel.getInstance();
        try {
            kernel.mReadCardOptV2.checkCard(cardTypes, new CheckCardCallbackV2.Stub() {
                @Override public void findMagCard(Bundle info) { resultado.offer(new CardInfo(0, true)); }
                @Override public void findICCard(String atr) { resultado.offer(new CardInfo(0, true)); }
                @Override public void findRFCard(String uuid) { resultado.offer(new CardInfo(0, true)); }
                @Override public void onError(int code, String message) { resultado.offer(new CardInfo(code, false)); }
                @Override public void findICCardEx(Bundle info) { resultado.offer(new CardInfo(0, true)); }
                @Override public void findRFCardEx(Bundle info) { resultado.offer(new CardInfo(0, true)); }
                @Override public void onErrorEx(Bundle info) { resultado.offer(new CardInfo(info.getInt("code"), false)); }
            }, TIMEOUT_SEGUNDOS);
            CardInfo info = resultado.poll(TIMEOUT_SEGUNDOS + 1, TimeUnit.SECONDS);
            return info != null ? info : new CardInfo(0, false);
        } catch (RemoteException | InterruptedException e) {
            return new CardInfo(-1, false);
        }
    }

    public static void stopCheckFor() {
        try {
            SunmiPayKernel.getInstance().mReadCardOptV2.cancelCheckCard();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
