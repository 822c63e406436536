/*
 * Checks a remote release service for a newer build of this exporter and, when one exists,
 * downloads the installer, verifies its SHA-256 and runs it. A check stores the offer in
 * atualizacaoPendente, and a caller later starts the manual flow from that offer. The silent flow
 * instead starts straight from the check when the server asks for it. Both flows run on a
 * background thread, guarded by the shared processandoUpdate flag, and report outcomes back to the
 * server. Only the manual flow publishes step-by-step state in progressoAtual for callers to poll.
 */
package br.com.mitarel.exportador.atualizacao.service;

import br.com.mitarel.exportador.atualizacao.dto.AtualizacaoSaidaDTO;
import br.com.mitarel.exportador.atualizacao.dto.CheckUpdateEntradaDTO;
import br.com.mitarel.exportador.atualizacao.dto.CheckUpdateSaidaDTO;
import br.com.mitarel.exportador.atualizacao.dto.FeedbackUpdateEntradaDTO;
import br.com.mitarel.exportador.atualizacao.dto.ProgressoAtualizacaoSaidaDTO;
import br.com.mitarel.exportador.config.StockaApiConfig;
import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
@RequiredArgsConstructor
public class AtualizacaoExportadorService {

    /**
     * Product key inserted into both the check-update and feedback-update URLs, so both endpoints
     * address the same release channel.
     */
    private static final String TAG_PRODUTO      = "STOCKA_EXPORTADOR";
    /**
     * Both download methods write to the same folder and file name, so each new download
     * overwrites the previous installer.
     */
    private static final String PASTA_TEMP_UPDATE = "C:\\Stocka\\temp_update";
    private static final String NOME_INSTALADOR   = "setup-stocka-exportador.exe";

    private final StockaApiConfig apiConfig;
    private final RestTemplate restTemplate;
    private final ConfiguracaoSefazRepository configuracaoRepository;

    /**
     * Latest offer from the last successful check, or null when the server reported nothing new;
     * read by the manual start and by obterAtualizacaoDisponivel.
     */
    private final AtomicReference<AtualizacaoSaidaDTO> atualizacaoPendente = new AtomicReference<>();
    /**
     * Single guard shared by the manual and silent flows: set by compareAndSet before a flow is
     * scheduled and cleared in that flow's finally block, so at most one install runs at a time.
     */
    private final AtomicBoolean processandoUpdate = new AtomicBoolean(false);
    /**
     * Snapshot replaced whole at each step rather than mutated, so a poller never sees a
     * half-updated object; it starts as IDLE at 0%.
     */
    private final AtomicReference<ProgressoAtualizacaoSaidaDTO> progressoAtual = new AtomicReference<>(
            ProgressoAtualizacaoSaidaDTO.builder()
                    .status("IDLE")
                    .percentual(0)
                    .mensagem("Nenhuma atualização em andamento.")
                    .build()
    );

    public AtualizacaoSaidaDTO obterAtualizacaoDisponivel() {
        return atualizacaoPendente.get();
    }

    /**
     * Returns the current snapshot as is; during a manual download it changes about every 150 ms.
     */
    public ProgressoAtualizacaoSaidaDTO obterProgressoAtual() {
        return progressoAtual.get();
    }

    /**
     * Overwrites the snapshot whatever its state; a manual flow still running replaces it again at
     * its next step.
     */
    public void resetarProgresso() {
        progressoAtual.set(ProgressoAtualizacaoSaidaDTO.builder()
                .status("IDLE")
                .percentual(0)
                .mensagem("Pronto.")
                .build());
    }

