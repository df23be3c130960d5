// Stand-in for the m-SiTef app on the terminal (another app, reached by the intent
// "br.com.softwareexpress.sitef.msitef.ACTIVITY_CLISITEF"): it answers the request's extras with the result the
// app reads back. Not the real app: approves any amount above zero, refuses zero.
package br.com.softwareexpress.sitef.msitef;

import android.app.Activity;
import android.content.Intent;

public final class MSiTefStandIn {
    public static final String ACTION = "br.com.softwareexpress.sitef.msitef.ACTIVITY_CLISITEF";
    /** CliSiTef's "invalid data" code, given for an amount of zero. */
    public static final String REFUSED = "11";

    private MSiTefStandIn() {
    }

    public static boolean handles(Intent request) {
        return request != null && ACTION.equals(request.getAction());
    }

    public static int resultCode(Intent request) {
        return approved(request) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /** The extras m-SiTef hands back: CODRESP and the merchant's and the customer's receipt copies. */
    public static Intent answer(Intent request) {
        Intent result = new Intent();
        if (!approved(request)) {
            result.putExtra("CODRESP", REFUSED);
            result.putExtra("VIA_ESTABELECIMENTO", "");
            result.putExtra("VIA_CLIENTE", "");
            return result;
        }
        result.putExtra("CODRESP", "0");
        result.putExtra("VIA_ESTABELECIMENTO", receipt(request, "VIA ESTABELECIMENTO"));
        result.putExtra("VIA_CLIENTE", receipt(request, "VIA CLIENTE"));
        return result;
    }

    private static boolean approved(Intent request) {
        String valor = request.getStringExtra("valor");
        try {
            return valor != null && Long.parseLong(valor.trim()) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String receipt(Intent request, String copy) {
        long cents = Long.parseLong(request.getStringExtra("valor").trim());
        String data = request.getStringExtra("data");
        String hora = request.getStringExtra("hora");
        return copy + "\n"
                + "CNPJ " + request.getStringExtra("CNPJ_CPF") + "\n"
                + "DATA " + data.substring(6, 8) + "/" + data.substring(4, 6) + "/" + data.substring(0, 4)
                + " " + hora.substring(0, 2) + ":" + hora.substring(2, 4) + ":" + hora.substring(4, 6) + "\n"
                + "CUPOM " + request.getStringExtra("numeroCupom") + "\n"
                + String.format(java.util.Locale.ROOT, "VALOR R$ %d,%02d", cents / 100, cents % 100) + "\n"
                + "TRANSACAO APROVADA";
    }
}
