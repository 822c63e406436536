/*
 * Concrete validation exception built on ExceptionAbstract. Each constructor forwards to the
 * matching base form, and the list-taking ones also keep message strings in msgs, which the base
 * getters never read.
 */
package br.com.mitarel.exportador.exception;

import br.com.mitarel.exportador.exception.enums.ValidacaoEnum;

import java.util.List;

import lombok.Getter;

@Getter
public class ValidacaoException extends ExceptionAbstract {
    /**
     * Null unless a list-taking constructor is used; kept separate from the base class metadata.
     */
    private List<String> msgs;

    public ValidacaoException(String msg) {
        super(msg);
    }

    public ValidacaoException(ValidacaoEnum validacao, Throwable causa) {
        super(validacao, causa);
    }

    public ValidacaoException(List<String> msgs, ValidacaoEnum validacao, Throwable causa) {
        super(validacao, causa);
        this.msgs = msgs;
    }

    public ValidacaoException(ValidacaoEnum validacao, String... params) {
        super(validacao, params);
    }

    /**
     * getMensagem returns null here, because the base string constructor leaves mensagem unset.
     */
    public ValidacaoException(List<String> msgs, String msg) {
        super(msg);
        this.msgs = msgs;
    }

    public ValidacaoException(Integer codigo, String mensagem) {
        super(codigo, mensagem);
    }

    public ValidacaoException(List<String> msgs, ValidacaoEnum validacao) {
        super(validacao);
        this.msgs = msgs;
    }
}
