/*
 * Body of POST /v1/sefaz/configuracao. cnpj is the upsert key and the only field required; the
 * certificate arrives as Base64 and its password in plain text, encrypted before it is stored.
 */
package br.com.mitarel.exportador.sefaz.dto;

import br.com.mitarel.exportador.sefaz.enums.AmbienteSefaz;

import jakarta.validation.constraints.NotBlank;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfiguracaoSefazEntradaDTO {
    @NotBlank
    private String cnpj;
    private String certificadoBase64;
    private String certificadoSenha;
    private String caminhoArmazenamentoXml;
    private Integer tempoPermanenciaDias;
    private Integer intervaloConsultaMinutos;
    private AmbienteSefaz ambiente;
    private String estado;
    private Boolean ativo;
    private Long ultimoNsu;
    private String razaoSocial;
    private UUID idEmpresa;
    private String caminhoArmazenamentoXmlVendas;
    private String caminhoArmazenamentoXmlComprasLocal;
    private Boolean sefazHabilitado;
}
