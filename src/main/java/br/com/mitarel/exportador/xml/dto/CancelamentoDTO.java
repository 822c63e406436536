/*
 * Holds the data of one cancellation as a mutable Lombok bean with getters, setters, equals,
 * hashCode, toString, both constructors and a builder; document numbers stay as strings.
 */
package br.com.mitarel.exportador.xml.dto;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CancelamentoDTO {
    private String tipoCancelamento;
    private String cnpjEmitente;
    private String numeroNfInicio;
    private String numeroNfFim;     // Intervalo de cancelamento
    private String justificativa;
    private String chaveNfe;
    private String chaveEventoCancelamento;
    private String protocolo;
    /**
     * Holds a date only, with no time or zone.
     */
    private LocalDate dataCancelamento;
    private String serie;
    private String modelo;
    private String origemCadastro;
}
