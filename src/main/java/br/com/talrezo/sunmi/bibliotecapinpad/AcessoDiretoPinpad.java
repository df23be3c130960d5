/*
 * Bridges ABECS frames to PPCompAndroid calls. enviaComando checks a frame, queues an ACK and
 * passes the command text to one worker thread running executa. executa dispatches on the
 * three-letter name and polls staged commands through aguarda. ACKs, NTM notification frames and
 * response frames all go onto respostas, which recebeResposta drains one block per call. abortado
 * is how a CAN byte reaches the worker.
 */
package br.com.talrezo.sunmi.bibliotecapinpad;

import br.com.talrezo.sunmi.bibliotecapinpad.comum.PPCompAndroid;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Acesso direto ao pinpad pelo protocolo serial ABECS: recebe o quadro do comando
 * (0x16 + "CMD" + [ttt + dados]... + 0x17 + CRC), confirma com 0x06, executa o comando pela
 * PPComp e devolve o quadro de resposta 0x16 + "CMD" + rrr + ttt + dados + 0x17 + CRC. Enquanto um
 * comando demorado roda, as mensagens do pinpad vão em quadros "NTM". Um único byte 0x18 aborta.
 */
public class AcessoDiretoPinpad {
    /**
     * Framing bytes: SYN opens a frame, ETB ends its text before two CRC bytes, ACK confirms
     * receipt, and CAN sent alone aborts.
     */
    private static final byte SYN = 0x16, ETB = 0x17, ACK = 0x06, CAN = 0x18;

    private final PPCompAndroid ppComp;
    private final InterfaceUsuarioPinpad interfaceUsuario;
    private final LinkedBlockingQueue<byte[]> respostas = new LinkedBlockingQueue<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because enviaComando writes it on the caller thread while aguarda reads it on the
     * worker.
     */
    private volatile boolean abortado;

    public AcessoDiretoPinpad(PPCompAndroid ppComp, InterfaceUsuarioPinpad interfaceUsuario) {
        this.ppComp = ppComp;
        this.interfaceUsuario = interfaceUsuario;
    }

    /**
     * Returns without waiting for the pinpad; a frame lacking a leading SYN, or lacking an ETB
     * within tamanho bytes, is dropped with nothing queued.
     */
    public void enviaComando(byte[] comando, int tamanho) {
        // A running aguarda returns 13 on its next pass.
        if (tamanho == 1 && comando[0] == CAN) {
            abortado = true;
            ppComp.PP_Abort();
            return;
        }
        // Finds the first ETB after the SYN: for SYN,'O','P','N',ETB,... fim stops at 4 and texto
        // becomes "OPN".
        int fim = 1;
        while (fim < tamanho && comando[fim] != ETB) fim++;
        if (comando[0] != SYN || fim >= tamanho)
            return;
        final String texto = new String(comando, 1, fim - 1, StandardCharsets.ISO_8859_1);
        abortado = false;
        // Queued before the worker is started, so this command's ACK precedes its NTM and response
        // frames.
        respostas.offer(new byte[]{ACK});
        executor.execute(new Runnable() {
            @Override
            public void run() {
                respostas.offer(executa(texto));
            }
        });
    }

    /**
     * Copia para resposta os bytes que o pinpad enviou, esperando até timeout ms pelo primeiro
     * bloco. Devolve quantos bytes foram copiados (0 se nada chegou).
     */
    public int recebeResposta(byte[] resposta, int timeout) {
        try {
            // Each call returns at most one queued block, never joining two; poll gives null when
            // the timeout passes with nothing queued.
            byte[] bloco = respostas.poll(timeout, TimeUnit.MILLISECONDS);
            if (bloco == null)
                return 0;
            System.arraycopy(bloco, 0, resposta, 0, bloco.length);
            return bloco.length;
        } catch (InterruptedException e) {
            return 0;
        }
    }

    /** Os parâmetros de "CMD" + [ttt + dados]...: cada um com 3 dígitos de tamanho e o dado. */
    static String[] parametros(String texto) {
        java.util.List<String> lista = new java.util.ArrayList<>();
        // Lengths start after the three-letter name: "GIN00201" reads 002 at position 3, takes
        // "01", moves pos to 8 and stops.
        int pos = 3;
        while (pos + 3 <= texto.length()) {
            int tam = Integer.parseInt(texto.substring(pos, pos + 3));
            // Math.min turns a length that runs past the end into a shorter last parameter instead
            // of an exception.
            lista.add(texto.substring(pos + 3, Math.min(texto.length(), pos + 3 + tam)));
            pos += 3 + tam;
        }
        return lista.toArray(new String[0]);
    }

