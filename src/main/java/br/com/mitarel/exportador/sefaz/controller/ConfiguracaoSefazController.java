/*
 * Exposes REST endpoints to create, read, list, delete and select SEFAZ configurations keyed by
 * CNPJ. Each one hands the call to ConfiguracaoSefazService and returns its DTOs unchanged. The
 * only endpoint with its own logic, the connection status check, first loads the configuration by
 * CNPJ and then passes its idEmpresa to StockaApiService. Both services come in through the
 * Lombok-generated constructor over the final fields.
 */
package br.com.mitarel.exportador.sefaz.controller;

import br.com.mitarel.exportador.sefaz.dto.ConfiguracaoSefazEntradaDTO;
import br.com.mitarel.exportador.sefaz.dto.ConfiguracaoSefazSaidaDTO;
import br.com.mitarel.exportador.sefaz.dto.StatusConexaoSaidaDTO;
import br.com.mitarel.exportador.sefaz.service.ConfiguracaoSefazService;
import br.com.mitarel.exportador.xml.service.StockaApiService;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/sefaz/configuracao")
@RequiredArgsConstructor
public class ConfiguracaoSefazController {

    private final ConfiguracaoSefazService service;
    private final StockaApiService apiService;

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public ConfiguracaoSefazSaidaDTO salvar(@Valid @RequestBody ConfiguracaoSefazEntradaDTO dto) {
        return service.salvar(dto);
    }

    @GetMapping("/{cnpj}")
    @ResponseStatus(HttpStatus.OK)
    public ConfiguracaoSefazSaidaDTO buscarPorCnpj(@PathVariable String cnpj) {
        return service.buscarPorCnpj(cnpj);
    }

    @GetMapping
    @ResponseStatus(HttpStatus.OK)
    public List<ConfiguracaoSefazSaidaDTO> listarTodas() {
        return service.listarTodas();
    }

    @DeleteMapping("/{cnpj}")
    @ResponseStatus(HttpStatus.OK)
    public void excluir(@PathVariable String cnpj) {
        service.excluir(cnpj);
    }

    /**
     * Returns no body; the effect of selecting a configuration lies entirely in the service.
     */
    @PostMapping("/{cnpj}/selecionar")
    @ResponseStatus(HttpStatus.OK)
    public void selecionar(@PathVariable String cnpj) {
        service.selecionar(cnpj);
    }

    @GetMapping("/{cnpj}/status-conexao")
    @ResponseStatus(HttpStatus.OK)
    public StatusConexaoSaidaDTO testarConexao(@PathVariable String cnpj) {
        // Without an idEmpresa there is nothing to pass to the API client, so a failed status with
        // an explanatory message is returned instead of calling it.
        var config = service.buscarPorCnpj(cnpj);
        if (config.getIdEmpresa() == null) {
            return new StatusConexaoSaidaDTO(false, "Token da API (Stocka Admin) não configurado para esta empresa.");
        }
        // The id is sent in its string form.
        return apiService.testarConexao(config.getIdEmpresa().toString());
    }
}
