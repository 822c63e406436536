/*
 * Defines two shared beans: an ObjectMapper that handles java.time types and writes them as
 * ISO-8601 text instead of numeric timestamps, and a RestTemplate backed by one pooled Apache
 * HttpClient whose timeouts come from StockaApiConfig.
 */
package br.com.mitarel.exportador.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.util.TimeValue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
public class AppConfig {

    @Bean
    public ObjectMapper objectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        return mapper;
    }

    @Bean
    public RestTemplate restTemplate(StockaApiConfig apiConfig) {
        // Pool de conexões HTTP compartilhado pelo RestTemplate
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // At most 10 open connections overall and 5 to any single host; extra requests wait for a
        // lease, bounded by the connection request timeout below.
        connectionManager.setMaxTotal(10);
        connectionManager.setDefaultMaxPerRoute(5);

        // Expired connections and ones idle for over 30 seconds are closed in the background, so
        // stale pooled sockets are not reused.
        HttpClient httpClient = HttpClients.custom()
                .setConnectionManager(connectionManager)
                .evictExpiredConnections()
                .evictIdleConnections(TimeValue.of(30, TimeUnit.SECONDS))
                .build();

        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(httpClient);
        // The connect wait and the wait for a pooled connection both use timeoutSegundos in
        // milliseconds; the default of 30 gives 30000 ms.
        factory.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(apiConfig.getTimeoutSegundos()));
        factory.setConnectionRequestTimeout((int) TimeUnit.SECONDS.toMillis(apiConfig.getTimeoutSegundos()));

        return new RestTemplate(factory);
    }
}
