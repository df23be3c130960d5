package br.com.talrezo.sunmi.ppcomp.hcless;

import android.os.RemoteException;

import sunmi.paylib.SunmiPayKernel;

/**
 * Lê o valor de uma tag do kernel contactless: pede a tag ao kernel do opCode e extrai o valor da
 * resposta TLV.
 */
public class HCLESS_Tag {
    private final SunmiPayKernel sdk;

    public HCLESS_Tag(SunmiPayKernel sdk) {
        this.sdk = sdk;
    }

    /** Valor da tag EMV em out; devolve o tamanho, ou 0 se o kernel não a tem. */
    public int getEMVTag(int tag, byte[] out, int opCode) {
        return readTag(tag, out, opCode);
    }

    /** Valor da tag proprietária do kernel (por ex. 1F0C, rótulo da aplicação). */
    public int getPropTag(int tag, byte[] out, int opCode) {
        return readTag(tag, out, opCode);
    }

    private int readTag(int tag, byte[] out, int opCode) {
        byte[] tlv = new byte[1024];
        int len;
        try {
            len = sdk.mEMVOptV2.getTlvList(opCode, new String[]{Integer.toHexString(tag).toUpperCase()}, tlv);
        } catch (RemoteException e) {
            return 0;
        }
        return findValue(tlv, len, tag, out);
    }

    /**
     * Procura a tag numa lista TLV BER (tag de 1 a 3 bytes, tamanho curto ou 81/82) e copia o
     * valor para out, cortado ao tamanho de out. Devolve o tamanho copiado, 0 se não há a tag e -1
     * se a lista está truncada.
     */
    static int findValue(byte[] tlv, int len, int tag, byte[] out) {
        int pos = 0;
        while (pos < len) {
            int t = tlv[pos++] & 0xFF;
            if ((t & 0x1F) == 0x1F) {
                int b;
                do {
                    if (pos >= len) return -1;
                    b = tlv[pos++] & 0xFF;
                    t = (t << 8) | b;
                } while ((b & 0x80) != 0);
            }
            if (pos >= len) return -1;
            int l = tlv[pos++] & 0xFF;
            if (l > 0x80) {
                int n = l & 0x7F;
                l = 0;
                while (n-- > 0) {
                    if (pos >= len) return -1;
                    l = (l << 8) | (tlv[pos++] & 0xFF);
                }
            }
            if (pos + l > len) return -1;
            if (t == tag) {
                int copy = Math.min(l, out.length);
                System.arraycopy(tlv, pos, out, 0, copy);
                return copy;
            }
            pos += l;
        }
        return 0;
    }
}