    /**
     * Verifica no Núcleo Admin se existe uma nova versão do Stocka Exportador para download.
     */
    public AtualizacaoSaidaDTO verificarAtualizacaoDisponivel() {
        // Falls back to a fixed version string when the configuration has none, so the request
        // always carries a version.
        String versaoAtual = (apiConfig.getVersaoApp() != null) ? apiConfig.getVersaoApp() : "1.0.4";
        // May be null when no selected configuration has a company id; the request is still sent
        // with a null id.
        UUID idEmpresa = resolverEmpresaId();

        try {
            String url = apiConfig.getNucleoAdminUrl() + "/releases/" + TAG_PRODUTO + "/check-update";
            log.debug("[UPDATE-EXPORTADOR] Verificando releases em: {} (Versão atual: {})", url, versaoAtual);

            CheckUpdateEntradaDTO req = CheckUpdateEntradaDTO.builder()
                    .idEmpresa(idEmpresa)
                    .versaoAtual(versaoAtual)
                    .sistemaOperacional(System.getProperty("os.name") + " " + System.getProperty("os.version"))
                    .dadosMaquina(obterNomeMaquina())
                    .build();

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<CheckUpdateEntradaDTO> entity = new HttpEntity<>(req, headers);

            ResponseEntity<CheckUpdateSaidaDTO> response = restTemplate.postForEntity(
                    url, entity, CheckUpdateSaidaDTO.class);

            CheckUpdateSaidaDTO check = response.getBody();
            // A null body or a negative answer falls to the else branch, which clears any earlier
            // offer.
            if (check != null && check.isPossuiAtualizacao()) {
                String tamanhoFormatado = null;
                // Size text is only built for a positive size; for example 52428800 bytes becomes
                // 52428800 / 1048576 = 50.0, formatted as "50.0 MB".
                if (check.getTamanhoBytes() != null && check.getTamanhoBytes() > 0) {
                    tamanhoFormatado = String.format("%.1f MB", check.getTamanhoBytes() / (1024.0 * 1024.0));
                }
                // The title is built from the server version, and a missing execution mode
                // defaults to MANUAL.
                AtualizacaoSaidaDTO dto = AtualizacaoSaidaDTO.builder()
                        .possuiAtualizacao(true)
                        .versao(check.getVersao())
                        .versaoAtual(versaoAtual)
                        .obrigatoria(check.isObrigatoria())
                        .modoExecucao(check.getModoExecucao() != null ? check.getModoExecucao() : "MANUAL")
                        .urlDownload(check.getUrlDownload())
                        .sha256(check.getSha256())
                        .tamanhoBytes(check.getTamanhoBytes())
                        .tamanhoFormatado(tamanhoFormatado)
                        .notasVersao(check.getNotasVersao())
                        .titulo("Atualização disponível: v" + check.getVersao())
                        .mensagem(check.getMensagem())
                        .build();

                // Stored before any silent run is scheduled, so obterAtualizacaoDisponivel already
                // reports the offer while that run is in progress.
                atualizacaoPendente.set(dto);

                log.info("[UPDATE-EXPORTADOR] Nova versão detectada: v{} (Modo: {})", dto.getVersao(), dto.getModoExecucao());

                // Mode is compared ignoring case; any value other than SILENCIOSO leaves the
                // install to be started through iniciarAtualizacaoManual.
                if ("SILENCIOSO".equalsIgnoreCase(dto.getModoExecucao())) {
                    // If another flow already holds the flag, this check schedules nothing, so
                    // repeated checks during an install never start a second one.
                    if (processandoUpdate.compareAndSet(false, true)) {
                        // Runs on the common fork-join pool, so this method returns the offer
                        // without waiting for the download.
                        CompletableFuture.runAsync(() -> executarAtualizacaoSilenciosa(idEmpresa, dto));
                    }
                }

                return dto;
            } else {
                log.debug("[UPDATE-EXPORTADOR] Nenhuma nova versão disponível para o Stocka Exportador.");
                atualizacaoPendente.set(null);
                return null;
            }
        } catch (Exception e) {
            log.warn("[UPDATE-EXPORTADOR] Não foi possível verificar atualizações no Núcleo Admin: {}", e.getMessage());
            // On any network or parsing error the previous offer is returned unchanged, which may
            // be null if no check has ever succeeded.
            return atualizacaoPendente.get();
        }
    }

    /**
     * Dispara o download do instalador em background e abre o instalador assistido passo a passo.
     */
    public boolean iniciarAtualizacaoManual(UUID clienteId) {
        // Takes one snapshot of the offer so a later check that replaces or clears it does not
        // change what this run installs.
        AtualizacaoSaidaDTO atualizacao = atualizacaoPendente.get();
        if (atualizacao == null) {
            log.warn("[UPDATE-EXPORTADOR] Tentativa de iniciar atualização manual sem nenhuma release pendente.");
            return false;
        }

        if (processandoUpdate.compareAndSet(false, true)) {
            // A null caller id falls back to the selected company id, which itself may be null.
            UUID idParaFeedback = (clienteId != null) ? clienteId : resolverEmpresaId();
            // Returns true once the run is scheduled; the result of the install is only visible
            // later through progressoAtual and the feedback calls.
            CompletableFuture.runAsync(() -> executarAtualizacaoManual(idParaFeedback, atualizacao));
            return true;
        }
        log.warn("[UPDATE-EXPORTADOR] Processo de atualização já está em andamento.");
        return false;
    }

