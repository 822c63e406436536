package br.com.mitarel.exportador.sefaz.enums;

/**
 * Enum de ambiente SEFAZ (Homologação / Produção).
 */
public enum AmbienteSefaz {
    HOMOLOGACAO,
    PRODUCAO
}
