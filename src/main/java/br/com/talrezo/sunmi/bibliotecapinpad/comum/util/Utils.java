package br.com.talrezo.sunmi.bibliotecapinpad.comum.util;

import br.com.talrezo.sunmi.bibliotecapinpad.entradas.EntradaComandoGoOnChip;

import java.nio.charset.StandardCharsets;

public class Utils {

    /** "0A1B" -> {0x0A, 0x1B}; odd length or a non-hex digit throws IllegalArgumentException. */
    public static byte[] hexStringToByteArray(String s) {
        if (s.length() % 2 != 0)
            throw new IllegalArgumentException("Tamanho ímpar: " + s);
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            int alto = Character.digit(s.charAt(i), 16);
            int baixo = Character.digit(s.charAt(i + 1), 16);
            if (alto < 0 || baixo < 0)
                throw new IllegalArgumentException("Não hexadecimal: " + s);
            data[i / 2] = (byte) ((alto << 4) + baixo);
        }
        return data;
    }

    /** Ajusta ao tamanho do campo: corta o excesso, completa à esquerda com zeros. */
    public static String adjustString(String valor, int tamanho) {
        return adjustString(valor, tamanho, true);
    }

    /**
     * Ajusta ao tamanho do campo: corta o excesso; completa com zeros à esquerda, ou, sem zeros,
     * com espaços à direita. Nulo vale vazio.
     */
    public static String adjustString(String valor, int tamanho, boolean zerosEsquerda) {
        StringBuilder sb = new StringBuilder(valor == null ? "" : valor);
        if (sb.length() > tamanho)
            sb.setLength(tamanho);
        while (sb.length() < tamanho) {
            if (zerosEsquerda)
                sb.insert(0, '0');
            else
                sb.append(' ');
        }
        return sb.toString();
    }

    /** Texto de uma resposta do pinpad, sem os espaços e zeros de preenchimento do fim. */
    public static String parseString(byte[] dados) {
        if (dados == null)
            return "";
        String s = new String(dados, StandardCharsets.ISO_8859_1);
        int fim = s.length();
        while (fim > 0 && (s.charAt(fim - 1) == ' ' || s.charAt(fim - 1) == 0))
            fim--;
        return s.substring(0, fim);
    }

    /** Um campo de um caractere; ausente vale '0'. */
    public static char treatCharInput(Character c) {
        return c == null ? '0' : c;
    }

    /** Código ABECS do modo de criptografia do PIN: 0 MK/WK DES, 1 DUKPT DES, 2 MK/WK 3DES, 3 DUKPT 3DES. */
    public static int obtemModoCriptografia(EntradaComandoGoOnChip.ModoCriptografia modo) {
        return modo == null ? 0 : modo.ordinal();
    }
}
