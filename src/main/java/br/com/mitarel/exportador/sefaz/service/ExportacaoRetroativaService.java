/*
 * Runs a background export of stock XML documents for a date range, one day at a time.
 * iniciarExportacao resets the shared Progresso object and hands rodarExportacao to a
 * single-thread executor. For each day, the worker uses the first selected ConfiguracaoSefaz to
 * collect XML files from up to three configured folders. It sends cancellations one at a time and
 * other documents in batches of up to 50, recording each file's status through
 * ArquivoProcessamentoService. The processando flag rejects a second start until the worker clears
 * it, while callers read progress as the worker updates it.
 */
package br.com.mitarel.exportador.sefaz.service;

import br.com.mitarel.exportador.arquivo.entity.ArquivoProcessamento;
import br.com.mitarel.exportador.arquivo.service.ArquivoProcessamentoService;
import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;
import br.com.mitarel.exportador.util.DataUtils;
import br.com.mitarel.exportador.xml.dto.CancelamentoDTO;
import br.com.mitarel.exportador.xml.dto.LoteMovimentoDTO;
import br.com.mitarel.exportador.xml.dto.MovimentoEstoqueDTO;
import br.com.mitarel.exportador.xml.parser.XmlCancelamentoParser;
import br.com.mitarel.exportador.xml.parser.XmlNfeParser;
import br.com.mitarel.exportador.xml.service.StockaApiService;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class ExportacaoRetroativaService {

    private final ConfiguracaoSefazRepository configuracaoRepository;
    private final XmlNfeParser xmlParser;
    private final XmlCancelamentoParser cancelamentoParser;
    private final StockaApiService apiService;
    private final ArquivoProcessamentoService arquivoService;

    /**
     * With a single thread, submitted runs execute one after another; because iniciarExportacao
     * refuses to start while processando is set, no more than one run is queued or active at a
     * time.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Set to true by iniciarExportacao before submitting, and cleared only by the worker, either
     * in its finally block or on the early return when no configuration is selected.
     */
    private final AtomicBoolean processando = new AtomicBoolean(false);

    /**
     * Volatile so readers see the new object assigned in iniciarExportacao; after that, the worker
     * changes this same object's fields through plain setters.
     */
    @Getter
    private volatile Progresso progress = new Progresso();

    /**
     * Stops the worker thread when the application context closes, so the JVM is not kept alive.
     */
    @PreDestroy
    public void encerrar() {
        executorService.shutdownNow();
    }

    /**
     * Mutable status snapshot. Dates are dd/MM/yyyy strings, diaAtualIndex is 1-based, the per-day
     * counters are reset at the start of each day, and totalSucessos and totalFalhas accumulate
     * over the whole run.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class Progresso {
        private boolean ativo;
        private String dataInicio;
        private String dataFim;
        private int totalDias;
        private int diaAtualIndex;
        private String diaSendoProcessado;
        private int totalDocumentosDia;
        private int documentosProcessadosDia;
        private String documentoAtualNome;
        private int totalSucessos;
        private int totalFalhas;
        private String mensagemFim;
    }

    /**
     * The synchronized check-then-set makes starting atomic for concurrent callers. The method
     * returns as soon as the task is submitted and throws IllegalStateException while a run is in
     * progress.
     */
    public synchronized void iniciarExportacao(LocalDate inicio, LocalDate fim) {
        if (processando.get()) {
            throw new IllegalStateException("Já existe uma exportação retroativa em andamento.");
        }

        processando.set(true);
        // Replacing the whole object discards the previous run's counters and final message.
        progress = Progresso.builder()
                .ativo(true)
                .dataInicio(inicio.format(DateTimeFormatter.ofPattern(DataUtils.DATE_PT_BR_2)))
                .dataFim(fim.format(DateTimeFormatter.ofPattern(DataUtils.DATE_PT_BR_2)))
                .totalDias((int) (fim.toEpochDay() - inicio.toEpochDay() + 1))
                .diaAtualIndex(0)
                .diaSendoProcessado("")
                .totalDocumentosDia(0)
                .documentosProcessadosDia(0)
                .documentoAtualNome("")
                .totalSucessos(0)
                .totalFalhas(0)
                .mensagemFim("")
                .build();

        // The returned Future is ignored; rodarExportacao catches its own exceptions and reports
        // them through progress.
        executorService.submit(() -> rodarExportacao(inicio, fim));
    }

    private void rodarExportacao(LocalDate inicio, LocalDate fim) {
        log.info("Iniciando exportação retroativa de {} até {}", inicio, fim);
        
        try {
            // Buscar configuração da empresa (usa a primeira selecionada)
            Optional<ConfiguracaoSefaz> configAtivaOpt = configuracaoRepository.findAll()
                    .stream()
                    .filter(c -> c.getSelecionado() != null && c.getSelecionado())
                    .findFirst();

            if (configAtivaOpt.isEmpty()) {
                // The finally block still runs after this return, so it clears the flags again,
                // and this message is kept because the completion message is never reached.
                progress.setAtivo(false);
                progress.setMensagemFim("Nenhuma empresa configurada e selecionada no Exportador.");
                processando.set(false);
                return;
            }

            ConfiguracaoSefaz config = configAtivaOpt.get();
            // Null company id or CNPJ become empty strings in every batch header.
            String idEmpresa = config.getIdEmpresa() != null ? config.getIdEmpresa().toString() : "";
            String cnpj = config.getCnpj() != null ? config.getCnpj() : "";

            // Reads the day count from the progress object built in iniciarExportacao, which is
            // assigned before the task is submitted.
            int dias = progress.getTotalDias();
            
            for (int i = 0; i < dias; i++) {
                LocalDate dia = inicio.plusDays(i);
                progress.setDiaAtualIndex(i + 1);
                progress.setDiaSendoProcessado(dia.format(DateTimeFormatter.ofPattern(DataUtils.DATE_PT_BR_2)));
                progress.setDocumentosProcessadosDia(0);
                progress.setTotalDocumentosDia(0);
                progress.setDocumentoAtualNome("");

                log.info("Processando dia {}/{} - Data: {}", (i + 1), dias, progress.getDiaSendoProcessado());

                // Varredura do dia
                List<Path> arquivosDoDia = buscarArquivosDoDia(config, dia);
                // The day's total is known before any file is handled, so callers can show
                // processed out of total.
                progress.setTotalDocumentosDia(arquivosDoDia.size());

                if (arquivosDoDia.isEmpty()) {
                    continue;
                }

                // The two lists are kept parallel: position k of arquivosLoteIds is the record id
                // for the movement at position k, and both are created fresh for each day, so a
                // batch never spans days.
                List<MovimentoEstoqueDTO> movimentosLote = new ArrayList<>();
                List<String> arquivosLoteIds = new ArrayList<>();

                for (Path path : arquivosDoDia) {
                    File file = path.toFile();
                    String nome = file.getName();
                    progress.setDocumentoAtualNome(nome);

                    // Registrar ou obter o registro do arquivo
                    ArquivoProcessamento arquivoProcessado = arquivoService.registrarPendente(path.toString(), nome);
                    if (arquivoProcessado != null) {
                        arquivoService.marcarEmProcessamento(arquivoProcessado.getId());
                    }

                    try {
                        // Cancellations bypass batching, are sent immediately, and count as a
                        // success as soon as enviarCancelamento returns.
                        if (cancelamentoParser.isCancelamento(file)) {
                            CancelamentoDTO cancelamento = cancelamentoParser.parsear(file);
                            apiService.enviarCancelamento(cancelamento);
                            
                            if (arquivoProcessado != null) {
                                arquivoService.marcarProcessado(arquivoProcessado.getId(), "RETROATIVO-CANC");
                            }
                            progress.setTotalSucessos(progress.getTotalSucessos() + 1);
                        } else {
                            MovimentoEstoqueDTO movimento = xmlParser.parsear(file);
                            movimentosLote.add(movimento);
                            // A null is added when there is no record, so both lists stay the same
                            // length.
                            arquivosLoteIds.add(arquivoProcessado != null ? arquivoProcessado.getId() : null);

                            // Dispara em lotes de 50
                            if (movimentosLote.size() >= 50) {
                                // If this send throws, every file of the batch is marked as failed
                                // and counted once, as for the day's last batch; the lists are
                                // cleared either way, so no movement is sent twice.
                                try {
                                    String loteId = enviarLoteAcumulado(movimentosLote, idEmpresa, cnpj);
                                    // Marcar todos os do lote
                                    for (String idArq : arquivosLoteIds) {
                                        if (idArq != null) {
                                            arquivoService.marcarProcessado(idArq, loteId);
                                        }
                                    }
                                    // Successes for batched documents are counted per movement when
                                    // the batch is sent, not when each file is parsed.
                                    progress.setTotalSucessos(progress.getTotalSucessos() + movimentosLote.size());
                                } catch (Exception e) {
                                    log.error("Erro ao enviar lote retroativo: {}", e.getMessage());
                                    for (String idArq : arquivosLoteIds) {
                                        if (idArq != null) {
                                            arquivoService.marcarErro(idArq, e.getMessage());
                                        }
                                    }
                                    progress.setTotalFalhas(progress.getTotalFalhas() + movimentosLote.size());
                                }
                                movimentosLote.clear();
                                arquivosLoteIds.clear();
                            }
                        }
                    } catch (Exception e) {
                        log.error("Erro ao exportar retroativo o arquivo {}: {}", nome, e.getMessage());
                        if (arquivoProcessado != null) {
                            arquivoService.marcarErro(arquivoProcessado.getId(), e.getMessage());
                        }
                        progress.setTotalFalhas(progress.getTotalFalhas() + 1);
                    }

                    // Counts every file handled, whether it succeeded or failed.
                    progress.setDocumentosProcessadosDia(progress.getDocumentosProcessadosDia() + 1);
                }

                // Se sobrou movimentos no lote ao final do dia, envia
                if (!movimentosLote.isEmpty()) {
                    try {
                        String loteId = enviarLoteAcumulado(movimentosLote, idEmpresa, cnpj);
                        for (String idArq : arquivosLoteIds) {
                            if (idArq != null) {
                                arquivoService.marcarProcessado(idArq, loteId);
                            }
                        }
                        progress.setTotalSucessos(progress.getTotalSucessos() + movimentosLote.size());
                    } catch (Exception e) {
                        log.error("Erro ao enviar lote final do dia: {}", e.getMessage());
                        for (String idArq : arquivosLoteIds) {
                            if (idArq != null) {
                                arquivoService.marcarErro(idArq, e.getMessage());
                            }
                        }
                        progress.setTotalFalhas(progress.getTotalFalhas() + movimentosLote.size());
                    }
                    movimentosLote.clear();
                    arquivosLoteIds.clear();
                }
            }

            // Reached only when all days finish; the wording is the same regardless of how many
            // failures were counted.
            progress.setMensagemFim("Exportação retroativa concluída com sucesso! Processados: " + progress.getTotalSucessos() + " sucessos, " + progress.getTotalFalhas() + " falhas.");
        } catch (Exception e) {
            // Catches anything thrown outside the per-file and final-batch handlers, such as an
            // error during the repository lookup or the folder scan, and stops the whole run.
            log.error("Erro geral na exportação retroativa: {}", e.getMessage());
            progress.setMensagemFim("Exportação retroativa interrompida devido a erro: " + e.getMessage());
        } finally {
            // Always runs, so a new export can be started even after an unexpected error.
            progress.setAtivo(false);
            processando.set(false);
            log.info("Fim da exportação retroativa.");
        }
    }

    /**
     * Uses a fresh random UUID as the batch id, sends the batch, and returns that id so the caller
     * can store it on each file's record; exceptions from enviarLote propagate to the caller.
     */
    private String enviarLoteAcumulado(List<MovimentoEstoqueDTO> movimentos, String idEmpresa, String cnpj) {
        String loteId = UUID.randomUUID().toString();
        LoteMovimentoDTO lote = LoteMovimentoDTO.builder()
                .empresaId(idEmpresa)
                .cnpj(cnpj)
                .loteId(loteId)
                .movimentos(movimentos)
                .build();
        apiService.enviarLote(lote);
        return loteId;
    }

    /**
     * Varre vários caminhos da configuração: diretório de vendas com estrutura MM/DD,
     * diretório de compras local e o diretório de XMLs da SEFAZ.
     */
    private List<Path> buscarArquivosDoDia(ConfiguracaoSefaz config, LocalDate dia) {
        // Results are appended in the order sales, purchases, SEFAZ, and paths are not
        // deduplicated.
        List<Path> arquivos = new ArrayList<>();
        LocalDateTime inicioDia = dia.atStartOfDay();
        // LocalTime.MAX is the last nanosecond of the day, so the window covers the whole day and
        // is inclusive at both ends.
        LocalDateTime fimDia = dia.atTime(LocalTime.MAX);

        // 1. Diretório de Vendas MM/DD
        if (config.getCaminhoArmazenamentoXmlVendas() != null && !config.getCaminhoArmazenamentoXmlVendas().isBlank()) {
            // The sales folder is chosen by path alone, for example base/03/05 for the fifth of
            // March. The year is not part of the path, and files are not filtered by timestamp.
            String mesStr = dia.format(DateTimeFormatter.ofPattern("MM"));
            String diaStr = dia.format(DateTimeFormatter.ofPattern("dd"));
            Path dirVendas = Paths.get(config.getCaminhoArmazenamentoXmlVendas(), mesStr, diaStr);
            coletarArquivosDiretorio(dirVendas, arquivos);
        }

        // 2. Diretório de Compras local
        if (config.getCaminhoArmazenamentoXmlComprasLocal() != null && !config.getCaminhoArmazenamentoXmlComprasLocal().isBlank()) {
            Path dirCompras = Paths.get(config.getCaminhoArmazenamentoXmlComprasLocal());
            // The purchases and SEFAZ folders are filtered by each file's last-modified time in
            // the system default time zone.
            coletarArquivosFiltrandoData(dirCompras, inicioDia, fimDia, arquivos);
        }

        // 3. Diretório de SEFAZ (CNPJ - Razão Social/xmls)
        if (config.getSefazHabilitado() != null && config.getSefazHabilitado() && 
            config.getCaminhoArmazenamentoXml() != null && !config.getCaminhoArmazenamentoXml().isBlank()) {
            
            // Keeps only digits for the folder name; unlike the header value, this assumes a
            // non-null CNPJ.
            String cnpjLimpo = config.getCnpj().replaceAll("\\D", "");
            // Replaces characters that are not allowed in Windows file names with underscores, and
            // uses "Empresa" when the company name is null.
            String razaoSocialSanitizada = config.getRazaoSocial() != null 
                    ? config.getRazaoSocial().replaceAll("[\\\\/:*?\"<>|]", "_").trim() 
                    : "Empresa";
            
            // The resulting path is base/<digits> - <name>/xmls.
            Path dirSefaz = Paths.get(config.getCaminhoArmazenamentoXml(), cnpjLimpo + " - " + razaoSocialSanitizada, "xmls");
            coletarArquivosFiltrandoData(dirSefaz, inicioDia, fimDia, arquivos);
        }

        return arquivos;
    }

    /**
     * Walks recursively, including subfolders, and keeps regular files whose names end with ".xml"
     * in lowercase; a missing folder, or a path that is not a directory, adds nothing.
     */
    private void coletarArquivosDiretorio(Path diretorio, List<Path> resultados) {
        if (!Files.exists(diretorio) || !Files.isDirectory(diretorio)) {
            return;
        }
        try {
            Files.walk(diretorio)
                    .filter(Files::isRegularFile)
                    .filter(arquivo -> arquivo.toString().endsWith(".xml"))
                    .forEach(resultados::add);
        } catch (IOException e) {
            // The IOException is only logged, and any paths already added remain in the list.
            log.error("Erro ao varrer diretório de vendas {}: {}", diretorio, e.getMessage());
        }
    }

    /**
     * Same recursive walk, additionally keeping only files whose last-modified time falls within
     * the window.
     */
    private void coletarArquivosFiltrandoData(Path diretorio, LocalDateTime inicio, LocalDateTime fim, List<Path> resultados) {
        if (!Files.exists(diretorio) || !Files.isDirectory(diretorio)) {
            return;
        }
        try {
            Files.walk(diretorio)
                    .filter(Files::isRegularFile)
                    .filter(arquivo -> arquivo.toString().endsWith(".xml"))
                    .filter(arquivo -> {
                        try {
                            FileTime fileTime = Files.getLastModifiedTime(arquivo);
                            LocalDateTime fileDateTime = LocalDateTime.ofInstant(fileTime.toInstant(), ZoneId.systemDefault());
                            return !fileDateTime.isBefore(inicio) && !fileDateTime.isAfter(fim);
                        } catch (IOException e) {
                            // A file whose timestamp cannot be read is skipped instead of stopping
                            // the scan.
                            return false;
                        }
                    })
                    .forEach(resultados::add);
        } catch (IOException e) {
            log.error("Erro ao varrer diretório {}: {}", diretorio, e.getMessage());
        }
    }
}
