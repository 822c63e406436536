/*
 * Posts movement batches, cancellations and heartbeats as JSON to a remote API, building each path
 * from the configured base URL plus the company ID of the selected SEFAZ configuration. Every send
 * looks that ID up again through resolverEmpresaId, once for the URL and once more inside
 * construirHeaders for the Authorization header. The three senders are wrapped by Spring Retry,
 * which retries server errors and connection failures. testarConexao instead catches every failure
 * and reports it as a status object.
 */
package br.com.mitarel.exportador.xml.service;

import br.com.mitarel.exportador.config.StockaApiConfig;
import br.com.mitarel.exportador.sefaz.dto.StatusConexaoSaidaDTO;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;
import br.com.mitarel.exportador.xml.dto.CancelamentoDTO;
import br.com.mitarel.exportador.xml.dto.LoteMovimentoDTO;

import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Envia lotes de movimentos, cancelamentos e heartbeats do exportador
 * para a API do Stocka.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StockaApiService {

    private final RestTemplate restTemplate;
    private final StockaApiConfig apiConfig;
    private final ConfiguracaoSefazRepository configuracaoRepository;

    /**
     * Picks the first configuration flagged selecionado that has a non-null idEmpresa, so the
     * order returned by findAll decides between several selected rows. With no match it returns an
     * empty string, which yields a URL like base + "/v1/empresa//movimentos/lote".
     */
    private String resolverEmpresaId() {
        // Usa o ID da empresa da ConfiguracaoSefaz selecionada; vazio se não houver
        return configuracaoRepository.findAll().stream()
                .filter(c -> c.getSelecionado() != null && c.getSelecionado())
                .map(c -> c.getIdEmpresa() != null ? c.getIdEmpresa().toString() : null)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse("");
    }

    /**
     * Allows up to 5 attempts with waits of 5 s, 15 s, 45 s and 135 s, since the multiplier is 3
     * and the 300 s cap is never reached.
     */
    @Retryable(
            retryFor = {HttpServerErrorException.class, ResourceAccessException.class},
            maxAttempts = 5,
            backoff = @Backoff(delay = 5000, multiplier = 3.0, maxDelay = 300000)
    )
    public String enviarLote(LoteMovimentoDTO lote) {
        String url = apiConfig.getBaseUrl() + "/v1/empresa/" + resolverEmpresaId() + "/movimentos/lote";

        HttpHeaders headers = construirHeaders();
        // The batch ID is sent both as the batch header and as the correlation header, so the API
        // can match retries of the same batch.
        headers.set("X-Lote-Id", lote.getLoteId());
        headers.set("X-Correlation-Id", lote.getLoteId());

        HttpEntity<LoteMovimentoDTO> request = new HttpEntity<>(lote, headers);

        log.info("Enviando lote {} com {} movimentos para {}",
                lote.getLoteId(), lote.getMovimentos().size(), url);

        ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);

        // RestTemplate's default handler already throws on 4xx and 5xx, so only 200, 201 and 202
        // reach the success branch.
        if (response.getStatusCode() == HttpStatus.ACCEPTED ||
                response.getStatusCode() == HttpStatus.OK ||
                response.getStatusCode() == HttpStatus.CREATED) {
            log.info("Lote {} aceito pela API com status {}", lote.getLoteId(), response.getStatusCode());
            return lote.getLoteId();
        }

        // Rethrowing any other returned status, for example 204, as HttpServerErrorException
        // places it in retryFor, so it is retried like a 5xx.
        throw new HttpServerErrorException(response.getStatusCode(),
                "Resposta inesperada da API: " + response.getStatusCode());
    }

    /**
     * Uses the same retry schedule as enviarLote, but returns a fixed marker instead of an ID.
     */
    @Retryable(
            retryFor = {HttpServerErrorException.class, ResourceAccessException.class},
            maxAttempts = 5,
            backoff = @Backoff(delay = 5000, multiplier = 3.0, maxDelay = 300000)
    )
    public String enviarCancelamento(CancelamentoDTO cancelamento) {
        String url = apiConfig.getBaseUrl() + "/v1/empresa/" + resolverEmpresaId() + "/movimentos/cancelamento";

        HttpHeaders headers = construirHeaders();
        HttpEntity<CancelamentoDTO> request = new HttpEntity<>(cancelamento, headers);

        log.info("Enviando cancelamento tipo={} NF={} para {}",
                cancelamento.getTipoCancelamento(), cancelamento.getNumeroNfInicio(), url);

        ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);

        if (response.getStatusCode() == HttpStatus.OK || 
            response.getStatusCode() == HttpStatus.ACCEPTED || 
            response.getStatusCode() == HttpStatus.CREATED) {
            log.info("Cancelamento aceito pela API com status {}", response.getStatusCode());
            return "CANCELAMENTO_ENVIADO";
        }

        throw new HttpServerErrorException(response.getStatusCode(),
                "Resposta inesperada da API para cancelamento: " + response.getStatusCode());
    }

    /**
     * Allows up to 3 attempts with waits of 5 s and then 10 s, since the multiplier is 2 and the
     * cap is 15 s. The response body is discarded.
     */
    @Retryable(
            retryFor = {HttpServerErrorException.class, ResourceAccessException.class},
            maxAttempts = 3,
            backoff = @Backoff(delay = 5000, multiplier = 2.0, maxDelay = 15000)
    )
    public void enviarHeartbeat() {
        String idEmpresa = resolverEmpresaId();
        // A blank ID means no configuration is selected, so the method returns without sending
        // anything and no retry happens.
        if (idEmpresa == null || idEmpresa.trim().isEmpty()) {
            log.debug("ID da empresa não configurado. Pulando envio de heartbeat.");
            return;
        }

        String url = apiConfig.getBaseUrl() + "/v1/empresa/" + idEmpresa + "/integracao/exportador/heartbeat";
        HttpHeaders headers = construirHeaders();
        HttpEntity<Void> request = new HttpEntity<>(headers);

        log.debug("Enviando heartbeat do exportador para {}", url);
        restTemplate.postForEntity(url, request, Void.class);
    }

    /**
     * This method is not retried and uses the ID passed in rather than the repository. It builds
     * its own headers, so the configured-token fallback of construirHeaders does not apply here.
     */
    public StatusConexaoSaidaDTO testarConexao(String idEmpresa) {
        if (idEmpresa == null || idEmpresa.trim().isEmpty()) {
            return new StatusConexaoSaidaDTO(false, "ID da Empresa não configurado.");
        }

        try {
            String url = apiConfig.getBaseUrl() + "/v1/empresa/" + idEmpresa + "/integracao/exportador/heartbeat";
            
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // The Bearer prefix is added unconditionally, unlike in construirHeaders, which skips
            // it when the token already starts with it.
            headers.set("Authorization", "Bearer " + idEmpresa);

            HttpEntity<Void> request = new HttpEntity<>(headers);
            restTemplate.postForEntity(url, request, Void.class);
            
            return new StatusConexaoSaidaDTO(true, "Conexão ativa e online com a API do Stocka Admin.");
        } catch (HttpStatusCodeException e) {
            String msg = "HTTP " + e.getStatusCode().value() + " - " + e.getStatusText();
            log.warn("Falha no teste de conexao com a API do Admin para a empresa {}: {}", idEmpresa, msg);
            return new StatusConexaoSaidaDTO(false, msg);
        } catch (ResourceAccessException e) {
            String msg = "Servidor inacessível (Timeout/Erro DNS)";
            log.warn("Falha no teste de conexao com a API do Admin para a empresa {}: {}", idEmpresa, msg);
            return new StatusConexaoSaidaDTO(false, msg);
        } catch (Exception e) {
            String msg = e.getMessage();
            log.warn("Falha no teste de conexao com a API do Admin para a empresa {}: {}", idEmpresa, msg);
            return new StatusConexaoSaidaDTO(false, msg);
        }
    }

    /**
     * Builds the headers as follows: a selected ID of 42 gives "Bearer 42"; with no selection and
     * a configured token "abc" it gives "Bearer abc"; a token of "Bearer abc" is kept as is. A
     * null or empty token is set without a prefix.
     */
    private HttpHeaders construirHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        
        // Usa o ID da empresa selecionada como Bearer token;
        // na falta dele, recorre ao token configurado
        String token = resolverEmpresaId();
        if (token == null || token.isBlank()) {
            token = apiConfig.getToken();
        }

        if (token != null && !token.isEmpty() && !token.startsWith("Bearer ")) {
            token = "Bearer " + token;
        }
        headers.set("Authorization", token);
        return headers;
    }
}
