/*
 * Prints the name of each ConsultaDFeEnum constant to standard output, one per line.
 */
package br.com.mitarel.exportador.sefaz.service;

import br.com.swconsultoria.nfe.dom.enuns.ConsultaDFeEnum;

public class SefazTestCompile {
    public static void main(String[] args) {
        for (ConsultaDFeEnum value : ConsultaDFeEnum.values()) {
            System.out.println("Enum Value: " + value.name());
        }
    }
}
