/*
 * Turns any ExceptionAbstract thrown from a controller into an HTTP 400 response whose body wraps
 * an ErroDTO built from the exception's code, message and metadata.
 */
package br.com.mitarel.exportador.exception.handlers;

import br.com.mitarel.exportador.exception.ExceptionAbstract;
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
public class ValidacaoExceptionHandler {

    /**
     * ResponseBody makes the returned ErroRespostaDTO the serialized body, and ResponseStatus
     * fixes the status at 400 whichever subclass was thrown.
     */
    @ResponseBody
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(ExceptionAbstract.class)
    protected ErroRespostaDTO validacaoHandle(final ExceptionAbstract ex) {
        return new ErroRespostaDTO(ErroDTO.builder()
                .codigo(ex.getCodigo())
                .mensagem(ex.getMessage())
                .metadata(ex.getMetadata())
                .build());
    }

}
