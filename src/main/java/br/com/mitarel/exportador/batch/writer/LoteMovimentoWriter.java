/*
 * Sends each chunk of processed items through StockaApiService and records the outcome per file.
 * Nulls and items without a payload are dropped. Movements then go out together as one batch, and
 * cancellations go out as one request each. A movement failure marks every file in the batch as
 * error and is rethrown so the step's retry and skip rules apply. Cancellation failures are marked
 * per file and swallowed.
 */
package br.com.mitarel.exportador.batch.writer;

import br.com.mitarel.exportador.arquivo.service.ArquivoProcessamentoService;
import br.com.mitarel.exportador.config.StockaApiConfig;
import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;
import br.com.mitarel.exportador.xml.dto.CancelamentoComArquivoDTO;
import br.com.mitarel.exportador.xml.dto.LoteMovimentoDTO;
import br.com.mitarel.exportador.xml.dto.MovimentoComArquivoDTO;
import br.com.mitarel.exportador.xml.dto.MovimentoEstoqueDTO;
import br.com.mitarel.exportador.xml.dto.XmlProcessadoDTO;
import br.com.mitarel.exportador.xml.service.StockaApiService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.Chunk;
import org.springframework.batch.item.ItemWriter;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class LoteMovimentoWriter implements ItemWriter<XmlProcessadoDTO> {

    private static final Logger log = LoggerFactory.getLogger(LoteMovimentoWriter.class);

    private final StockaApiService apiService;
    private final ArquivoProcessamentoService arquivoService;
    private final StockaApiConfig apiConfig;
    private final ConfiguracaoSefazRepository configuracaoRepository;

    @Override
    public void write(Chunk<? extends XmlProcessadoDTO> chunk) throws Exception {
        List<? extends XmlProcessadoDTO> itens = chunk.getItems().stream()
                .filter(item -> item != null)
                .toList();

        // A chunk holding only null items returns without any API call or status update.
        if (itens.isEmpty()) {
            return;
        }

        // An item flagged as a movement but lacking its wrapper or inner movement is left out
        // here, so its record keeps the status the processor gave it.
        List<MovimentoComArquivoDTO>    movimentos    = itens.stream()
                .filter(XmlProcessadoDTO::isMovimento)
                .map(XmlProcessadoDTO::getMovimento)
                .filter(m -> m != null && m.getMovimento() != null)
                .toList();

        List<CancelamentoComArquivoDTO> cancelamentos = itens.stream()
                .filter(XmlProcessadoDTO::isCancelamento)
                .map(XmlProcessadoDTO::getCancelamento)
                .filter(c -> c != null && c.getCancelamento() != null)
                .toList();

        // Movements are sent first. If their batch throws, the cancellations in this chunk are not
        // sent in this call.
        processarMovimentos(movimentos);
        processarCancelamentos(cancelamentos);
    }

    private void processarMovimentos(List<MovimentoComArquivoDTO> movimentos) {
        if (movimentos.isEmpty()) return;

        // A fresh UUID is generated on every call, so a retried chunk is sent under a new batch
        // id.
        String loteId = UUID.randomUUID().toString();

        List<MovimentoEstoqueDTO> dtos = movimentos.stream()
                .map(MovimentoComArquivoDTO::getMovimento)
                .toList();

        // Reads every ConfiguracaoSefaz and uses the first one whose selecionado is true.
        Optional<ConfiguracaoSefaz> configAtiva = configuracaoRepository.findAll().stream()
                .filter(c -> c.getSelecionado() != null && c.getSelecionado())
                .findFirst();

        // With no selected config, or one whose idEmpresa is null, the map yields empty and
        // empresaId becomes an empty string. The cnpj falls back to empty the same way.
        String empresaId = configAtiva.map(c -> c.getIdEmpresa() != null ? c.getIdEmpresa().toString() : null).orElse("");
        String cnpj      = configAtiva.map(ConfiguracaoSefaz::getCnpj).orElse("");

        LoteMovimentoDTO lote = LoteMovimentoDTO.builder()
                .empresaId(empresaId)
                .cnpj(cnpj)
                .loteId(loteId)
                .movimentos(dtos)
                .build();

        log.info("Enviando lote {} com {} movimentos", loteId, dtos.size());

        try {
            apiService.enviarLote(lote);

            // Files are marked processed, with the batch id as their marker, only after enviarLote
            // returns without throwing.
            movimentos.forEach(item ->
                    arquivoService.marcarProcessado(item.getArquivoId(), loteId));

            log.info("Lote {} confirmado com sucesso", loteId);

        } catch (Exception e) {
            log.error("Falha no lote {}: {}", loteId, e.getMessage());

            // Every file in the batch gets the same error, since one API call covers the whole
            // batch. The rethrow passes the failure to the step's retry and skip handling.
            movimentos.forEach(item ->
                    arquivoService.marcarErro(item.getArquivoId(), e.getMessage()));

            throw e;
        }
    }

    private void processarCancelamentos(List<CancelamentoComArquivoDTO> cancelamentos) {
        // Each cancellation is sent and marked on its own, so one failure neither stops the others
        // nor fails the chunk.
        for (CancelamentoComArquivoDTO item : cancelamentos) {
            try {
                log.info("Enviando cancelamento tipo={} NF={}",
                        item.getCancelamento().getTipoCancelamento(),
                        item.getCancelamento().getNumeroNfInicio());

                apiService.enviarCancelamento(item.getCancelamento());
                arquivoService.marcarProcessado(item.getArquivoId(), "CANCELAMENTO_PROCESSADO");

                log.info("Cancelamento processado: arquivoId={}", item.getArquivoId());

            } catch (Exception e) {
                log.error("Falha ao enviar cancelamento arquivoId={}: {}", item.getArquivoId(), e.getMessage());
                arquivoService.marcarErro(item.getArquivoId(), "Cancelamento: " + e.getMessage());
            }
        }
    }
}
