/*
 * Serves the export dashboard under /v1/exportacao: status counts, error and file listings, hide
 * and reprocess actions, manual job and consistency runs, and the retroactive export. The status
 * and listing endpoints first pick a SEFAZ configuration, the first one flagged selecionado or
 * else the first stored, and turn its CNPJ and sales XML folder into two % wildcard patterns that
 * ArquivoProcessamentoService uses to scope counts and queries. With no configuration stored both
 * patterns stay null. Job, consistency and retroactive calls go to ExportacaoScheduler and
 * ExportacaoRetroativaService.
 */
package br.com.mitarel.exportador.controller;

import br.com.mitarel.exportador.arquivo.entity.ArquivoProcessamento;
import br.com.mitarel.exportador.arquivo.enums.StatusArquivo;
import br.com.mitarel.exportador.arquivo.service.ArquivoProcessamentoService;
import br.com.mitarel.exportador.scheduler.ExportacaoScheduler;
import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;
import br.com.mitarel.exportador.sefaz.service.ExportacaoRetroativaService;
import br.com.mitarel.exportador.util.DataUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller REST para visualização e interação com a fila de exportação de arquivos.
 *
 * <p>
 * Este controller fornece endpoints para consulta de status, visualização de pendências, verificação de integridade e
 * gerenciamento manual dos arquivos que compõem o fluxo fiscal.
 * </p>
 */
@Slf4j
@RestController
@RequestMapping("/v1/exportacao")
@RequiredArgsConstructor
public class ExportacaoController {

    private final ArquivoProcessamentoService arquivoService;
    private final ExportacaoScheduler scheduler;
    private final ConfiguracaoSefazRepository configuracaoSefazRepository;
    private final ExportacaoRetroativaService retroativaService;

    /**
     * Flat response for the dashboard; the sefaz fields keep their null or false defaults when no
     * configuration is stored, and dates are preformatted dd/MM/yyyy HH:mm:ss strings.
     */
    record StatusExportacaoDTO(long pendentes, long erros,
                              Boolean sefazAtiva,
                              String sefazCnpj,
                              String sefazUltimaConsulta,
                              Long sefazUltimoNsu,
                              Boolean sefazBloqueada,
                              String sefazDataHoraLiberacao,
                              String sefazUltimoErro,
                              String sefazDetalhesUltimaConsulta,
                              String sefazRazaoSocial,
                              Boolean sefazHabilitado) {
    }

    /**
     * Retornar resumo do status para o Dashboard.
     */
    @GetMapping("/status")
    public StatusExportacaoDTO status() {
        // Obter filtros para contagem
        String comprasPattern = null;
        String vendasPattern = null;
        // Boolean flags start as false rather than null, so the response always carries true or
        // false for sefazAtiva, sefazBloqueada and sefazHabilitado.
        Boolean sefazAtiva = false;
        String sefazCnpj = null;
        String sefazUltimaConsulta = null;
        Long sefazUltimoNsu = null;
        Boolean sefazBloqueada = false;
        String sefazDataHoraLiberacao = null;
        String sefazUltimoErro = null;
        String sefazDetalhesUltimaConsulta = null;
        String sefazRazaoSocial = null;
        Boolean sefazHabilitado = false;

        // Reads every stored configuration on each request; no selection is kept between calls.
        List<ConfiguracaoSefaz> sefazConfigs = configuracaoSefazRepository.findAll();
        if (!sefazConfigs.isEmpty()) {
            // Falls back to the first stored row when none has selecionado true; the loop stops at
            // the first selected one, so with several selected the earliest in findAll order wins.
            ConfiguracaoSefaz config = sefazConfigs.get(0);
            for (ConfiguracaoSefaz c : sefazConfigs) {
                if (c.getSelecionado() != null && c.getSelecionado()) {
                    config = c;
                    break;
                }
            }
            // Null-safe unboxing: a null ativo or sefazHabilitado reads as false.
            sefazAtiva = config.getAtivo() != null && config.getAtivo();
            sefazCnpj = config.getCnpj();
            sefazUltimoNsu = config.getUltimoNsu();
            sefazHabilitado = config.getSefazHabilitado() != null && config.getSefazHabilitado();
            
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DataUtils.DATE_TIME_PT_BR_2);
            if (config.getDataUltimaConsulta() != null) {
                sefazUltimaConsulta = config.getDataUltimaConsulta().format(formatter);
            }
            
            // SEFAZ bloqueada enquanto a data/hora de liberação estiver no futuro
            if (config.getDataHoraLiberacaoSefaz() != null && config.getDataHoraLiberacaoSefaz().isAfter(LocalDateTime.now())) {
                // Blocked only while the release time is later than the local clock; a past or
                // null value leaves sefazBloqueada false and sefazDataHoraLiberacao null.
                sefazBloqueada = true;
                sefazDataHoraLiberacao = config.getDataHoraLiberacaoSefaz().format(formatter);
            }
            
            sefazUltimoErro = config.getUltimoErroSefaz();
            sefazDetalhesUltimaConsulta = config.getDetalhesUltimaConsulta();
            sefazRazaoSocial = config.getRazaoSocial();
            
            // Strips every non-digit from the CNPJ, so 12.345.678/0001-90 becomes the pattern
            // %12345678000190%, matching the number anywhere in a stored value.
            String cnpjLimpo = config.getCnpj().replaceAll("\\D", "");
            comprasPattern = "%" + cnpjLimpo + "%";
            
            if (config.getCaminhoArmazenamentoXmlVendas() != null && !config.getCaminhoArmazenamentoXmlVendas().isBlank()) {
                // Backslashes become forward slashes and a trailing slash is ensured before the
                // wildcard, so C:\xml\vendas and C:/xml/vendas/ both yield C:/xml/vendas/%.
                vendasPattern = config.getCaminhoArmazenamentoXmlVendas().replace("\\", "/");
                if (!vendasPattern.endsWith("/")) {
                    vendasPattern += "/";
                }
                vendasPattern += "%";
            }
        }

