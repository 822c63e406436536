/*
 * Entry point of the service. main hands the arguments to ExportadorConfig, which decides whether
 * Spring starts (see its Windows service check). Scheduling and retry are switched on here because
 * the schedulers use @Scheduled and StockaApiService uses @Retryable.
 */
package br.com.mitarel.exportador;

import br.com.mitarel.exportador.config.ExportadorConfig;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableRetry
@EnableScheduling
@SpringBootApplication
public class StockaExportadorApplication {

    public static void main(String[] args) {
        ExportadorConfig.validarInstancia(args);
    }

}
