/*
 * Catalogue of errors, each pairing a negative integer code with a message template, some of which
 * contain a %s placeholder.
 */
package br.com.mitarel.exportador.exception.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum ValidacaoEnum {
    ENTRADA_DE_DADOS_INVALIDA(-1, "Entrada de dados inválida."),
    RECURSO_NAO_ENCONTRADO(-2, "%s não encontrado(a)."),
    EMAIL_JA_CADASTRADO(-3, "Email já cadastrado."),
    METODO_HTTP_NAO_SUPORTADO(-4, "Requisição inválida."),
    CREDENCIAIS_INVALIDAS(-5, "Credenciais inválidas."),
    TOKEN_NAO_FORNECIDO(-6, "Token não fornecido."),
    TOKEN_INVALIDO(-7, "Token inválido."),
    ACESSO_NEGADO(-8, "Acesso negado."),
    NAO_AUTORIZADO(-9, "Não autorizado."),

    CNPJ_JA_CADASTRADO(-10, "CNPJ já cadastrado."),

    // SEFAZ
    CONSULTA_SEFAZ_LIMITE_TEMPO(-11, "A consulta manual à SEFAZ só é permitida a cada 5 minutos."),
    ERRO_INTEGRACAO_SEFAZ(-12, "Erro na integração com a Sefaz: %s"),
    INTEGRACAO_SEFAZ_INATIVA(-13, "A integração com a Sefaz está inativa para este CNPJ."),

    NAO_IDENTIFICADO(-999, "Ocorreu um erro inesperado.");

    private final Integer codigo;
    private final String descricao;

    /**
     * Formats the template with params, and extra params are ignored. ERRO_INTEGRACAO_SEFAZ with
     * "timeout" gives "Erro na integração com a Sefaz: timeout", but a %s template called with no
     * params throws MissingFormatArgumentException.
     */
    public final String getDescricao(String... params) {
        return String.format(descricao, params);
    }

    /**
     * Overloads the built-in valueOf(String) by parameter type and does a linear search on codigo.
     * valueOf(-7) returns TOKEN_INVALIDO, while unknown or null codes fall back to
     * NAO_IDENTIFICADO.
     */
    public static ValidacaoEnum valueOf(Integer codigo) {
        for (ValidacaoEnum val : values()) {
            if (val.codigo.equals(codigo)) {
                return val;
            }
        }
        return NAO_IDENTIFICADO;
    }
}
