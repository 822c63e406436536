/*
 * Defines the Spring Batch job that exports pending movement files. A single chunk step reads
 * ArquivoProcessamento records and turns each one into an XmlProcessadoDTO through
 * MovimentoXmlProcessor. It then hands each chunk to LoteMovimentoWriter. Chunk size, retry limit
 * and skip limit all come from BatchConfig. The reader is built once per job execution from a
 * fixed snapshot of pending records.
 */
package br.com.mitarel.exportador.batch;

import br.com.mitarel.exportador.arquivo.entity.ArquivoProcessamento;
import br.com.mitarel.exportador.arquivo.enums.StatusArquivo;
import br.com.mitarel.exportador.arquivo.repository.ArquivoProcessamentoRepository;
import br.com.mitarel.exportador.batch.processor.MovimentoXmlProcessor;
import br.com.mitarel.exportador.batch.writer.LoteMovimentoWriter;
import br.com.mitarel.exportador.config.BatchConfig;
import br.com.mitarel.exportador.xml.dto.XmlProcessadoDTO;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.Job;
import org.springframework.batch.core.Step;
import org.springframework.batch.core.configuration.annotation.JobScope;
import org.springframework.batch.core.job.builder.JobBuilder;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.builder.StepBuilder;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.support.IteratorItemReader;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.PageRequest;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

@Configuration
@RequiredArgsConstructor
public class ExportacaoMovimentosJob {

    private static final Logger log = LoggerFactory.getLogger(ExportacaoMovimentosJob.class);

    private final JobRepository jobRepository;
    private final PlatformTransactionManager transactionManager;
    private final MovimentoXmlProcessor processor;
    private final LoteMovimentoWriter writer;
    private final BatchConfig batchConfig;
    private final ArquivoProcessamentoRepository repository;

    @Bean
    public Job exportacaoJob() {
        return new JobBuilder("exportacaoMovimentosJob", jobRepository)
                .start(exportacaoStep())
                .build();
    }

    @Bean
    public Step exportacaoStep() {
        return new StepBuilder("exportacaoStep", jobRepository)
                .<ArquivoProcessamento, XmlProcessadoDTO>chunk(batchConfig.getChunkSize(), transactionManager)
                .reader(pendingFileReaderJob())
                .processor(processor)
                .writer(writer)
                .faultTolerant()
                .retryLimit(batchConfig.getRetryLimit())
                .retry(HttpServerErrorException.class)
                .retry(ResourceAccessException.class)
                .skipLimit(batchConfig.getSkipLimit())
                .skip(Exception.class)
                .build();
    }

    /**
     * Job-scoped, so the query below runs when each job execution first uses the reader, not at
     * context startup.
     */
    @Bean
    @JobScope
    public ItemReader<ArquivoProcessamento> pendingFileReaderJob() {

        // Only the first 1,000 matching records are taken. The list stays fixed for the whole run,
        // so records beyond that, or ones that become pending during the run, wait for a later
        // execution.
        List<ArquivoProcessamento> pendentes = repository.findByStatusIn(
                List.of(StatusArquivo.PENDENTE, StatusArquivo.REPROCESSAMENTO),
                PageRequest.of(0, 1_000)
        );

        log.info("Job reader: {} arquivos pendentes carregados para esta execução", pendentes.size());

        return new IteratorItemReader<>(pendentes);
    }
}
