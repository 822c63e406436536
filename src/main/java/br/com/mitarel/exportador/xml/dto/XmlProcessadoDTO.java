/*
 * What MovimentoXmlProcessor hands to LoteMovimentoWriter for one file: either a stock movement or
 * a cancellation, each with the id of its file record.
 */
package br.com.mitarel.exportador.xml.dto;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class XmlProcessadoDTO {
    private final MovimentoComArquivoDTO movimento;
    private final CancelamentoComArquivoDTO cancelamento;

    public static XmlProcessadoDTO deMovimento(MovimentoComArquivoDTO movimento) {
        return new XmlProcessadoDTO(movimento, null);
    }

    public static XmlProcessadoDTO deCancelamento(CancelamentoComArquivoDTO cancelamento) {
        return new XmlProcessadoDTO(null, cancelamento);
    }

    public boolean isMovimento() {
        return movimento != null;
    }

    public boolean isCancelamento() {
        return cancelamento != null;
    }
}
