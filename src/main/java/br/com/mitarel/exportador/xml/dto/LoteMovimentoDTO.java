/*
 * Groups stock movements into one batch tagged with company identifiers, with Lombok accessors,
 * constructors and a builder.
 */
package br.com.mitarel.exportador.xml.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LoteMovimentoDTO {

    private String empresaId;
    private String cnpj;
    private String loteId;
    /**
     * Null when the builder never sets it.
     */
    private List<MovimentoEstoqueDTO> movimentos;
}
