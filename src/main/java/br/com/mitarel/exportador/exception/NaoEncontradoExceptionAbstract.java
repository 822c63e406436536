/*
 * Holds the same dual-form error data as ExceptionAbstract but extends RuntimeException directly,
 * so a handler catching ExceptionAbstract does not catch these exceptions. Each instance has
 * either a ValidacaoEnum with format parameters or a raw code and message, and the getters choose
 * whichever is present.
 */
package br.com.mitarel.exportador.exception;

import br.com.mitarel.exportador.exception.enums.ValidacaoEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

@Getter
public abstract class NaoEncontradoExceptionAbstract extends RuntimeException {
    private ValidacaoEnum validacao;
    private String[] params;
    private Integer codigo;
    private String mensagem;
    private List<Object> metadata;

    /**
     * In the raw form validacao stays null, so both getters return these exact values.
     */
    public NaoEncontradoExceptionAbstract(Integer codigo, String mensagem) {
        super(mensagem);
        this.codigo = codigo;
        this.mensagem = mensagem;
    }

    public NaoEncontradoExceptionAbstract(ValidacaoEnum validacao) {
        super(validacao.getDescricao());
        this.validacao = validacao;
    }

    /**
     * The params are formatted into the enum template. For example, RECURSO_NAO_ENCONTRADO with
     * "Pedido" yields "Pedido não encontrado(a)." and code -2.
     */
    public NaoEncontradoExceptionAbstract(ValidacaoEnum validacao, String... params) {
        super(validacao.getDescricao(params));
        this.validacao = validacao;
        this.params = params;
    }


    public NaoEncontradoExceptionAbstract(ValidacaoEnum validacao, Throwable cause, String... params) {
        super(validacao.getDescricao(params), cause);
        this.validacao = validacao;
        this.params = params;
    }

    public NaoEncontradoExceptionAbstract(ValidacaoEnum validacao, Throwable cause) {
        super(validacao.getDescricao(), cause);
        this.validacao = validacao;
    }

    /**
     * Sets only the Throwable message; the validacao, codigo and mensagem fields remain null.
     */
    public NaoEncontradoExceptionAbstract(String mensagem) {
        super(mensagem);
    }

    /**
     * getMessage stays null because no message reaches super, while getMensagem still formats the
     * enum template.
     */
    public NaoEncontradoExceptionAbstract(ValidacaoEnum validacao, List<Object> mensagens) {
        this.validacao = validacao;
        this.metadata = mensagens;
    }

    public Integer getCodigo() {
        if (Objects.isNull(this.validacao)) {
            return this.codigo;
        }
        return this.validacao.getCodigo();
    }

    /**
     * The template is formatted again from the stored params on every call instead of reusing the
     * Throwable message.
     */
    public String getMensagem() {
        if (Objects.isNull(this.validacao)) {
            return this.mensagem;
        }
        return this.validacao.getDescricao(this.params);
    }

    /**
     * Replaces a null list with an empty one once, so later calls return the same list.
     */
    public List<Object> getMetadata() {
        if (Objects.isNull(this.metadata)) {
            this.metadata = new ArrayList<>();
        }
        return metadata;
    }
}