        // Counts run even without a configuration, with both patterns passed as null.
        long pendentes = arquivoService.contarPendentes(comprasPattern, vendasPattern);
        long erros = arquivoService.contarErros(comprasPattern, vendasPattern);

        return new StatusExportacaoDTO(pendentes, erros, sefazAtiva, sefazCnpj, sefazUltimaConsulta, sefazUltimoNsu,
                sefazBloqueada, sefazDataHoraLiberacao, sefazUltimoErro, sefazDetalhesUltimaConsulta, sefazRazaoSocial, sefazHabilitado);
    }

    /**
     * Listar arquivos com erro, filtrados pelos padrões da configuração SEFAZ selecionada.
     */
    @GetMapping("/erros")
    public List<ArquivoProcessamento> listarErros() {
        String comprasPattern = null;
        String vendasPattern = null;

        // Same configuration selection and pattern building as status(); the copies must stay in
        // step so the dashboard counts and lists agree.
        List<ConfiguracaoSefaz> sefazConfigs = configuracaoSefazRepository.findAll();
        if (!sefazConfigs.isEmpty()) {
            ConfiguracaoSefaz config = sefazConfigs.get(0);
            for (ConfiguracaoSefaz c : sefazConfigs) {
                if (c.getSelecionado() != null && c.getSelecionado()) {
                    config = c;
                    break;
                }
            }
            String cnpjLimpo = config.getCnpj().replaceAll("\\D", "");
            comprasPattern = "%" + cnpjLimpo + "%";
            
            if (config.getCaminhoArmazenamentoXmlVendas() != null && !config.getCaminhoArmazenamentoXmlVendas().isBlank()) {
                vendasPattern = config.getCaminhoArmazenamentoXmlVendas().replace("\\", "/");
                if (!vendasPattern.endsWith("/")) {
                    vendasPattern += "/";
                }
                vendasPattern += "%";
            }
        }

        return arquivoService.buscarComErro(comprasPattern, vendasPattern);
    }

    /**
     * Lista arquivos cadastrados com busca dinâmica e filtros opcionais por status e nome.
     *
     * @param status
     *         status opcional.
     * @param nome
     *         nome opcional.
     *
     * @return lista de arquivos de processamento.
     */
    @GetMapping("/arquivos")
    public List<ArquivoProcessamento> listarArquivos(@RequestParam(required = false) StatusArquivo status,
                                                    @RequestParam(required = false) String nome) {
        String comprasPattern = null;
        String vendasPattern = null;

        // Repeats the selection and pattern building of status(), combined below with the optional
        // status and nome filters, either of which may be null.
        List<ConfiguracaoSefaz> sefazConfigs = configuracaoSefazRepository.findAll();
        if (!sefazConfigs.isEmpty()) {
            ConfiguracaoSefaz config = sefazConfigs.get(0);
            for (ConfiguracaoSefaz c : sefazConfigs) {
                if (c.getSelecionado() != null && c.getSelecionado()) {
                    config = c;
                    break;
                }
            }
            String cnpjLimpo = config.getCnpj().replaceAll("\\D", "");
            comprasPattern = "%" + cnpjLimpo + "%";
            
            if (config.getCaminhoArmazenamentoXmlVendas() != null && !config.getCaminhoArmazenamentoXmlVendas().isBlank()) {
                vendasPattern = config.getCaminhoArmazenamentoXmlVendas().replace("\\", "/");
                if (!vendasPattern.endsWith("/")) {
                    vendasPattern += "/";
                }
                vendasPattern += "%";
            }
        }

        return arquivoService.buscarArquivosFiltrados(status, nome, comprasPattern, vendasPattern);
    }

    /**
     * Ocultar visualmente um arquivo na interface principal.
     */
    @PostMapping("/arquivos/{id}/ocultar")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void ocultar(@PathVariable String id) {
        log.info("Solicitação para ocultar arquivo: {}", id);
        // The controller does no lookup of its own; an unknown id is left to the service.
        arquivoService.ocultar(id);
    }

    /**
     * Reprocessa um arquivo manualmente.
     */
    @PostMapping("/reprocessar/{id}")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void reprocessar(@PathVariable String id) {
        log.info("Reprocessamento manual solicitado para arquivo: {}", id);
        // Only logs and delegates; any failure surfaces as an exception from the service.
        arquivoService.reprocessar(id);
    }

    /**
     * Disparar Job de exportação manualmente agora.
     */
    @PostMapping("/executar")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void executarManual() {
        log.info("Execução manual do Job solicitada via API");
        // Called on the request thread; the 202 is sent only after executarJob returns and carries
        // no result of the job itself.
        scheduler.executarJob();
    }

    /**
     * Forçar verificação de consistência.
     */
    @PostMapping("/verificar")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void verificarConsistencia() {
        log.info("Verificação de consistência manual solicitada via API");
        // Runs verificarConsistencia on the request thread in the same way, with no body in the
        // reply.
        scheduler.verificarConsistencia();
    }

    /**
     * Inicia o processo de exportação retroativa.
     *
     * @param dataInicio
     *         data inicial no formato dd/MM/yyyy.
     * @param dataFim
     *         data final no formato dd/MM/yyyy.
     */
    @PostMapping("/retroativa")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public void iniciarRetroativa(@RequestParam String dataInicio, @RequestParam String dataFim) {
        log.info("Solicitação de exportação retroativa de {} a {}", dataInicio, dataFim);
        
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DataUtils.DATE_PT_BR_2);
        // Both dates must be dd/MM/yyyy; any other form makes LocalDate.parse throw
        // DateTimeParseException before the range checks.
        LocalDate inicio = LocalDate.parse(dataInicio, formatter);
        LocalDate fim = LocalDate.parse(dataFim, formatter);
        
        // Equal dates are accepted, giving a one-day range.
        if (inicio.isAfter(fim)) {
            throw new IllegalArgumentException("A data de início deve ser anterior ou igual à data de fim.");
        }
        
        // The span limit allows fim up to inicio plus 30 days: a start on day D with an end on day
        // D+30 passes, covering 31 calendar days inclusive, while D+31 is rejected.
        if (inicio.plusDays(30).isBefore(fim)) {
            throw new IllegalArgumentException("O período máximo permitido para exportação retroativa é de 30 dias.");
        }
        
        // Reached only with a valid range; both dates go to the retroactive service from the
        // request thread.
        retroativaService.iniciarExportacao(inicio, fim);
    }

    /**
     * Obtém o status e progresso da exportação retroativa atual.
     *
     * @return objeto Progresso.
     */
    @GetMapping("/retroativa/status")
    public ExportacaoRetroativaService.Progresso obterStatusRetroativa() {
        // Returns the service's current Progresso object for polling while a retroactive export
        // runs.
        return retroativaService.getProgress();
    }
}
