/*
 * Error body holding a code, a message and a metadata list. Because of the Jackson NON_NULL rule,
 * any field left null is left out of the serialized JSON.
 */
package br.com.mitarel.exportador.exception.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ErroDTO {
    private Integer codigo;
    private String mensagem;
    private List<Object> metadata;
}
