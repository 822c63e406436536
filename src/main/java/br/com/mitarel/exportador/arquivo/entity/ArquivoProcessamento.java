/*
 * One XML file found on disk and its export state. The id is a UUID string set by
 * ArquivoProcessamentoService, caminho is the key of the native ON CONFLICT insert, and the two
 * hashes are unique so that a file or a document is sent only once. ocultado defaults to false in
 * the table, because the native insert leaves it out. Updates write only the changed columns: the
 * export job's writer saves rows that its reader loaded before MovimentoXmlProcessor stored their
 * hashes in its own transaction, and a full update would put those hashes back to null.
 */
package br.com.mitarel.exportador.arquivo.entity;

import br.com.mitarel.exportador.arquivo.enums.StatusArquivo;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.DynamicUpdate;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@DynamicUpdate
@Table(name = "arquivo_processamento")
public class ArquivoProcessamento {

    @Id
    private String id;

    private String nomeArquivo;

    @Column(nullable = false, unique = true, length = 1000)
    private String caminho;

    @Enumerated(EnumType.STRING)
    private StatusArquivo status;

    private int tentativas;

    private LocalDateTime encontradoEm;

    private LocalDateTime processadoEm;

    private String loteId;

    @Column(columnDefinition = "TEXT")
    private String erro;

    @Column(unique = true)
    private String hashArquivo;

    @Column(unique = true)
    private String hashConteudo;

    @Column(nullable = false, columnDefinition = "boolean default false")
    private boolean ocultado;
}
