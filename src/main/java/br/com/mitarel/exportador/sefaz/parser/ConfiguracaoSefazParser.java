/*
 * Maps SEFAZ configuration records between the persisted entity and its input and output DTOs
 * through static methods that share no state. Output mapping copies the stored fields and replaces
 * the raw certificate with a presence flag. Input mapping decodes the Base64 certificate, encrypts
 * the password and fills defaults for missing flags. The list helpers apply the single-item
 * mappers element by element.
 */
package br.com.mitarel.exportador.sefaz.parser;

import br.com.mitarel.exportador.sefaz.dto.ConfiguracaoSefazEntradaDTO;
import br.com.mitarel.exportador.sefaz.dto.ConfiguracaoSefazSaidaDTO;
import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.util.SenhaCryptoUtils;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Parser utilitário para conversão entre entidade ConfiguracaoSefaz e seus DTOs
 */
public class ConfiguracaoSefazParser {

    /**
     * Converte entidade para DTO de saída
     */
    public static ConfiguracaoSefazSaidaDTO toDTO(ConfiguracaoSefaz entidade) {
        // A null entity yields null rather than an exception, so callers of toDTO must handle a
        // null result.
        if (Objects.isNull(entidade)) {
            return null;
        }

        // The certificate bytes are not copied: possuiCertificado is true only when the array is
        // non-null and holds at least one byte, so an empty array counts as no certificate. The
        // stored password goes through SenhaCryptoUtils.descriptografar before it is placed in the
        // DTO.
        return ConfiguracaoSefazSaidaDTO.builder()
                .id(entidade.getId())
                .cnpj(entidade.getCnpj())
                .caminhoArmazenamentoXml(entidade.getCaminhoArmazenamentoXml())
                .tempoPermanenciaDias(entidade.getTempoPermanenciaDias())
                .ultimoNsu(entidade.getUltimoNsu())
                .dataUltimaConsulta(entidade.getDataUltimaConsulta())
                .dataHoraLiberacaoSefaz(entidade.getDataHoraLiberacaoSefaz())
                .ultimoErroSefaz(entidade.getUltimoErroSefaz())
                .intervaloConsultaMinutos(entidade.getIntervaloConsultaMinutos())
                .ambiente(entidade.getAmbiente())
                .possuiCertificado(Objects.nonNull(entidade.getCertificadoPfx()) && entidade.getCertificadoPfx().length > 0)
                .estado(entidade.getEstado())
                .ativo(entidade.getAtivo())
                .certificadoSenha(SenhaCryptoUtils.descriptografar(entidade.getCertificadoSenha()))
                .selecionado(entidade.getSelecionado())
                .razaoSocial(entidade.getRazaoSocial())
                .idEmpresa(entidade.getIdEmpresa())
                .caminhoArmazenamentoXmlVendas(entidade.getCaminhoArmazenamentoXmlVendas())
                .detalhesUltimaConsulta(entidade.getDetalhesUltimaConsulta())
                .caminhoArmazenamentoXmlComprasLocal(entidade.getCaminhoArmazenamentoXmlComprasLocal())
                .sefazHabilitado(entidade.getSefazHabilitado())
                .build();
    }

    /**
     * Converte DTO de entrada para entidade
     */
    public static ConfiguracaoSefaz toEntity(ConfiguracaoSefazEntradaDTO dto) {
        // Null input returns null, the same as toDTO.
        if (Objects.isNull(dto)) {
            return null;
        }

        // Stays null when the certificate text is null or empty, so the entity is built without
        // certificate bytes.
        byte[] certBytes = null;
        if (Objects.nonNull(dto.getCertificadoBase64()) && !dto.getCertificadoBase64().isEmpty()) {
            // The basic Base64 decoder throws IllegalArgumentException on malformed text, and that
            // exception reaches the caller.
            certBytes = Base64.getDecoder().decode(dto.getCertificadoBase64());
        }

        // No id is set here, so the caller decides which record this entity becomes. Missing flags
        // get defaults: ativo becomes true, ultimoNsu becomes 0 and sefazHabilitado becomes false.
        // For example, a DTO holding only a cnpj gives an active, SEFAZ-disabled entity that
        // starts from NSU 0. The password goes through SenhaCryptoUtils.criptografar before
        // storage.
        return ConfiguracaoSefaz.builder()
                .cnpj(dto.getCnpj())
                .certificadoPfx(certBytes)
                .certificadoSenha(SenhaCryptoUtils.criptografar(dto.getCertificadoSenha()))
                .caminhoArmazenamentoXml(dto.getCaminhoArmazenamentoXml())
                .tempoPermanenciaDias(dto.getTempoPermanenciaDias())
                .intervaloConsultaMinutos(dto.getIntervaloConsultaMinutos())
                .ambiente(dto.getAmbiente())
                .estado(dto.getEstado())
                .ativo(dto.getAtivo() != null ? dto.getAtivo() : true)
                .ultimoNsu(dto.getUltimoNsu() != null ? dto.getUltimoNsu() : 0L)
                .razaoSocial(dto.getRazaoSocial())
                .idEmpresa(dto.getIdEmpresa())
                .caminhoArmazenamentoXmlVendas(dto.getCaminhoArmazenamentoXmlVendas())
                .caminhoArmazenamentoXmlComprasLocal(dto.getCaminhoArmazenamentoXmlComprasLocal())
                .sefazHabilitado(dto.getSefazHabilitado() != null ? dto.getSefazHabilitado() : false)
                .build();
    }

    /**
     * Converte lista de entidades para lista de DTOs de saída
     */
    public static List<ConfiguracaoSefazSaidaDTO> toDTOList(List<ConfiguracaoSefaz> entidades) {
        // Null and empty input both return Collections.emptyList(), which is immutable, while
        // non-empty input gets a new list from Collectors.toList.
        if (Objects.isNull(entidades) || entidades.isEmpty()) {
            return Collections.emptyList();
        }
        // Null elements become null entries because toDTO returns null for them.
        return entidades.stream().map(ConfiguracaoSefazParser::toDTO).collect(Collectors.toList());
    }

    /**
     * Converte lista de DTOs de entrada para lista de entidades
     */
    public static List<ConfiguracaoSefaz> toEntityList(List<ConfiguracaoSefazEntradaDTO> dtos) {
        // Handles null and empty input the same way as toDTOList.
        if (Objects.isNull(dtos) || dtos.isEmpty()) {
            return Collections.emptyList();
        }
        // Invalid Base64 in any one element throws and stops the conversion of the whole list.
        return dtos.stream().map(ConfiguracaoSefazParser::toEntity).collect(Collectors.toList());
    }
}
