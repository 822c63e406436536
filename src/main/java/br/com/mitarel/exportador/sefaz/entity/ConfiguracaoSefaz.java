/*
 * One company's configuration, keyed by CNPJ: the A1 certificate and its encrypted password, the
 * three XML folders, the DF-e distribution cursor (ultimoNsu) with the state of the last query,
 * the Stocka company id and the flag of the company selected in the exporter.
 */
package br.com.mitarel.exportador.sefaz.entity;

import br.com.mitarel.exportador.sefaz.enums.AmbienteSefaz;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "configuracao_sefaz")
public class ConfiguracaoSefaz {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    @Column(nullable = false, unique = true)
    private String cnpj;

    private byte[] certificadoPfx;

    private String certificadoSenha;

    private String caminhoArmazenamentoXml;

    private String caminhoArmazenamentoXmlVendas;

    private String caminhoArmazenamentoXmlComprasLocal;

    private Integer tempoPermanenciaDias;

    private Integer intervaloConsultaMinutos;

    @Enumerated(EnumType.STRING)
    private AmbienteSefaz ambiente;

    private String estado;

    private Boolean ativo;

    private Long ultimoNsu;

    private String razaoSocial;

    private UUID idEmpresa;

    private Boolean sefazHabilitado;

    private Boolean selecionado;

    private LocalDateTime dataUltimaConsulta;

    private LocalDateTime dataHoraLiberacaoSefaz;

    @Column(length = 1000)
    private String ultimoErroSefaz;

    @Column(length = 1000)
    private String detalhesUltimaConsulta;
}
