/*
 * Exposes a GET endpoint that looks up a company by CNPJ through the Brasil API (brasil.api.url) and returns
 * its registry data. The path value is first stripped to digits and checked for length. It is then
 * fetched with a new RestTemplate and mapped onto CnpjSaidaDTO. Every failure (bad input, a 404,
 * an empty answer or any other error) reaches the caller as ValidacaoNaoEncontradoException.
 */
package br.com.mitarel.exportador.sefaz.controller;

import br.com.mitarel.exportador.config.StockaApiConfig;
import br.com.mitarel.exportador.exception.ValidacaoNaoEncontradoException;
import br.com.mitarel.exportador.exception.enums.ValidacaoEnum;
import br.com.mitarel.exportador.sefaz.dto.CnpjSaidaDTO;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Slf4j
@RestController
@RequestMapping("/v1/sefaz/cnpj")
@RequiredArgsConstructor
public class CnpjController {

    private final StockaApiConfig apiConfig;

    @GetMapping("/{cnpj}")
    @ResponseStatus(HttpStatus.OK)
    public CnpjSaidaDTO consultarCnpj(@PathVariable String cnpj) {
        log.info("Recebida requisição de consulta do CNPJ: {}", cnpj);

        // Formatting is accepted: "11.222.333/0001-81" keeps only its digits, "11222333000181",
        // which has 14 and passes the check below.
        String cnpjLimpo = cnpj.replaceAll("\\D", "");
        if (cnpjLimpo.length() != 14) {
            throw new ValidacaoNaoEncontradoException(ValidacaoEnum.ENTRADA_DE_DADOS_INVALIDA.getCodigo(), "CNPJ deve possuir 14 dígitos.");
        }

        try {
            // A new RestTemplate is built on every request, so no client state is shared between
            // calls.
            RestTemplate restTemplate = new RestTemplate();
            String url = apiConfig.getBrasilApiUrl() + "/cnpj/v1/" + cnpjLimpo;
            CnpjSaidaDTO resultado = restTemplate.getForObject(url, CnpjSaidaDTO.class);

            // A missing razao_social is treated the same as no body, so only answers that carry a
            // company name are returned.
            if (resultado == null || resultado.getRazaoSocial() == null) {
                throw new ValidacaoNaoEncontradoException(ValidacaoEnum.RECURSO_NAO_ENCONTRADO, "Empresa");
            }

            return resultado;
        } catch (HttpClientErrorException.NotFound e) {
            log.warn("CNPJ não encontrado na Brasil API: {}", cnpjLimpo);
            throw new ValidacaoNaoEncontradoException(ValidacaoEnum.RECURSO_NAO_ENCONTRADO, "Empresa");
        } catch (Exception e) {
            log.error("Erro ao consultar CNPJ na Brasil API: {}", cnpjLimpo, e);
            throw new ValidacaoNaoEncontradoException(ValidacaoEnum.RECURSO_NAO_ENCONTRADO, "Empresa");
        }
    }
}
