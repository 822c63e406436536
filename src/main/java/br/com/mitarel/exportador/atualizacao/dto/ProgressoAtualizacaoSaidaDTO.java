/*
 * Snapshot of the running update (IDLE, BAIXANDO, VALIDANDO, EXECUTANDO, CONCLUIDO, CANCELADO or
 * ERRO) with the download counters and the installer's exit code; Lombok generates accessors and
 * a builder.
 */
package br.com.mitarel.exportador.atualizacao.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProgressoAtualizacaoSaidaDTO {
    private String  status;
    private int     percentual;
    private Long    bytesBaixados;
    private Long    totalBytes;
    private String  tamanhoFormatado;
    private String  versao;
    private String  mensagem;
    private Integer codigoSaida;
}
