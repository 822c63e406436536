/*
 * One item (det/prod) of an NF-e, as sent inside MovimentoEstoqueDTO.
 */
package br.com.mitarel.exportador.xml.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MovimentoItemDTO {
    /**
     * Null when det has no nItem attribute; a non-numeric nItem makes the parser throw.
     */
    private Integer numeroItem;
    private String codigoProduto;
    private String codigoBarras;
    private String descricao;
    private String ncm;
    private String cfop;
    private String unidade;
    private BigDecimal quantidade;
    private BigDecimal valorUnitario;
    private BigDecimal valorTotal;
    private BigDecimal valorDesconto;
}
