/*
 * Pairs one stock movement with a file identifier, as a Lombok bean with accessors and a builder.
 */
package br.com.mitarel.exportador.xml.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MovimentoComArquivoDTO {
    private String arquivoId;  // ID do arquivo
    private MovimentoEstoqueDTO movimento; // Dados do movimento de estoque
}
