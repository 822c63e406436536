/*
 * Binds chunk size, retry limit, skip limit and retry backoff from the stocka.batch properties,
 * using each placeholder's default (50, 5, 10, 5000 ms) when a property is absent.
 */
package br.com.mitarel.exportador.config;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * Parâmetros de processamento em lote da exportação (tamanho do chunk, retry e skip).
 */
@Configuration
public class BatchConfig {

    @Getter
    @Value("${stocka.batch.chunk-size:50}")
    private int chunkSize;

    @Getter
    @Value("${stocka.batch.retry-limit:5}")
    private int retryLimit;

    @Getter
    @Value("${stocka.batch.skip-limit:10}")
    private int skipLimit;

    @Getter
    @Value("${stocka.batch.retry-backoff-ms:5000}")
    private long retryBackoffMs;

}
