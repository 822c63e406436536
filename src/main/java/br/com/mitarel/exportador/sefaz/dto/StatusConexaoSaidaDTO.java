/*
 * Carries the result of a SEFAZ connection check: whether the service was reached as online, plus
 * a message describing that outcome for display.
 */
package br.com.mitarel.exportador.sefaz.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * DTO para retorno do status de conexão SEFAZ
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class StatusConexaoSaidaDTO {
	
	private boolean online;
	private String mensagem;
}
