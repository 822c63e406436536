/*
 * Turns one pending record into an exportable item. It first checks that the file exists on disk.
 * It then rejects duplicates, first by a hash of the file bytes and then, for movements, by a hash
 * of parsed document fields. Finally it parses the XML either as a cancellation or as a stock
 * movement. Every outcome other than a parsed item is recorded through ArquivoProcessamentoService
 * and answered with null, which Spring Batch treats as filtered. The status calls follow a fixed
 * order: file hash stored, then marked in processing, then content hash stored for movements.
 */
package br.com.mitarel.exportador.batch.processor;

import br.com.mitarel.exportador.arquivo.entity.ArquivoProcessamento;
import br.com.mitarel.exportador.arquivo.service.ArquivoProcessamentoService;
import br.com.mitarel.exportador.xml.dto.CancelamentoComArquivoDTO;
import br.com.mitarel.exportador.xml.dto.CancelamentoDTO;
import br.com.mitarel.exportador.xml.dto.MovimentoComArquivoDTO;
import br.com.mitarel.exportador.xml.dto.MovimentoEstoqueDTO;
import br.com.mitarel.exportador.xml.dto.XmlProcessadoDTO;
import br.com.mitarel.exportador.xml.parser.XmlCancelamentoParser;
import br.com.mitarel.exportador.xml.parser.XmlNfeParser;
import br.com.mitarel.exportador.xml.service.HashService;

import java.io.File;
import java.nio.file.Path;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemProcessor;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
public class MovimentoXmlProcessor implements ItemProcessor<ArquivoProcessamento, XmlProcessadoDTO> {

    private static final Logger log = LoggerFactory.getLogger(MovimentoXmlProcessor.class);

    private final XmlNfeParser xmlParser;
    private final XmlCancelamentoParser cancelamentoParser;
    private final HashService hashService;
    private final ArquivoProcessamentoService arquivoService;

    /**
     * Runs in a new transaction, so the status updates made here commit on their own and are not
     * undone if the surrounding chunk transaction rolls back.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public XmlProcessadoDTO process(ArquivoProcessamento arquivo) {

        // The record id doubles as the correlation id that prefixes every log line for this file.
        String correlationId = arquivo.getId();
        log.info("[{}] Processando: {}", correlationId, arquivo.getNomeArquivo());

        Path caminho = Path.of(arquivo.getCaminho());
        File xmlFile  = caminho.toFile();

        // A missing file is marked as error before any hashing, so no file hash is stored for it.
        if (!xmlFile.exists()) {
            log.warn("[{}] Arquivo não encontrado: {}", correlationId, arquivo.getCaminho());
            arquivoService.marcarErro(arquivo.getId(), "Arquivo não encontrado: " + arquivo.getCaminho());
            return null;
        }

        try {
            String hashArquivo = hashService.calcularHashArquivo(caminho);

            if (arquivoService.hashArquivoJaProcessado(hashArquivo, correlationId)) {
                log.info("[{}] Duplicado (hash de arquivo), ignorando: {}", correlationId, arquivo.getNomeArquivo());
                arquivoService.marcarProcessado(arquivo.getId(), "DUPLICADO");
                return null;
            }

            // A DataIntegrityViolationException while storing the hash is handled exactly like a
            // hit in the check above. The record is marked processed with DUPLICADO, covering a
            // match the check did not report.
            try {
                arquivoService.atualizarHashArquivo(arquivo.getId(), hashArquivo);
            } catch (DataIntegrityViolationException e) {
                log.info("[{}] Conflito de hash, arquivo já processado: {}", correlationId, arquivo.getNomeArquivo());
                arquivoService.marcarProcessado(arquivo.getId(), "DUPLICADO");
                return null;
            }

            // Reached only after the file hash was stored without conflict.
            arquivoService.marcarEmProcessamento(arquivo.getId());

            // Cancellation detection runs first, and any XML it does not recognise is parsed as an
            // NF-e movement.
            if (cancelamentoParser.isCancelamento(xmlFile)) {
                return processarCancelamento(arquivo, xmlFile, correlationId);
            }

            return processarMovimento(arquivo, xmlFile, correlationId);

        } catch (Exception e) {
            // Catches failures from hashing, status updates, detection and movement parsing. The
            // raw exception message becomes the error text, with no prefix.
            log.error("[{}] Erro ao processar XML {}: {}", correlationId, arquivo.getNomeArquivo(), e.getMessage());
            arquivoService.marcarErro(arquivo.getId(), e.getMessage());
            return null;
        }
    }

    /**
     * Parse failures are handled here instead of reaching the outer catch in process, with the
     * message prefixed by "Cancelamento inválido: ". Returning null filters the item like the
     * other error paths.
     */
    private XmlProcessadoDTO processarCancelamento(ArquivoProcessamento arquivo, File xmlFile, String correlationId) {
        try {
            CancelamentoDTO cancelamento = cancelamentoParser.parsear(xmlFile);
            log.info("[{}] Cancelamento detectado tipo={}, NF={}",
                    correlationId,
                    cancelamento.getTipoCancelamento(),
                    cancelamento.getNumeroNfInicio());

            return XmlProcessadoDTO.deCancelamento(
                    CancelamentoComArquivoDTO.builder()
                            .arquivoId(arquivo.getId())
                            .cancelamento(cancelamento)
                            .build());

        } catch (Exception e) {
            log.error("[{}] Erro ao parsear cancelamento {}: {}", correlationId, arquivo.getNomeArquivo(), e.getMessage());
            arquivoService.marcarErro(arquivo.getId(), "Cancelamento inválido: " + e.getMessage());
            return null;
        }
    }