    private void executarAtualizacaoManual(UUID clienteId, AtualizacaoSaidaDTO atualizacao) {
        try {
            log.info("[UPDATE-EXPORTADOR] Iniciando atualização manual assistida para a versão v{}...", atualizacao.getVersao());
            
            // 1. Download do instalador em background com progresso streaming
            progressoAtual.set(ProgressoAtualizacaoSaidaDTO.builder()
                    .status("BAIXANDO")
                    .percentual(0)
                    .bytesBaixados(0L)
                    .totalBytes(atualizacao.getTamanhoBytes() != null ? atualizacao.getTamanhoBytes() : 0L)
                    .versao(atualizacao.getVersao())
                    .mensagem("Iniciando download do pacote do exportador...")
                    .build());

            // Blocks this worker thread until the whole body is on disk.
            File instalador = baixarInstaladorComProgresso(atualizacao.getUrlDownload(), atualizacao.getVersao());

            // 2. Validar integridade do instalador via SHA-256
            if (atualizacao.getSha256() != null && !atualizacao.getSha256().isBlank()) {
                progressoAtual.set(ProgressoAtualizacaoSaidaDTO.builder()
                        .status("VALIDANDO")
                        .percentual(100)
                        .versao(atualizacao.getVersao())
                        .mensagem("Validando integridade do instalador...")
                        .build());
                boolean hashValido = validarHashSha256(instalador, atualizacao.getSha256());
                if (!hashValido) {
                    // A mismatch or a hashing error both land here and go to the catch, which
                    // reports FALHA.
                    throw new IllegalStateException("Integridade do arquivo violada: SHA-256 não confere.");
                }
            }

            // 3. Executar instalador normal visível
            progressoAtual.set(ProgressoAtualizacaoSaidaDTO.builder()
                    .status("EXECUTANDO")
                    .percentual(100)
                    .versao(atualizacao.getVersao())
                    .mensagem("Assistente de instalação aberto. Siga as instruções na tela do instalador.")
                    .build());

            log.info("[UPDATE-EXPORTADOR] Disparando execução do instalador assistido: {}", instalador.getAbsolutePath());
            ProcessBuilder pb = new ProcessBuilder(instalador.getAbsolutePath());
            // Starts the installer with no extra arguments, so its normal interactive wizard is
            // shown.
            Process process = pb.start();

            // Waits for the user to finish or close the wizard; the flag stays set for that whole
            // time.
            int exitCode = process.waitFor();
            log.info("[UPDATE-EXPORTADOR] Processo do instalador finalizado com código de saída: {}", exitCode);

            // Any non-zero exit is treated as a user cancel rather than an error, sending
            // CANCELADO with the code instead of FALHA.
            if (exitCode == 0) {
                progressoAtual.set(ProgressoAtualizacaoSaidaDTO.builder()
                        .status("CONCLUIDO")
                        .percentual(100)
                        .codigoSaida(0)
                        .versao(atualizacao.getVersao())
                        .mensagem("Instalação do Stocka Exportador finalizada com sucesso!")
                        .build());
                enviarFeedback(clienteId, atualizacao.getVersao(), "INSTALADO_SUCESSO", null);
            } else {
                progressoAtual.set(ProgressoAtualizacaoSaidaDTO.builder()
                        .status("CANCELADO")
                        .percentual(0)
                        .codigoSaida(exitCode)
                        .versao(atualizacao.getVersao())
                        .mensagem("Assistente de instalação foi cancelado ou fechado pelo usuário.")
                        .build());
                enviarFeedback(clienteId, atualizacao.getVersao(), "CANCELADO", "Código de saída: " + exitCode);
            }

        } catch (Exception e) {
            log.error("[UPDATE-EXPORTADOR] Erro durante a atualização manual: {}", e.getMessage(), e);
            progressoAtual.set(ProgressoAtualizacaoSaidaDTO.builder()
                    .status("ERRO")
                    .percentual(0)
                    .versao(atualizacao != null ? atualizacao.getVersao() : null)
                    .mensagem("Falha na atualização: " + e.getMessage())
                    .build());
            if (atualizacao != null) {
                enviarFeedback(clienteId, atualizacao.getVersao(), "FALHA", e.getMessage());
            }
        } finally {
            // Cleared on every path, including exceptions, so a failed run does not block the next
            // attempt.
            processandoUpdate.set(false);
        }
    }

