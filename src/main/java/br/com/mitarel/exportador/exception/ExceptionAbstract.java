/*
 * Base unchecked exception that carries an error in one of two forms: a ValidacaoEnum entry with
 * format parameters, or a raw code and message. The hand-written getters take code and text from
 * the enum when one is set, and from the raw fields otherwise. Lombok still generates getValidacao
 * and getParams, and metadata is created on first read.
 */
package br.com.mitarel.exportador.exception;

import br.com.mitarel.exportador.exception.enums.ValidacaoEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;

@Getter
public abstract class ExceptionAbstract extends RuntimeException {
    private ValidacaoEnum validacao;
    private String[] params;
    private Integer codigo;
    private String mensagem;
    private List<Object> metadata;

    /**
     * In the raw form validacao stays null, so getCodigo and getMensagem return exactly these two
     * values.
     */
    public ExceptionAbstract(Integer codigo, String mensagem) {
        super(mensagem);
        this.codigo = codigo;
        this.mensagem = mensagem;
    }

    public ExceptionAbstract(ValidacaoEnum validacao) {
        super(validacao.getDescricao());
        this.validacao = validacao;
    }

    /**
     * The params fill the enum's %s placeholders. For example, RECURSO_NAO_ENCONTRADO with
     * "Cliente" gives "Cliente não encontrado(a)." as both the Throwable message and getMensagem,
     * and getCodigo returns -2.
     */
    public ExceptionAbstract(ValidacaoEnum validacao, String... params) {
        super(validacao.getDescricao(params));
        this.validacao = validacao;
        this.params = params;
    }


    public ExceptionAbstract(ValidacaoEnum validacao, Throwable cause, String... params) {
        super(validacao.getDescricao(params), cause);
        this.validacao = validacao;
        this.params = params;
    }

    public ExceptionAbstract(ValidacaoEnum validacao, Throwable cause) {
        super(validacao.getDescricao(), cause);
        this.validacao = validacao;
    }

    /**
     * Only the Throwable message is set here, so the validacao, codigo and mensagem fields stay
     * null.
     */
    public ExceptionAbstract(String mensagem) {
        super(mensagem);
    }

    /**
     * No message is passed to super, so getMessage returns null; the list becomes metadata.
     */
    public ExceptionAbstract(ValidacaoEnum validacao, List<Object> mensagens) {
        this.validacao = validacao;
        this.metadata = mensagens;
    }

    public Integer getCodigo() {
        if (Objects.isNull(this.validacao)) {
            return this.codigo;
        }
        return this.validacao.getCodigo();
    }

    public String getMensagem() {
        if (Objects.isNull(this.validacao)) {
            return this.mensagem;
        }
        return this.validacao.getDescricao(this.params);
    }

    /**
     * Stores an empty list when none was given, so callers never get null and items they add stay
     * on this instance.
     */
    public List<Object> getMetadata() {
        if (Objects.isNull(this.metadata)) {
            this.metadata = new ArrayList<>();
        }
        return metadata;
    }
}
