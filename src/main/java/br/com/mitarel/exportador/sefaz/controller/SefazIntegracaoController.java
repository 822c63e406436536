/*
 * Exposes one POST endpoint that runs the SEFAZ note synchronization for a CNPJ and reports how
 * many notes were processed.
 */
package br.com.mitarel.exportador.sefaz.controller;

import br.com.mitarel.exportador.sefaz.service.SefazIntegracaoService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller para a sincronização de notas com a SEFAZ.
 */
@RestController
@RequestMapping("/v1/sefaz/integracao")
@RequiredArgsConstructor
public class SefazIntegracaoController {

    private final SefazIntegracaoService service;

    /**
     * Sincroniza as notas do CNPJ informado.
     *
     * @param cnpj CNPJ da empresa.
     * @return Resultado da operação com a quantidade de notas processadas.
     */
    @PostMapping("/{cnpj}/sincronizar")
    @ResponseStatus(HttpStatus.OK)
    public SincronizacaoSefazSaidaDTO sincronizarNotas(@PathVariable String cnpj) {

        // The call runs synchronously and always passes true as the second argument; the count it
        // returns goes straight into the response.
        int quantidade = service.sincronizarNotas(cnpj, true);

        return new SincronizacaoSefazSaidaDTO(quantidade, "Sincronização concluída com sucesso.");
    }

    /**
     * Serialized as the JSON response body, holding the processed count and a fixed success
     * message.
     */
    public record SincronizacaoSefazSaidaDTO(int quantidadeProcessada, String mensagem) {}
}
