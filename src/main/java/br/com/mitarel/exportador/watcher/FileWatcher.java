/*
 * Watches folders for .xml files being created or modified and passes each one to
 * ArquivoProcessamentoService.registrarPendente. On startup it opens a WatchService and registers
 * today's sales folder, plus the purchase folders of the first selected ConfiguracaoSefaz. It then
 * runs a loop on one daemon thread that blocks on the service and maps each signalled key back to
 * its folder through keyMap. registrarDiretorioAtual is public and skips folders already in
 * keyMap, so calling it again only adds new folders; parar closes the service and stops the
 * thread.
 */
package br.com.mitarel.exportador.watcher;

import br.com.mitarel.exportador.arquivo.service.ArquivoProcessamentoService;
import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Monitora o diretório de arquivos XML de saída do Stockinha.
 *
 * O diretório é construído dinamicamente a partir de caminho-armazenamento-xml-vendas
 * da ConfiguracaoSefaz do banco de dados, conforme a fórmula:
 *   [caminho_armazenamento_xml_vendas]\[MÊS]\[DIA]
 *
 * Ao iniciar, vai até ConfiguracaoSefazRepository para ler o caminho base
 * e monta o caminho completo com a data do dia. Se a pasta do dia não existir,
 * é criada automaticamente. Todo arquivo .xml criado ou modificado nessa pasta
 * é capturado automaticamente.
 */
@Slf4j
@Component("stockaFileWatcher")
@RequiredArgsConstructor
public class FileWatcher {

    private final ArquivoProcessamentoService arquivoService;
    private final ConfiguracaoSefazRepository configuracaoRepository;

    private WatchService watchService;
    private ExecutorService executor;
    /**
     * Maps each registered WatchKey to its folder so the loop can turn an event's relative file
     * name into a full path; it is filled by registrarDiretorioAtual and shrunk by the loop when a
     * key becomes invalid.
     */
    private final HashMap<WatchKey, Path> keyMap = new HashMap<>();

