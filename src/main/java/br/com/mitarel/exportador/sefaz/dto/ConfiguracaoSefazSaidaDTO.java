/*
 * Holds one SEFAZ configuration as a JSON-mapped object. Lombok generates the accessors,
 * equals/hashCode, both constructors and a builder. Every field is a reference type, so any of
 * them may be null.
 */
package br.com.mitarel.exportador.sefaz.dto;

import br.com.mitarel.exportador.sefaz.enums.AmbienteSefaz;
import br.com.mitarel.exportador.util.DataUtils;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConfiguracaoSefazSaidaDTO {
    private UUID id;
    private String cnpj;
    private String caminhoArmazenamentoXml;
    private Integer tempoPermanenciaDias;
    private Long ultimoNsu;
    /**
     * Jackson reads and writes this as a day/month/year string with 24-hour time to the second;
     * text in any other layout fails to deserialize.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = DataUtils.DATE_TIME_PT_BR_2)
    private LocalDateTime dataUltimaConsulta;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = DataUtils.DATE_TIME_PT_BR_2)
    private LocalDateTime dataHoraLiberacaoSefaz;
    private String ultimoErroSefaz;
    private Integer intervaloConsultaMinutos;
    private AmbienteSefaz ambiente;
    private Boolean possuiCertificado;
    private String estado;
    private Boolean ativo;
    /**
     * Write-only: Jackson accepts the password from incoming JSON but leaves it out of serialized
     * output.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String certificadoSenha;
    private Boolean selecionado;
    private String razaoSocial;
    private UUID idEmpresa;
    private String caminhoArmazenamentoXmlVendas;
    private String detalhesUltimaConsulta;
    private String caminhoArmazenamentoXmlComprasLocal;
    private Boolean sefazHabilitado;
}
