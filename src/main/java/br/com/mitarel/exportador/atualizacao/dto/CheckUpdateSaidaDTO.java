/*
 * Holds the answer to an update check: whether a version is available and mandatory, its download
 * URL, SHA-256 digest, size, notes and message.
 */
package br.com.mitarel.exportador.atualizacao.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Saida da verificacao de atualizacao.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckUpdateSaidaDTO {

    private boolean atualizacaoDisponivel;
    private String  versao;
    private boolean obrigatoria;
    private String  modo;
    private String  urlDownload;
    private String  sha256;
    private Long    tamanhoBytes;
    private String  notasVersao;
    private String  mensagem;

    /** Aliases serializados para atualizacaoDisponivel e modo. */
    @JsonProperty("possuiAtualizacao")
    public boolean isPossuiAtualizacao() {
        // Jackson emits this beside Lombok's own getter, so the same boolean appears under both
        // atualizacaoDisponivel and possuiAtualizacao.
        return atualizacaoDisponivel;
    }

    /**
     * Likewise repeats modo under the name modoExecucao, null when modo is null.
     */
    @JsonProperty("modoExecucao")
    public String getModoExecucao() {
        return modo;
    }

}
