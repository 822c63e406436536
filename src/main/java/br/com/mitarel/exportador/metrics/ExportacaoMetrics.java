/*
 * Exposes two gauges, pending and failed XML file counts, whose values are read from
 * ArquivoProcessamentoService each time the registry samples them rather than being stored here.
 */
package br.com.mitarel.exportador.metrics;

import br.com.mitarel.exportador.arquivo.service.ArquivoProcessamentoService;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ExportacaoMetrics {

    private final MeterRegistry meterRegistry;
    private final ArquivoProcessamentoService arquivoService;

    /**
     * Runs once after injection; the gauges keep a reference to arquivoService and call
     * contarPendentes or contarErros on every sample, so the reported counts follow the service.
     */
    @PostConstruct
    public void registrar() {
        Gauge.builder("stocka.exportador.pendentes", arquivoService, ArquivoProcessamentoService::contarPendentes)
                .description("Quantidade de arquivos XML aguardando processamento")
                .register(meterRegistry);

        Gauge.builder("stocka.exportador.erros", arquivoService, ArquivoProcessamentoService::contarErros)
                .description("Quantidade de arquivos XML com erro de processamento")
                .register(meterRegistry);
    }
}
