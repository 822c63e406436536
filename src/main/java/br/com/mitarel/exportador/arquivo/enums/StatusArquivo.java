/*
 * Processing states of a tracked file; the service counts REPROCESSAMENTO together with PENDENTE.
 */
package br.com.mitarel.exportador.arquivo.enums;

public enum StatusArquivo {
    PENDENTE,
    EM_PROCESSAMENTO,
    PROCESSADO,
    ERRO,
    REPROCESSAMENTO   // marcado para ser reprocessado
}