    /**
     * Parse exceptions propagate to process, which marks the record as error. Two files with
     * different bytes but the same number, say 123, the same date and the same total, say 150.00,
     * yield one content hash. The second of them is marked DUPLICADO_CONTEUDO.
     */
    private XmlProcessadoDTO processarMovimento(ArquivoProcessamento arquivo, File xmlFile, String correlationId) throws Exception {
        MovimentoEstoqueDTO movimento = xmlParser.parsear(xmlFile);

        // String.valueOf turns a null date or total into the text "null", so a missing field is
        // hashed as that text.
        String hashDocumento = hashService.calcularHashDocumento(
                movimento.getNumeroDocumento(),
                String.valueOf(movimento.getDataEmissao()),
                String.valueOf(movimento.getValorTotal()));

        if (arquivoService.hashConteudoJaProcessado(hashDocumento, correlationId)) {
            log.info("[{}] Duplicado (hash de conteúdo), ignorando: {}", correlationId, movimento.getChaveNfe());
            arquivoService.marcarProcessado(arquivo.getId(), "DUPLICADO_CONTEUDO");
            return null;
        }

        // Same conflict handling as for the file hash, with DUPLICADO_CONTEUDO as the marker.
        try {
            arquivoService.atualizarHashConteudo(arquivo.getId(), hashDocumento);
        } catch (DataIntegrityViolationException e) {
            log.info("[{}] Conflito de hash de conteúdo, documento já processado: {}", correlationId, movimento.getNumeroDocumento());
            arquivoService.marcarProcessado(arquivo.getId(), "DUPLICADO_CONTEUDO");
            return null;
        }

        log.info("[{}] XML NFe parseado. NF: {}, Valor: {}",
                correlationId,
                movimento.getNumeroDocumento(),
                movimento.getValorTotal());

        // The record id travels with the parsed movement so the writer can update this record
        // after the batch is sent.
        return XmlProcessadoDTO.deMovimento(
                MovimentoComArquivoDTO.builder()
                        .arquivoId(arquivo.getId())
                        .movimento(movimento)
                        .build());
    }
}
