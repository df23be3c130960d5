package br.com.quaneren.posmp_api;

import java.util.Locale;

/**
 * Formats shared by the API.
 */
public class Formats {
    public static final Locale LOCALE = new Locale("pt", "BR");
}
