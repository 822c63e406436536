/*
 * Reports the result of an update to the server: client id, the version, a status string and an
 * error message, with Lombok accessors and builder.
 */
package br.com.mitarel.exportador.atualizacao.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Feedback pos-update.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FeedbackUpdateEntradaDTO {

    private UUID    clienteId;
    private String  versao;
    private String  status;
    private String  mensagemErro;

}
