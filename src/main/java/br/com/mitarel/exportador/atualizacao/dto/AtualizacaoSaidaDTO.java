/*
 * Plain data carrier with no logic, for which Lombok generates accessors, equals/hashCode, a
 * builder and no-arg and all-arg constructors. tamanhoBytes is a Long, so it can be null, while
 * the boolean flags default to false.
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
public class AtualizacaoSaidaDTO {
    private boolean possuiAtualizacao;
    private String  versao;
    private String  versaoAtual;
    private boolean obrigatoria;
    private String  modoExecucao;
    private String  urlDownload;
    private String  sha256;
    private Long    tamanhoBytes;
    private String  tamanhoFormatado;
    private String  notasVersao;
    private String  titulo;
    private String  mensagem;
}
