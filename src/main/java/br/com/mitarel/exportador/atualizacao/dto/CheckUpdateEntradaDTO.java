/*
 * Carries what a client sends when asking whether an update exists: company, access token, current
 * and console versions, operating system and machine data; Lombok generates accessors, builder and
 * constructors.
 */
package br.com.mitarel.exportador.atualizacao.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Entrada da verificacao de atualizacao.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckUpdateEntradaDTO {

    private UUID idEmpresa;
    private String tokenAcesso;
    private String versaoAtual;
    private String versaoConsole;
    private String sistemaOperacional;
    private String dadosMaquina;

}
