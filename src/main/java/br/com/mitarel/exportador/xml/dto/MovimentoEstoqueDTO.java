/*
 * Holds one stock movement record: header fields, document identifiers, monetary amounts and its
 * item list. Lombok generates accessors, equality, constructors and a builder, and Jackson maps
 * the date field as text.
 */
package br.com.mitarel.exportador.xml.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * DTO de movimento de estoque.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MovimentoEstoqueDTO {

    private String origemCadastro;

    private String tipo;

    /**
     * Jackson reads and writes this date as a year-month-day string.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private LocalDate dataEmissao;

    private String numeroDocumento;

    private String nomeFornecedorCliente;

    private String observacoes;

    private String origem;

    private String chaveNfe;

    private String status;

    private String naturezaOperacao;

    private String serie;

    private String modelo;

    private String cpfCnpjEmitente;

    private String inscricaoEstadualEmitente;

    /**
     * No relation among these amounts, such as total versus discount, is checked here.
     */
    private BigDecimal valorFrete;
    private BigDecimal valorSeguro;
    private BigDecimal valorDesconto;
    private BigDecimal valorTotal;

    /**
     * The builder and the no-args constructor leave this null unless it is set.
     */
    private List<MovimentoItemDTO> itens;

}
