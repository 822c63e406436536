/*
 * Maps NaoEncontradoExceptionAbstract thrown from controllers to an HTTP 404 response, carrying
 * the same ErroDTO shape as the 400 handler so clients can parse both alike.
 */
package br.com.mitarel.exportador.exception.handlers;

import br.com.mitarel.exportador.exception.NaoEncontradoExceptionAbstract;
import br.com.mitarel.exportador.exception.dto.ErroDTO;
import br.com.mitarel.exportador.exception.dto.ErroRespostaDTO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Slf4j
@ControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ValidacaoNaoEncontradoExceptionHandler {

    /**
     * Copies codigo, mensagem and metadata straight from the exception into the body; the status
     * is always 404 for every subclass of NaoEncontradoExceptionAbstract.
     */
    @ResponseBody
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ExceptionHandler(NaoEncontradoExceptionAbstract.class)
    protected ErroRespostaDTO validacaoHandle(final NaoEncontradoExceptionAbstract ex) {
        return new ErroRespostaDTO(ErroDTO.builder()
                .codigo(ex.getCodigo())
                .mensagem(ex.getMessage())
                .metadata(ex.getMetadata())
                .build());
    }

}