    /**
     * Fluxo automatizado silencioso de download, validação e instalação em background.
     */
    public void executarAtualizacaoSilenciosa(UUID clienteId, AtualizacaoSaidaDTO atualizacao) {
        try {
            log.info("[UPDATE-EXPORTADOR] Iniciando atualização silenciosa para a versão v{}...", atualizacao.getVersao());

            // Reportar início do download ao Núcleo Admin
            enviarFeedback(clienteId, atualizacao.getVersao(), "BAIXANDO", null);

            // 1. Download do instalador
            File instalador = baixarInstalador(atualizacao.getUrlDownload());

            // 2. Validar integridade do instalador via SHA-256
            if (atualizacao.getSha256() != null && !atualizacao.getSha256().isBlank()) {
                boolean hashValido = validarHashSha256(instalador, atualizacao.getSha256());
                if (!hashValido) {
                    throw new IllegalStateException("Integridade do arquivo violada: SHA-256 não confere.");
                }
            }

            // 3. Executar instalador na máquina com execução silenciosa
            log.info("[UPDATE-EXPORTADOR] Disparando execução do instalador silencioso: {}", instalador.getAbsolutePath());
            // Adds command-line switches after the installer path for an unattended run with no
            // message boxes and no restart.
            ProcessBuilder pb = new ProcessBuilder(
                    instalador.getAbsolutePath(),
                    "/VERYSILENT",
                    "/SUPPRESSMSGBOXES",
                    "/NORESTART"
            );
            // Installer output goes to this process's own console streams instead of an unread
            // pipe.
            pb.inheritIO();
            int exitCode = pb.start().waitFor();
            log.info("[UPDATE-EXPORTADOR] Instalador silencioso finalizado com código de saída: {}", exitCode);
            // Unlike the manual flow, a non-zero exit here is a failure and is reported as FALHA
            // through the catch.
            if (exitCode != 0) {
                throw new IllegalStateException("Instalador silencioso finalizado com código de saída: " + exitCode);
            }

            // 4. Reportar sucesso ao Núcleo Admin após o instalador terminar sem erro
            enviarFeedback(clienteId, atualizacao.getVersao(), "INSTALADO_SUCESSO", null);
            log.info("[UPDATE-EXPORTADOR] Instalador silencioso concluído com sucesso!");

        } catch (Exception e) {
            log.error("[UPDATE-EXPORTADOR] Falha ao executar atualização silenciosa: {}", e.getMessage(), e);
            enviarFeedback(clienteId, atualizacao.getVersao(), "FALHA", e.getMessage());
        } finally {
            // Cleared in finally for the same reason as in the manual flow.
            processandoUpdate.set(false);
        }
    }

