/*
 * Runs two independent background chores: a periodic heartbeat to the admin API through
 * StockaApiService and a periodic update check through AtualizacaoExportadorService.
 */
package br.com.mitarel.exportador.scheduler;

import br.com.mitarel.exportador.atualizacao.service.AtualizacaoExportadorService;
import br.com.mitarel.exportador.xml.service.StockaApiService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class ExportadorHealthScheduler {

    private final StockaApiService apiService;
    private final AtualizacaoExportadorService atualizacaoService;

    /**
     * Sends by default every 30000 ms after the previous send ends; any failure is reduced to a
     * warning with the message only, and the next tick simply retries.
     */
    @Scheduled(fixedDelayString = "${stocka.scheduler.heartbeat-interval-ms:30000}")
    public void enviarHeartbeatPeriodico() {
        log.debug("Executando envio periódico de heartbeat do exportador...");
        try {
            apiService.enviarHeartbeat();
            log.debug("Heartbeat do exportador enviado com sucesso.");
        } catch (Exception e) {
            log.warn("Falha ao enviar heartbeat do exportador para a API do Admin: {}", e.getMessage());
        }
    }

    /**
     * The first check waits 10000 ms after startup, then repeats 600000 ms after each finished
     * check by default; failures are logged and never propagate.
     */
    @Scheduled(fixedDelayString = "${stocka.scheduler.update-check-interval-ms:600000}", initialDelay = 10000)
    public void checarAtualizacoesPeriodico() {
        log.debug("Executando checagem periódica de atualizações para o Stocka Exportador...");
        try {
            atualizacaoService.verificarAtualizacaoDisponivel();
        } catch (Exception e) {
            log.warn("Falha na checagem periódica de atualização do exportador: {}", e.getMessage());
        }
    }
}
