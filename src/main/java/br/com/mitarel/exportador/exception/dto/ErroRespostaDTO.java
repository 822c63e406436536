/*
 * Wraps a single ErroDTO as the response's only component, erro.
 */
package br.com.mitarel.exportador.exception.dto;

public record ErroRespostaDTO(
        ErroDTO erro
) {
}
