/*
 * Exposes REST endpoints under /v1/atualizacao that hand update checks, manual update start,
 * progress reads and progress reset to AtualizacaoExportadorService, keeping no state of its own.
 * Both check endpoints map the service result the same way, replying 200 with the DTO only when an
 * update exists and 204 otherwise.
 */
package br.com.mitarel.exportador.controller;

import br.com.mitarel.exportador.atualizacao.dto.AtualizacaoSaidaDTO;
import br.com.mitarel.exportador.atualizacao.dto.ProgressoAtualizacaoSaidaDTO;
import br.com.mitarel.exportador.atualizacao.service.AtualizacaoExportadorService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller para gerenciamento de atualizacoes manuais do Stocka Exportador.
 */
@Slf4j
@RestController
@RequestMapping("/v1/atualizacao")
@RequiredArgsConstructor
public class AtualizacaoController {


    private final AtualizacaoExportadorService atualizacaoService;

    /**
     * Retorna a atualização disponível.
     *
     * @return atualização disponível ou 204 se não houver atualização.
     */
    @GetMapping("/disponivel")
    public ResponseEntity<AtualizacaoSaidaDTO> obterAtualizacaoDisponivel() {
        AtualizacaoSaidaDTO dto = atualizacaoService.obterAtualizacaoDisponivel();
        // 204 covers both a null result and a DTO whose possuiAtualizacao flag is false.
        if (dto != null && dto.isPossuiAtualizacao()) {
            return ResponseEntity.ok(dto);
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * Verifica se existe atualização disponível para o Stocka Exportador.
     *
     * @return dados da atualização disponível ou status 204 se não houver atualização.
     */
    @PostMapping("/verificar")
    public ResponseEntity<AtualizacaoSaidaDTO> verificarAtualizacao() {
        log.info("Recebida solicitação manual de checagem de atualização do Stocka Exportador.");

        // Calls verificarAtualizacaoDisponivel instead of obterAtualizacaoDisponivel; the null and
        // flag handling below matches the GET endpoint.
        AtualizacaoSaidaDTO dto = atualizacaoService.verificarAtualizacaoDisponivel();
        if (dto != null && dto.isPossuiAtualizacao()) {
            return ResponseEntity.ok(dto);
        }
        return ResponseEntity.noContent().build();
    }

    /**
     * Inicia o processo de atualização manual do Stocka Exportador.
     *
     * @return true se a atualização foi iniciada com sucesso, false em caso de falha.
     */
    @PostMapping("/iniciar")
    public ResponseEntity<Boolean> iniciarAtualizacaoManual() {
        log.info("Recebida solicitação de início de atualização manual do Stocka Exportador.");
        
        // Passes null as the service argument; the boolean is always answered with 200, so callers
        // must read the body to tell a failed start from a successful one.
        boolean iniciou = atualizacaoService.iniciarAtualizacaoManual(null);
        return ResponseEntity.ok(iniciou);
    }

    /**
     * Obtém o progresso atual da atualização.
     *
     * @return progresso atual da atualização.
     */
    @GetMapping("/progresso")
    public ResponseEntity<ProgressoAtualizacaoSaidaDTO> obterProgresso() {
        // Returns whatever progress object the service holds, wrapped in 200 with no null check.
        return ResponseEntity.ok(atualizacaoService.obterProgressoAtual());
    }

    /**
     * Reseta o progresso da atualização atual.
     *
     * @return HTTP 200 OK.
     */
    @PostMapping("/resetar")
    public ResponseEntity<Void> resetarProgresso() {
        // Replies 200 once the service call returns; an exception from it propagates to Spring's
        // error handling instead.
        atualizacaoService.resetarProgresso();
        return ResponseEntity.ok().build();
    }

}
