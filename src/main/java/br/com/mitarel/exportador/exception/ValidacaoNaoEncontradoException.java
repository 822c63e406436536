/*
 * Concrete not-found exception built on NaoEncontradoExceptionAbstract, with constructors
 * mirroring ValidacaoException. Each forwards to the matching base form, and the list-taking ones
 * also store strings in msgs, which the base code and message getters ignore.
 */
package br.com.mitarel.exportador.exception;

import br.com.mitarel.exportador.exception.enums.ValidacaoEnum;

import java.util.List;

import lombok.Getter;

@Getter
public class ValidacaoNaoEncontradoException extends NaoEncontradoExceptionAbstract {
    /**
     * Stays null unless a constructor that receives a list is used.
     */
    private List<String> msgs;

    public ValidacaoNaoEncontradoException(String msg) {
        super(msg);
    }

    public ValidacaoNaoEncontradoException(ValidacaoEnum validacao, Throwable causa) {
        super(validacao, causa);
    }

    public ValidacaoNaoEncontradoException(List<String> msgs, ValidacaoEnum validacao, Throwable causa) {
        super(validacao, causa);
        this.msgs = msgs;
    }

    /**
     * For example, RECURSO_NAO_ENCONTRADO with "Usuário" yields "Usuário não encontrado(a)." and
     * code -2.
     */
    public ValidacaoNaoEncontradoException(ValidacaoEnum validacao, String... params) {
        super(validacao, params);
    }

    public ValidacaoNaoEncontradoException(List<String> msgs, String msg) {
        super(msg);
        this.msgs = msgs;
    }

    public ValidacaoNaoEncontradoException(Integer codigo, String mensagem) {
        super(codigo, mensagem);
    }

    public ValidacaoNaoEncontradoException(List<String> msgs, ValidacaoEnum validacao) {
        super(validacao);
        this.msgs = msgs;
    }
}