    @PostConstruct
    public void iniciar() {
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // A daemon thread does not keep the JVM alive at shutdown.
            executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "file-watcher");
                t.setDaemon(true);
                return t;
            });
            // Registering before the loop is submitted puts the first keys in keyMap before any
            // event is read.
            registrarDiretorioAtual();
            executor.submit(this::monitorar);
            // The folder is resolved a second time, with a second repository query, only to choose
            // the log message.
            Path diretorioHoje = resolverDiretorioHoje();
            if (diretorioHoje != null) {
                log.info("FileWatcher iniciado em: {}", diretorioHoje);
            } else {
                log.info("FileWatcher iniciado. Aguardando configuração do caminho base de vendas no banco de dados.");
            }
        } catch (IOException e) {
            log.error("Falha ao iniciar FileWatcher: {}", e.getMessage());
        }
    }

    @PreDestroy
    public void parar() {
        try {
            if (watchService != null) watchService.close();
            if (executor != null) executor.shutdownNow();
        } catch (IOException e) {
            log.warn("Erro ao encerrar FileWatcher: {}", e.getMessage());
        }
    }

    private void monitorar() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Blocks until some registered folder has pending events.
                WatchKey key = watchService.take();
                Path diretorio = keyMap.get(key);

                for (WatchEvent<?> evento : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = evento.kind();
                    // OVERFLOW events carry no file name and mean events were lost; they are
                    // skipped rather than recovered here.
                    if (kind == StandardWatchEventKinds.OVERFLOW) continue;

                    @SuppressWarnings("unchecked")
                    Path nomeArquivo = ((WatchEvent<Path>) evento).context();
                    // The event context is relative to the registered folder, so it is resolved
                    // against the folder taken from keyMap.
                    Path caminhoCompleto = diretorio.resolve(nomeArquivo);

                    // The suffix check is case-sensitive, so ".XML" files are ignored; a single
                    // file write may raise both create and modify events, so registrarPendente can
                    // receive the same path more than once.
                    if (caminhoCompleto.toString().endsWith(".xml")) {
                        log.info("Evento {} detectado: {}", kind.name(), caminhoCompleto);
                        try {
                            arquivoService.registrarPendente(
                                    caminhoCompleto.toString(), nomeArquivo.toString());
                        } catch (RuntimeException e) {
                            // Banco fora do ar, por exemplo: o monitoramento continua e a varredura
                            // de consistência registra o arquivo depois.
                            log.error("Erro ao registrar arquivo {}: {}", caminhoCompleto, e.getMessage());
                        }
                    }
                }

                // Without reset the key gets no further events; reset returns false once the
                // folder is gone or the service is closed, and the key is then dropped.
                if (!key.reset()) keyMap.remove(key);

            } catch (InterruptedException e) {
                // Restores the interrupt flag so the while condition and the executor see it.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Folders are created when missing and watched without recursion, so files in their subfolders
     * raise no events here.
     */
    public void registrarDiretorioAtual() throws IOException {
        Path diretorioHoje = resolverDiretorioHoje();
        if (diretorioHoje != null) {
            if (!Files.exists(diretorioHoje)) {
                Files.createDirectories(diretorioHoje);
                log.info("Diretório de vendas para a data de hoje criado automaticamente: {}", diretorioHoje);
            }

            if (Files.exists(diretorioHoje) && Files.isDirectory(diretorioHoje)) {
                // Duplicates are detected by Path equality, which keeps repeated calls from
                // registering the same folder twice.
                boolean jaMonitorado = keyMap.values().stream().anyMatch(p -> p.equals(diretorioHoje));
                if (!jaMonitorado) {
                    // Only create and modify are watched; deletions raise no events.
                    WatchKey key = diretorioHoje.register(
                            watchService,
                            StandardWatchEventKinds.ENTRY_CREATE,
                            StandardWatchEventKinds.ENTRY_MODIFY);
                    keyMap.put(key, diretorioHoje);
                    log.info("Monitorando diretório de vendas: {}", diretorioHoje);
                }
            } else {
                log.warn("Diretório de hoje não existe e não pôde ser criado: {}", diretorioHoje);
            }
        } else {
            log.warn("Diretório de vendas não pôde ser monitorado pois o caminho base não está configurado.");
        }

        // --- Configuração para monitorar os diretórios de compras ---
        Optional<ConfiguracaoSefaz> configAtiva =
                configuracaoRepository.findAll().stream()
                        .filter(c -> c.getSelecionado() != null && c.getSelecionado())
                        .findFirst();

        if (configAtiva.isPresent()) {
            ConfiguracaoSefaz config = configAtiva.get();

            // 1. Monitorar a pasta local de compras
            if (config.getCaminhoArmazenamentoXmlComprasLocal() != null && !config.getCaminhoArmazenamentoXmlComprasLocal().isBlank()) {
                Path pastaComprasLocal = Paths.get(config.getCaminhoArmazenamentoXmlComprasLocal());
                if (!Files.exists(pastaComprasLocal)) {
                    Files.createDirectories(pastaComprasLocal);
                }
                if (Files.exists(pastaComprasLocal) && Files.isDirectory(pastaComprasLocal)) {
                    boolean jaMonitorado = keyMap.values().stream().anyMatch(p -> p.equals(pastaComprasLocal));
                    if (!jaMonitorado) {
                        WatchKey key = pastaComprasLocal.register(
                                watchService,
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_MODIFY);
                        keyMap.put(key, pastaComprasLocal);
                        log.info("Monitorando diretório de compras local: {}", pastaComprasLocal);
                    }
                }
            }

            // 2. Monitorar a pasta do SEFAZ de compras (CNPJ - Razão Social\xmls)
            if (config.getSefazHabilitado() != null && config.getSefazHabilitado()
                    && config.getCaminhoArmazenamentoXml() != null && !config.getCaminhoArmazenamentoXml().isBlank()) {
                // getCnpj must not be null here; every non-digit is stripped, so "1.2-3" becomes
                // "123".
                String cnpjLimpo = config.getCnpj().replaceAll("\\D", "");
                // Characters not allowed in Windows file names become underscores and the result
                // is trimmed, so "A/B " becomes "A_B"; a null name gives "Empresa".
                String razaoSocialSanitizada = config.getRazaoSocial() != null ? 
                        config.getRazaoSocial().replaceAll("[\\\\/:*?\"<>|]", "_").trim() : "Empresa";
                // With those examples the folder is base/"123 - A_B"/xmls.
                Path pastaEmpresa = Paths.get(config.getCaminhoArmazenamentoXml(), 
                        cnpjLimpo + " - " + razaoSocialSanitizada, "xmls");
                if (!Files.exists(pastaEmpresa)) {
                    Files.createDirectories(pastaEmpresa);
                }
                if (Files.exists(pastaEmpresa) && Files.isDirectory(pastaEmpresa)) {
                    boolean jaMonitorado = keyMap.values().stream().anyMatch(p -> p.equals(pastaEmpresa));
                    if (!jaMonitorado) {
                        WatchKey key = pastaEmpresa.register(
                                watchService,
                                StandardWatchEventKinds.ENTRY_CREATE,
                                StandardWatchEventKinds.ENTRY_MODIFY);
                        keyMap.put(key, pastaEmpresa);
                        log.info("Monitorando diretório de compras SEFAZ: {}", pastaEmpresa);
                    }
                }
            }
        }
    }

    /**
     * Returns null when no selected configuration has a non-blank sales path; callers treat null
     * as not configured.
     */
    private Path resolverDiretorioHoje() {
        Optional<ConfiguracaoSefaz> configAtiva =
                configuracaoRepository.findAll().stream()
                        .filter(c -> c.getSelecionado() != null && c.getSelecionado())
                        .findFirst();

        String basePath = configAtiva.map(c -> c.getCaminhoArmazenamentoXmlVendas())
                .filter(path -> path != null && !path.isBlank())
                .orElse(null);

        if (basePath == null) {
            return null;
        }

        // The date comes from the system clock and default time zone, and the year is not part of
        // the path; the 7th day of month 3 gives base/03/07. The next day's folder is only watched
        // once registrarDiretorioAtual runs again.
        LocalDate hoje = LocalDate.now();
        String mes = hoje.format(DateTimeFormatter.ofPattern("MM"));
        String dia = hoje.format(DateTimeFormatter.ofPattern("dd"));
        return Paths.get(basePath, mes, dia);
    }
}
