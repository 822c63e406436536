/*
 * Holds the company fields read from the CNPJ lookup; @JsonProperty maps the snake_case JSON keys,
 * while uf and municipio bind by their own names.
 */
package br.com.mitarel.exportador.sefaz.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CnpjSaidaDTO {
    @JsonProperty("razao_social")
    private String razaoSocial;
    @JsonProperty("nome_fantasia")
    private String nomeFantasia;
    private String uf;
    private String municipio;
    @JsonProperty("cnae_fiscal_descricao")
    private String cnaeFiscalDescricao;
}
