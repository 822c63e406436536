/*
 * Pairs a CancelamentoDTO with a file identifier; Lombok generates accessors, equals, hashCode, a
 * builder and both constructors.
 */
package br.com.mitarel.exportador.xml.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CancelamentoComArquivoDTO {
    private String arquivoId;
    private CancelamentoDTO cancelamento;
}
