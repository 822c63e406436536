/*
 * Drives XML export on two independent timers: one launches the Spring Batch export job only when
 * pending files exist, the other rediscovers XML files on disk, registers them as pending and then
 * refreshes the FileWatcher. The two share state only through ArquivoProcessamentoService, where
 * the scan adds pending records that a later job run picks up. Directory roots come from the first
 * ConfiguracaoSefaz marked selecionado and cover today's sales folder, a local purchases folder
 * and, when enabled, the SEFAZ purchases folder.
 */
package br.com.mitarel.exportador.scheduler;

import br.com.mitarel.exportador.arquivo.service.ArquivoProcessamentoService;
import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;
import br.com.mitarel.exportador.watcher.FileWatcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.batch.core.Job;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.launch.JobLauncher;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class ExportacaoScheduler {

    private final JobLauncher jobLauncher;
    private final Job exportacaoJob;
    private final ArquivoProcessamentoService arquivoService;
    private final FileWatcher fileWatcher;
    private final ConfiguracaoSefazRepository configuracaoRepository;

    /**
     * With a fixed delay the next run waits for the previous one to finish, default 60000 ms; a
     * pending count of zero skips the launch entirely.
     */
    @Scheduled(fixedDelayString = "${stocka.scheduler.job-interval-ms:60000}")
    public void executarJob() {
        long pendentes = arquivoService.contarPendentes();

        if (pendentes == 0) {
            log.debug("Nenhum arquivo pendente. Scheduler aguardando.");
            return;
        }

        log.info("Scheduler disparando Job. Arquivos pendentes: {}", pendentes);

        try {
            // Adding the current time as a parameter makes every launch a distinct job instance,
            // so Spring Batch does not refuse it as an already completed run with identical
            // parameters.
            JobParameters params = new JobParametersBuilder()
                    .addLong("timestamp", System.currentTimeMillis())
                    .toJobParameters();
            jobLauncher.run(exportacaoJob, params);
        } catch (Exception e) {
            // Launch failures are only logged by message; the next scheduled run tries again.
            log.error("Erro ao executar Job de exportação: {}", e.getMessage());
        }
    }

    /**
     * Runs on its own delay, default 60000 ms, independent of executarJob; scanning happens before
     * the watcher is refreshed.
     */
    @Scheduled(fixedDelayString = "${stocka.scheduler.consistencia-interval-ms:60000}")
    public void verificarConsistencia() {
        log.info("Verificação de consistência iniciada para vendas e compras.");
        varrerDiretorios();
        atualizarMonitoramento();
    }

    private void varrerDiretorios() {
        // Only the first configuration with selecionado true is used; a null flag counts as not
        // selected, and with no selected configuration the scan does nothing and logs nothing.
        Optional<ConfiguracaoSefaz> configAtiva = configuracaoRepository.findAll().stream()
                .filter(c -> c.getSelecionado() != null && c.getSelecionado())
                .findFirst();

        if (configAtiva.isEmpty()) {
            return;
        }

        ConfiguracaoSefaz config = configAtiva.get();

        // 1. Varrer diretório base de vendas (subpastas mês/dia de hoje)
        String basePathVendas = config.getCaminhoArmazenamentoXmlVendas();
        if (basePathVendas != null && !basePathVendas.isBlank()) {
            LocalDate hoje = LocalDate.now();
            // Sales are scanned only under base/MM/dd for the current date, so month 3, day 5
            // gives base/03/05; folders of earlier days are not revisited.
            String mes = hoje.format(DateTimeFormatter.ofPattern("MM"));
            String dia = hoje.format(DateTimeFormatter.ofPattern("dd"));

            Path diretorioVendas = Paths.get(basePathVendas, mes, dia);
            if (Files.exists(diretorioVendas)) {
                // Files.walk descends into subfolders; the suffix check is case sensitive, so
                // names ending in .XML are skipped.
                try (Stream<Path> arquivos = Files.walk(diretorioVendas)) {
                    arquivos
                            .filter(Files::isRegularFile)
                            .filter(p -> p.toString().endsWith(".xml"))
                            .forEach(caminho -> {
                                // Each registration is guarded separately so one failing file does
                                // not stop the rest of the walk.
                                try {
                                    arquivoService.registrarPendente(caminho.toString(), caminho.getFileName().toString());
                                } catch (Exception ex) {
                                    log.warn("Erro ao registrar arquivo de vendas {}: {}", caminho, ex.getMessage());
                                }
                            });
                } catch (IOException e) {
                    log.error("Erro ao varrer diretório de vendas {}: {}", diretorioVendas, e.getMessage());
                }
            }
        } else {
            log.warn("Caminho base de armazenamento XML de vendas não configurado no banco de dados.");
        }

        // 2. Varrer diretório local de compras
        if (config.getCaminhoArmazenamentoXmlComprasLocal() != null && !config.getCaminhoArmazenamentoXmlComprasLocal().isBlank()) {
            Path diretorioComprasLocal = Paths.get(config.getCaminhoArmazenamentoXmlComprasLocal());
            if (Files.exists(diretorioComprasLocal)) {
                try (Stream<Path> arquivos = Files.walk(diretorioComprasLocal)) {
                    arquivos
                            .filter(Files::isRegularFile)
                            .filter(p -> p.toString().endsWith(".xml"))
                            .forEach(caminho -> {
                                try {
                                    arquivoService.registrarPendente(caminho.toString(), caminho.getFileName().toString());
                                } catch (Exception ex) {
                                    log.warn("Erro ao registrar arquivo de compras local {}: {}", caminho, ex.getMessage());
                                }
                            });
                } catch (IOException e) {
                    log.error("Erro ao varrer diretório de compras local {}: {}", diretorioComprasLocal, e.getMessage());
                }
            }
        }

        // 3. Varrer diretório de compras da SEFAZ se a integração estiver habilitada
        if (config.getSefazHabilitado() != null && config.getSefazHabilitado() && config.getCaminhoArmazenamentoXml() != null && !config.getCaminhoArmazenamentoXml().isBlank()) {
            // Keeps digits only, so 12.345.678/0001-90 becomes 12345678000190.
            String cnpjLimpo = config.getCnpj().replaceAll("\\D", "");
            // Characters not allowed in Windows file names are replaced by underscores, so A/B
            // Ltda becomes A_B Ltda; a null name falls back to Empresa.
            String razaoSocialSanitizada = config.getRazaoSocial() != null 
                ? config.getRazaoSocial().replaceAll("[\\\\/:*?\"<>|]", "_").trim() 
                : "Empresa";
            
            // The resulting path is base/<cnpj> - <name>/xmls, for example base/12345678000190 -
            // A_B Ltda/xmls.
            Path diretorioComprasSefaz = Paths.get(config.getCaminhoArmazenamentoXml(), cnpjLimpo + " - " + razaoSocialSanitizada, "xmls");
            if (Files.exists(diretorioComprasSefaz)) {
                try (Stream<Path> arquivos = Files.walk(diretorioComprasSefaz)) {
                    arquivos
                            .filter(Files::isRegularFile)
                            .filter(p -> p.toString().endsWith(".xml"))
                            .forEach(caminho -> {
                                try {
                                    arquivoService.registrarPendente(caminho.toString(), caminho.getFileName().toString());
                                } catch (Exception ex) {
                                    log.warn("Erro ao registrar arquivo de compras SEFAZ {}: {}", caminho, ex.getMessage());
                                }
                            });
                } catch (IOException e) {
                    log.error("Erro ao varrer diretório de compras SEFAZ {}: {}", diretorioComprasSefaz, e.getMessage());
                }
            }
        }
    }

    /**
     * An IOException from re-registering the watcher's current directory is logged as a warning
     * and not rethrown, so the registrations from the scan stand.
     */
    private void atualizarMonitoramento() {
        try {
            fileWatcher.registrarDiretorioAtual();
        } catch (IOException e) {
            log.warn("Falha ao atualizar monitoramento do FileWatcher: {}", e.getMessage());
        }
    }
}
