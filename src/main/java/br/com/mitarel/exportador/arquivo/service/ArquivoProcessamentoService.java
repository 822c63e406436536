package br.com.mitarel.exportador.arquivo.service;

import br.com.mitarel.exportador.arquivo.entity.ArquivoProcessamento;
import br.com.mitarel.exportador.arquivo.enums.StatusArquivo;
import br.com.mitarel.exportador.arquivo.repository.ArquivoProcessamentoRepository;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class ArquivoProcessamentoService {

    private final ArquivoProcessamentoRepository repository;

    /**
     * Idempotent per path: two calls with the same normalized path yield the same row, with no
     * duplicate-key error. Returns null only if the row can't be read back.
     */
    @Transactional
    public ArquivoProcessamento registrarPendente(String caminho, String nomeArquivo) {
        // Caminho absoluto normalizado, sempre com '/' como separador
        String normalizedCaminho = Paths.get(caminho).toAbsolutePath().normalize().toString().replace("\\", "/");
        // The id is generated here so that the inserted row can be fetched by it afterwards.
        String id = UUID.randomUUID().toString();
        int inserted = repository.insertOrIgnore(
                id, nomeArquivo, normalizedCaminho, StatusArquivo.PENDENTE.name(), 0, LocalDateTime.now());

        if (inserted > 0) {
            return repository.findById(id).orElse(null);
        }

        // Insert skipped because the path already exists, so the existing row is returned with its
        // current status and attempt count unchanged.
        return repository.findByCaminho(normalizedCaminho).orElse(null);
    }

    @Transactional
    public void marcarEmProcessamento(String id) {
        repository.findById(id).ifPresent(a -> {
            a.setStatus(StatusArquivo.EM_PROCESSAMENTO);
            repository.save(a);
        });
    }

    @Transactional
    public void marcarProcessado(String id, String loteId) {
        repository.findById(id).ifPresent(a -> {
            a.setStatus(StatusArquivo.PROCESSADO);
            a.setProcessadoEm(LocalDateTime.now());
            a.setLoteId(loteId);
            a.setErro(null);
            repository.save(a);
        });
    }

    /**
     * Increments the attempt count before the status is chosen. A row going from 4 to 5 attempts
     * becomes ERRO, while one going from 2 to 3 returns to PENDENTE for another try.
     */
    @Transactional
    public void marcarErro(String id, String mensagemErro) {
        repository.findById(id).ifPresent(a -> {
            a.setTentativas(a.getTentativas() + 1);
            a.setErro(mensagemErro);
            a.setStatus(a.getTentativas() >= 5 ? StatusArquivo.ERRO : StatusArquivo.PENDENTE);
            repository.save(a);
        });
    }

    /**
     * Resets tentativas to 0, so the row again gets the full five attempts in marcarErro.
     */
    @Transactional
    public void reprocessar(String id) {
        repository.findById(id).ifPresent(a -> {
            a.setStatus(StatusArquivo.REPROCESSAMENTO);
            a.setTentativas(0);
            a.setErro(null);
            repository.save(a);
        });
    }

    @Transactional
    public void atualizarHashArquivo(String id, String hashArquivo) {
        // Zero means no row was changed: either the id is unknown or the row already holds a
        // different hash. Only a warning is logged and no exception is raised.
        int updated = repository.atualizarHashArquivoSeguro(id, hashArquivo);
        if (updated == 0) {
            log.warn("Hash de arquivo não atualizado para id={} (possível conflito de unique constraint)", id);
        }
    }

    @Transactional
    public void atualizarHashConteudo(String id, String hashConteudo) {
        int updated = repository.atualizarHashConteudoSeguro(id, hashConteudo);
        if (updated == 0) {
            log.warn("Hash de conteúdo não atualizado para id={} (possível conflito de unique constraint)", id);
        }
    }

    /**
     * Excludes currentId so that a record is not reported as a duplicate of itself.
     */
    public boolean hashArquivoJaProcessado(String hashArquivo, String currentId) {
        return repository.existsByHashArquivoAndIdNot(hashArquivo, currentId);
    }

    public boolean hashConteudoJaProcessado(String hashConteudo, String currentId) {
        return repository.existsByHashConteudoAndIdNot(hashConteudo, currentId);
    }

    /**
     * Unscoped count of not-hidden rows that are waiting to run, the sum of PENDENTE and
     * REPROCESSAMENTO.
     */
    public long contarPendentes() {
        return repository.countByStatusAndOcultado(StatusArquivo.PENDENTE, false)
             + repository.countByStatusAndOcultado(StatusArquivo.REPROCESSAMENTO, false);
    }

    public long contarErros() {
        return repository.countByStatusAndOcultado(StatusArquivo.ERRO, false);
    }

    public List<ArquivoProcessamento> buscarComErro() {
        // Sem abrangência: "%" casa com todo caminho, como em contarErros()
        return repository.findByStatusAndCaminhos(StatusArquivo.ERRO, "%", "%", PageRequest.of(0, 100));
    }

    // Variantes filtradas por abrangência
    public long contarPendentes(String comprasPattern, String vendasPattern) {
        // A null or blank pattern becomes the sentinel, so that side of the OR matches nothing.
        // Non-blank patterns are passed unchanged, so callers must include their own % wildcards.
        String comp = (comprasPattern != null && !comprasPattern.isBlank()) ? comprasPattern : "---NADA---";
        String vend = (vendasPattern  != null && !vendasPattern.isBlank())  ? vendasPattern  : "---NADA---";
        return repository.countByStatusAndCaminhos(StatusArquivo.PENDENTE, comp, vend)
             + repository.countByStatusAndCaminhos(StatusArquivo.REPROCESSAMENTO, comp, vend);
    }

    public long contarErros(String comprasPattern, String vendasPattern) {
        String comp = (comprasPattern != null && !comprasPattern.isBlank()) ? comprasPattern : "---NADA---";
        String vend = (vendasPattern  != null && !vendasPattern.isBlank())  ? vendasPattern  : "---NADA---";
        return repository.countByStatusAndCaminhos(StatusArquivo.ERRO, comp, vend);
    }

    public List<ArquivoProcessamento> buscarComErro(String comprasPattern, String vendasPattern) {
        String comp = (comprasPattern != null && !comprasPattern.isBlank()) ? comprasPattern : "---NADA---";
        String vend = (vendasPattern  != null && !vendasPattern.isBlank())  ? vendasPattern  : "---NADA---";
        // Capped at the first 100 rows and has no explicit sort.
        return repository.findByStatusAndCaminhos(StatusArquivo.ERRO, comp, vend, PageRequest.of(0, 100));
    }

    /**
     * Lista arquivos filtrados por status, nome (substring) e abrangência.
     * Status e nome podem ser null (= sem filtro).
     */
    public List<ArquivoProcessamento> buscarArquivosFiltrados(StatusArquivo status,
                                                               String nomeArquivo,
                                                               String comprasPattern,
                                                               String vendasPattern) {
        String comp    = (comprasPattern != null && !comprasPattern.isBlank()) ? comprasPattern : "---NADA---";
        String vend    = (vendasPattern  != null && !vendasPattern.isBlank())  ? vendasPattern  : "---NADA---";
        // Wraps the name for a substring match, so "nota" becomes "%nota%". A blank name becomes
        // null, which turns the name filter off in the query.
        String nomeLike = (nomeArquivo != null && !nomeArquivo.isBlank()) ? "%" + nomeArquivo + "%" : null;

        // First page of 200 rows, newest processadoEm first; rows with the same processadoEm are
        // ordered by encontradoEm descending.
        PageRequest page = PageRequest.of(0, 200, Sort.by(Sort.Direction.DESC,
                "processadoEm").and(Sort.by(Sort.Direction.DESC, "encontradoEm")));
        return repository.findArquivosFiltrados(status, nomeLike, comp, vend, page);
    }

    /**
     * Hidden rows are excluded from every scoped count and list above, but findById and
     * findByStatus still return them.
     */
    @Transactional
    public void ocultar(String id) {
        repository.findById(id).ifPresent(a -> {
            a.setOcultado(true);
            repository.save(a);
        });
    }
}
