package br.com.talrezo.sunmi.bibliotecapinpad.definicoes;

/**
 * Estado dos quatro LEDs virtuais do leitor contactless (1 = aceso).
 */
public class LedsContactless {
    private final Integer[] leds;

    public LedsContactless(Integer[] leds) {
        this.leds = leds;
    }

    public Integer[] obtemLeds() {
        return leds;
    }
}