    /**
     * Plain streaming download with no progress updates; used only by the silent flow.
     */
    private File baixarInstalador(String urlString) throws Exception {
        Files.createDirectories(Paths.get(PASTA_TEMP_UPDATE));
        File arquivoDestino = new File(PASTA_TEMP_UPDATE, NOME_INSTALADOR);

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(15000);
        // The read timeout applies to each blocking read, not to the whole download, so a slow but
        // steady transfer can take longer than two minutes.
        connection.setReadTimeout(120000); // 2 minutos

        // An HTTP error status makes getInputStream throw, so the caller sees an exception rather
        // than a saved error page.
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(arquivoDestino)) {
            byte[] buffer = new byte[16384];
            int bytesRead;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
            }
        }
        return arquivoDestino;
    }

    /**
     * Baixa o instalador via streaming emitindo progresso periódico (máximo a cada 150ms).
     */
    private File baixarInstaladorComProgresso(String urlString, String versao) throws Exception {
        Files.createDirectories(Paths.get(PASTA_TEMP_UPDATE));
        File arquivoDestino = new File(PASTA_TEMP_UPDATE, NOME_INSTALADOR);

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(120000);

        // Content-Length from the response, or -1 when the server does not send it; that case
        // yields 0% and the "MB baixados" text.
        long totalBytes = connection.getContentLengthLong();
        long bytesBaixados = 0;

        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(arquivoDestino)) {
            byte[] buffer = new byte[16384];
            int bytesRead;
            // Starting at 0 makes the first chunk always publish a snapshot, since the current
            // time is far more than 150 ms past zero.
            long ultimoUpdateProgresso = 0;
            
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                bytesBaixados += bytesRead;
                
                // Emitir update no máximo a cada 150ms
                long agora = System.currentTimeMillis();
                // The equality test forces one last snapshot at 100% when the final chunk arrives
                // within 150 ms of the previous one.
                if (agora - ultimoUpdateProgresso > 150 || bytesBaixados == totalBytes) {
                    ultimoUpdateProgresso = agora;
                    // Example: 5242880 of 10485760 bytes gives 5242880 * 100 / 10485760 = 50; the
                    // multiplication is done in long, so large files do not overflow.
                    int percentual = totalBytes > 0 ? (int) ((bytesBaixados * 100) / totalBytes) : 0;
                    String formatado = totalBytes > 0 
                            ? String.format("%.1f MB de %.1f MB", bytesBaixados / (1024.0 * 1024.0), totalBytes / (1024.0 * 1024.0))
                            : String.format("%.1f MB baixados", bytesBaixados / (1024.0 * 1024.0));
                            
                    progressoAtual.set(ProgressoAtualizacaoSaidaDTO.builder()
                            .status("BAIXANDO")
                            .percentual(percentual)
                            .bytesBaixados(bytesBaixados)
                            .totalBytes(totalBytes)
                            .tamanhoFormatado(formatado)
                            .versao(versao)
                            .mensagem(String.format("Baixando atualização: %s (%d%%)...", formatado, percentual))
                            .build());
                }
            }
        }
        return arquivoDestino;
    }

    /**
     * Streams the file through the digest in 16 KB chunks, so the whole installer is never held in
     * memory.
     */
    private boolean validarHashSha256(File arquivo, String hashEsperado) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream is = Files.newInputStream(arquivo.toPath())) {
                byte[] buffer = new byte[16384];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            byte[] hashBytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256;
                // the comparison then ignores case so an uppercase expected hash also matches.
                sb.append(String.format("%02x", b));
            }
            String hashCalculado = sb.toString();
            boolean match = hashCalculado.equalsIgnoreCase(hashEsperado);
            if (!match) {
                log.warn("[UPDATE-EXPORTADOR] SHA-256 divergente: esperado={}, calculado={}", hashEsperado, hashCalculado);
            }
            return match;
        } catch (Exception e) {
            log.error("[UPDATE-EXPORTADOR] Falha ao calcular SHA-256 do instalador: {}", e.getMessage());
            // Any read or digest error is reported as a mismatch, which makes both callers abort
            // with the integrity exception.
            return false;
        }
    }

    /**
     * Posts a status for a version to the server's feedback endpoint; the response body is
     * ignored.
     */
    public void enviarFeedback(UUID clienteId, String versao, String status, String mensagemErro) {
        try {
            String url = apiConfig.getNucleoAdminUrl() + "/releases/" + TAG_PRODUTO + "/feedback-update";
            FeedbackUpdateEntradaDTO dto = FeedbackUpdateEntradaDTO.builder()
                    .clienteId(clienteId)
                    .versao(versao)
                    .status(status)
                    .mensagemErro(mensagemErro)
                    .build();

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<FeedbackUpdateEntradaDTO> entity = new HttpEntity<>(dto, headers);
            
            restTemplate.postForEntity(url, entity, Void.class);
            log.info("[UPDATE-EXPORTADOR] Feedback de release enviado com sucesso: versao={}, status={}", versao, status);
        } catch (Exception e) {
            log.warn("[UPDATE-EXPORTADOR] Não foi possível enviar feedback de atualização para o Núcleo Admin: {}", e.getMessage());
        }
    }

    /**
     * Picks the company id of the first configuration marked as selected that has a non-null id; a
     * repository error or no match gives null.
     */
    private UUID resolverEmpresaId() {
        try {
            List<ConfiguracaoSefaz> lista = configuracaoRepository.findAll();
            return lista.stream()
                    .filter(c -> c.getSelecionado() != null && c.getSelecionado())
                    .map(ConfiguracaoSefaz::getIdEmpresa)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    private String obterNomeMaquina() {
        try {
            // Upper-cased host name sent as machine data with each update check.
            return InetAddress.getLocalHost().getHostName().toUpperCase();
        } catch (Exception e) {
            // Fixed fallback name when the local host name cannot be resolved, so the request
            // never carries a null machine name.
            return "EXPORTADOR-HOST";
        }
    }
}