    /**
     * saida starts zero-filled, so calls that write nothing give no data block.
     */
    private byte[] executa(String texto) {
        String cmd = texto.length() >= 3 ? texto.substring(0, 3) : texto;
        String[] p = parametros(texto);
        String p1 = p.length > 0 ? p[0] : "";
        byte[] saida = new byte[1024];
        int ret;
        switch (cmd) {
            case "OPN": ret = ppComp.PP_Open(interfaceUsuario); break;
            case "CLO": ret = ppComp.PP_Close(); break;
            case "GIN": ret = ppComp.PP_GetInfo(p1, saida); break;
            case "GTS": ret = ppComp.PP_GetTimestamp(p1, saida); break;
            case "GDU": ret = ppComp.PP_GetDUKPT(p1, saida); break;
            case "ENB": ret = ppComp.PP_EncryptBuffer(p1, saida); break;
            case "TLI": ret = ppComp.PP_TableLoadInit(p1); break;
            case "TLR": ret = ppComp.PP_TableLoadRec(p1); break;
            case "TLE": ret = ppComp.PP_TableLoadEnd(); break;
            case "FNC": ret = ppComp.PP_FinishChip(p1, p.length > 1 ? p[1] : "", saida); break;
            // Staged commands: when Start returns 0, the matching Get call is polled through
            // aguarda, and its final result becomes the command's.
            case "GCR": ret = ppComp.PP_StartGetCard(p1); if (ret == 0) ret = aguarda(cmd, saida); break;
            case "GPN": ret = ppComp.PP_StartGetPIN(p1); if (ret == 0) ret = aguarda(cmd, saida); break;
            case "GOC": ret = ppComp.PP_StartGoOnChip(p1); if (ret == 0) ret = aguarda(cmd, saida); break;
            case "CKE": ret = ppComp.PP_StartCheckEvent(p1); if (ret == 0) ret = aguarda(cmd, saida); break;
            // GKY starts the event check with the fixed parameter "1000" and is polled as CKE; its
            // own parameters are ignored.
            case "GKY": ret = ppComp.PP_StartCheckEvent("1000"); if (ret == 0) ret = aguarda("CKE", saida); break;
            case "CHP": ret = ppComp.PP_StartChipDirect(p1); if (ret == 0) ret = aguarda(cmd, saida); break;
            case "RMC": ret = ppComp.PP_StartRemoveCard(p1); if (ret == 0) ret = aguarda(cmd, saida); break;
            case "GEN": ret = ppComp.PP_StartCmdGen(p1); if (ret == 0) ret = aguarda(cmd, saida); break;
            // Unknown names answer 18, FUNCAO_NAO_SUPORTADA in CodigosRetorno.
            default: ret = 18; break;
        }
        // Data goes into the frame only when ret is 0; a failure frame carries just the return
        // code.
        return quadro(cmd, ret, ret == 0 ? dados(saida) : "");
    }

    /** Repete a etapa Get do comando enquanto ele devolve 1 (processando) ou 2 (notificação). */
    private int aguarda(String cmd, byte[] saida) {
        while (true) {
            if (abortado)
                return 13;
            java.util.Arrays.fill(saida, (byte) 0);
            int ret;
            switch (cmd) {
                case "GCR": ret = ppComp.PP_GetCard(saida); break;
                case "GPN": ret = ppComp.PP_GetPIN(saida); break;
                case "GOC": ret = ppComp.PP_GoOnChip(saida); break;
                case "CKE": ret = ppComp.PP_CheckEvent(saida); break;
                case "CHP": ret = ppComp.PP_ChipDirect(saida); break;
                case "RMC": ret = ppComp.PP_RemoveCard(saida); break;
                default: ret = ppComp.PP_CmdGen(saida); break;
            }
            // 2 means a notification is in saida: it is queued at once as an NTM frame with code 2
            // and polling goes on; any result other than 1 or 2 ends the wait.
            if (ret == 2)
                respostas.offer(quadro("NTM", 2, dados(saida)));
            else if (ret != 1)
                return ret;
            try {
                // 50 ms between polls; an interrupt during the pause ends the command with 13.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return 13;
            }
        }
    }

    private static String dados(byte[] saida) {
        int fim = 0;
        while (fim < saida.length && saida[fim] != 0) fim++;
        return new String(saida, 0, fim, StandardCharsets.ISO_8859_1);
    }

    /** Quadro de resposta: 0x16 + "CMD" + rrr [+ ttt + dados] + 0x17 + CRC (byte alto primeiro). */
    static byte[] quadro(String cmd, int ret, String dados) {
        // Example: quadro("OPN", 0, "") gives text "OPN000"; with dados "AB" the text is
        // "OPN000002AB".
        String texto = cmd + String.format(Locale.US, "%03d", ret)
                + (dados.isEmpty() ? "" : String.format(Locale.US, "%03d", dados.length()) + dados);
        ByteArrayOutputStream q = new ByteArrayOutputStream();
        q.write(SYN);
        byte[] b = texto.getBytes(StandardCharsets.ISO_8859_1);
        q.write(b, 0, b.length);
        q.write(ETB);
        int crc = crc16(b);
        // write(int) keeps only the low 8 bits, so these two writes emit the CRC's high byte, then
        // its low byte.
        q.write(crc >> 8);
        q.write(crc);
        return q.toByteArray();
    }

    /** CRC-16 CCITT (polinômio 0x1021, inicial 0) dos dados e do ETB que os fecha. */
    static int crc16(byte[] dados) {
        int crc = 0;
        // One pass beyond the data feeds the closing ETB last without copying the array.
        for (int i = 0; i <= dados.length; i++) {
            int b = i < dados.length ? dados[i] & 0xFF : ETB;
            // MSB-first update: the byte enters the top of the register, then eight shifts XOR in
            // 0x1021 whenever a 1 leaves bit 15; the mask keeps 16 bits.
            crc ^= b << 8;
            for (int j = 0; j < 8; j++)
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
        }
        return crc;
    }
}
