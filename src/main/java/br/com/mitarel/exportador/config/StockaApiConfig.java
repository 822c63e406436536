/*
 * Exposes the API settings read from properties; base-url and token have no default, so startup
 * fails if either is unset, while the timeout, admin URL, Brasil API URL, SEFAZ web-service file
 * and version fall back to defaults.
 */
package br.com.mitarel.exportador.config;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Getter
@Configuration
public class StockaApiConfig {

    @Value("${stocka.api.base-url}")
    private String baseUrl;

    @Value("${stocka.api.timeout-segundos:30}")
    private int timeoutSegundos;

    @Value("${stocka.api.token}")
    private String token;

    @Value("${nucleo.admin.url:https://nucleo-admin.api.empresa.example/api}")
    private String nucleoAdminUrl;

    @Value("${brasil.api.url:https://brasilapi.com.br/api}")
    private String brasilApiUrl;

    /**
     * Arquivo de web services do java-nfe (formato do WebServicesNfe.ini); vazio usa o da biblioteca.
     */
    @Value("${sefaz.arquivo-webservice:}")
    private String arquivoWebServiceSefaz;

    @Value("${application.version:1.0.4}")
    private String versaoApp;

}
