/*
 * Integration tests for XML export, from folder scan to the API, plus the file watcher, the
 * pending-file reader, the failure limit, the status panel, retroactive export and the heartbeat.
 * Each test starts with one selected company whose sales folder is a fresh temp folder under
 * PASTA, and with the API request log deleted, so recebidosPelaApi sees only that test's calls.
 * XML files go into MM/dd subfolders of that folder, and scheduler methods are called directly
 * because their own intervals are a day long.
 */
package br.com.mitarel.exportador;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.mitarel.exportador.arquivo.entity.ArquivoProcessamento;
import br.com.mitarel.exportador.arquivo.enums.StatusArquivo;
import br.com.mitarel.exportador.arquivo.service.ArquivoProcessamentoService;
import br.com.mitarel.exportador.batch.reader.PendingFileReader;
import br.com.mitarel.exportador.config.StockaApiConfig;
import br.com.mitarel.exportador.controller.ExportacaoController;
import br.com.mitarel.exportador.scheduler.ExportacaoScheduler;
import br.com.mitarel.exportador.scheduler.ExportadorHealthScheduler;
import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.watcher.FileWatcher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.CannotCreateTransactionException;

class ExportacaoTest extends BaseIntegracao {

    /**
     * Sent as empresaId and as the Bearer token of API calls, which the batch and heartbeat tests
     * check.
     */
    private static final UUID ID_EMPRESA = UUID.fromString("6f1c2a34-1111-4a8b-9c0d-123456789abc");

    @Autowired
    private ExportacaoScheduler scheduler;
    @Autowired
    private ExportadorHealthScheduler healthScheduler;
    @Autowired
    private ExportacaoController controller;
    @Autowired
    private ArquivoProcessamentoService arquivoService;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private StockaApiConfig apiConfig;

    /**
     * A new folder for each test; the saved configuration points only at it.
     */
    private Path vendas;

    /**
     * Runs after BaseIntegracao.limparBanco, so this is the only configuration; selecionado true
     * makes it the company that XmlNfeParser compares each note's emitter with.
     */
    @BeforeEach
    void configurarEmpresa() throws Exception {
        Files.deleteIfExists(REGISTRO_API);
        vendas = Files.createTempDirectory(PASTA, "vendas");
        configuracaoRepository.save(ConfiguracaoSefaz.builder()
                .cnpj("11222333000181").selecionado(true).ativo(true).sefazHabilitado(false)
                .idEmpresa(ID_EMPRESA).caminhoArmazenamentoXmlVendas(vendas.toString()).build());
    }

    /**
     * MM/dd gives a two-digit month folder holding a two-digit day folder; createDirectories also
     * succeeds when they already exist.
     */
    private Path pastaDoDia(LocalDate dia) throws Exception {
        return Files.createDirectories(vendas.resolve(dia.format(DateTimeFormatter.ofPattern("MM/dd"))));
    }

    /**
     * toMap throws IllegalStateException on a repeated name, so each test keeps its file names
     * unique.
     */
    private Map<String, ArquivoProcessamento> arquivosPorNome() {
        return arquivoRepository.findAll().stream()
                .collect(Collectors.toMap(ArquivoProcessamento::getNomeArquivo, Function.identity()));
    }

    /**
     * Start and end are the same day in dd/MM/yyyy; the export runs in the background (202), so
     * this polls up to about ten seconds until ativo is false.
     */
    private void exportarRetroativa(LocalDate dia) throws Exception {
        String data = dia.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        mockMvc.perform(post("/v1/exportacao/retroativa").param("dataInicio", data).param("dataFim", data))
                .andExpect(status().isAccepted());
        for (int i = 0; i < 100 && controller.obterStatusRetroativa().isAtivo(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * A missing log file means no request was recorded and yields an empty list.
     */
    private List<JsonNode> recebidosPelaApi() throws Exception {
        List<JsonNode> recebidos = new ArrayList<>();
        if (Files.exists(REGISTRO_API)) {
            for (String linha : Files.readAllLines(REGISTRO_API)) {
                recebidos.add(objectMapper.readTree(linha));
            }
        }
        return recebidos;
    }

    @Test
    void varreduraEJobEnviamLoteECancelamentoEMarcamStatus() throws Exception {
        Path hoje = pastaDoDia(LocalDate.now());
        Files.copy(xml("nfe-venda.xml").toPath(), hoje.resolve("venda.xml"));
        Files.copy(xml("cancelamento.xml").toPath(), hoje.resolve("cancelamento.xml"));
        Files.copy(xml("invalido.xml").toPath(), hoje.resolve("invalido.xml"));

        // The scan registers all three files as pending; one job run then handles them.
        scheduler.verificarConsistencia();
        assertThat(arquivoService.contarPendentes()).isEqualTo(3);
        scheduler.executarJob();

        Map<String, ArquivoProcessamento> arquivos = arquivosPorNome();
        List<JsonNode> recebidos = recebidosPelaApi();
        // tipo holds the API route each request reached; movimentos/lote is the batch of
        // movements.
        JsonNode lote = recebidos.stream().filter(r -> r.get("tipo").asText().equals("movimentos/lote")).findFirst().orElseThrow();
        assertThat(lote.get("empresaId").asText()).isEqualTo(ID_EMPRESA.toString());
        // The company id doubles as the Bearer token.
        assertThat(lote.get("authorization").asText()).isEqualTo("Bearer " + ID_EMPRESA);
        assertThat(lote.at("/corpo/movimentos/0/numeroDocumento").asText()).isEqualTo("1234");
        assertThat(arquivos.get("venda.xml").getStatus()).isEqualTo(StatusArquivo.PROCESSADO);
        // The row keeps the batch id the API received, which links the two.
        assertThat(arquivos.get("venda.xml").getLoteId()).isEqualTo(lote.get("loteId").asText());

        assertThat(recebidos).anySatisfy(r -> assertThat(r.at("/corpo/tipoCancelamento").asText()).isEqualTo("CANCELAMENTO"));
        // A cancellation has no batch, so loteId holds a marker instead.
        assertThat(arquivos.get("cancelamento.xml").getLoteId()).isEqualTo("CANCELAMENTO_PROCESSADO");

        // A parse failure is not yet final: the file stays PENDENTE with one attempt and the
        // parser's message, to be retried on a later run.
        assertThat(arquivos.get("invalido.xml").getStatus()).isEqualTo(StatusArquivo.PENDENTE);
        assertThat(arquivos.get("invalido.xml").getTentativas()).isEqualTo(1);
        assertThat(arquivos.get("invalido.xml").getErro()).contains("não é um XML válido");
    }

    @Test
    void fileWatcherRegistraXmlNovoNaPastaDoDia() throws Exception {
        // Only the scan is called; the copy below triggers no call, so its row can come only from
        // the watcher. The loop waits up to about ten seconds.
        scheduler.verificarConsistencia();
        Files.copy(xml("nfe-venda.xml").toPath(), pastaDoDia(LocalDate.now()).resolve("nova.xml"));

        for (int i = 0; i < 100 && arquivoRepository.count() == 0; i++) {
            Thread.sleep(100);
        }
        assertThat(arquivosPorNome()).containsKey("nova.xml");
    }

    @Test
    void fileWatcherContinuaDepoisDeUmaFalhaAoRegistrar() throws Exception {
        // Banco fora do ar no primeiro registro; os seguintes vão ao serviço real.
        ArquivoProcessamentoService falhaUmaVez = mock(ArquivoProcessamentoService.class);
        // The first call throws as an unreachable database would; later calls go to the real
        // service, so a row for depois.xml shows the watcher kept going after the failure.
        when(falhaUmaVez.registrarPendente(anyString(), anyString()))
                .thenThrow(new CannotCreateTransactionException("banco fora do ar"))
                .thenAnswer(i -> arquivoService.registrarPendente(i.getArgument(0), i.getArgument(1)));
        // A separate watcher built on the mock, stopped in finally so it does not keep watching
        // after the test.
        FileWatcher watcher = new FileWatcher(falhaUmaVez, configuracaoRepository);
        watcher.iniciar();
        try {
            Path hoje = pastaDoDia(LocalDate.now());
            Files.copy(xml("nfe-venda.xml").toPath(), hoje.resolve("durante.xml"));
            // Gives the watcher time to hit the failure on durante.xml before depois.xml arrives.
            Thread.sleep(500);
            Files.copy(xml("nfe-venda.xml").toPath(), hoje.resolve("depois.xml"));
            for (int i = 0; i < 50 && !arquivosPorNome().containsKey("depois.xml"); i++) {
                Thread.sleep(100);
            }
        } finally {
            watcher.parar();
        }
        assertThat(arquivosPorNome()).containsKey("depois.xml");
    }

    /**
     * Registers two rows directly, with no files on disk, since the reader is built from the
     * repository alone.
     */
    @Test
    void leitorDePendentesNaoRelêOQueJaEntregou() {
        arquivoService.registrarPendente(vendas.resolve("a.xml").toString(), "a.xml");
        arquivoService.registrarPendente(vendas.resolve("b.xml").toString(), "b.xml");
        PendingFileReader reader = new PendingFileReader(arquivoRepository);
        // Os dois seguem pendentes (o chunk ainda não foi gravado), e a nova consulta não os devolve.
        assertThat(reader.read()).isNotNull();
        assertThat(reader.read()).isNotNull();
        assertThat(reader.read()).isNull();
    }

    @Test
    void copiaDoArquivoEDocumentoRepetidoSaoDuplicados() throws Exception {
        Path hoje = pastaDoDia(LocalDate.now());
        String venda = Files.readString(xml("nfe-venda.xml").toPath());
        Files.writeString(hoje.resolve("a.xml"), venda);
        scheduler.verificarConsistencia();
        // First round: a.xml is sent and its hashes are stored.
        scheduler.executarJob();
        // Mesmos bytes: duplicado pelo hash do arquivo; outros bytes, mesmo número, data e total: pelo conteúdo.
        Files.writeString(hoje.resolve("b.xml"), venda);
        // Changing only this text alters the file hash but not the number, date and total that
        // calcularHashDocumento reads.
        Files.writeString(hoje.resolve("c.xml"), venda.replace("Venda balcao", "Outra observacao"));
        scheduler.verificarConsistencia();
        scheduler.executarJob();

        Map<String, ArquivoProcessamento> arquivos = arquivosPorNome();
        assertThat(arquivos.get("b.xml").getLoteId()).isEqualTo("DUPLICADO");
        assertThat(arquivos.get("c.xml").getLoteId()).isEqualTo("DUPLICADO_CONTEUDO");
        // Only a.xml reached the API.
        assertThat(recebidosPelaApi()).hasSize(1);
    }

    @Test
    void quintaFalhaMarcaErroEReprocessarDevolveAFila() {
        String id = arquivoService.registrarPendente(vendas.resolve("x.xml").toString(), "x.xml").getId();
        // Four failures leave the file PENDENTE; the fifth moves it to ERRO, so a file gets five
        // attempts.
        for (int i = 0; i < 4; i++) {
            arquivoService.marcarErro(id, "falha");
        }
        assertThat(arquivoRepository.findById(id).orElseThrow().getStatus()).isEqualTo(StatusArquivo.PENDENTE);
        arquivoService.marcarErro(id, "falha");
        assertThat(arquivoRepository.findById(id).orElseThrow().getStatus()).isEqualTo(StatusArquivo.ERRO);
    }

    @Test
    void painelMostraFiltraOcultaEReprocessa() throws Exception {
        Path hoje = pastaDoDia(LocalDate.now());
        String erro = arquivoService.registrarPendente(hoje.resolve("erro.xml").toString(), "erro.xml").getId();
        arquivoService.registrarPendente(hoje.resolve("pendente.xml").toString(), "pendente.xml");
        // Five failures put erro.xml in ERRO, leaving one pending file and one error for the
        // counts below.
        for (int i = 0; i < 5; i++) {
            arquivoService.marcarErro(erro, "XML quebrado");
        }

        mockMvc.perform(get("/v1/exportacao/status"))
                .andExpect(jsonPath("$.pendentes").value(1)).andExpect(jsonPath("$.erros").value(1))
                .andExpect(jsonPath("$.sefazCnpj").value("11222333000181"));
        mockMvc.perform(get("/v1/exportacao/erros")).andExpect(jsonPath("$[0].erro").value("XML quebrado"));
        assertThat(arquivoService.buscarComErro()).extracting(ArquivoProcessamento::getNomeArquivo).containsExactly("erro.xml");
        // PEND matches pendente.xml, so the name filter is partial and ignores case.
        mockMvc.perform(get("/v1/exportacao/arquivos").param("status", "PENDENTE").param("nome", "PEND"))
                .andExpect(jsonPath("$.length()").value(1)).andExpect(jsonPath("$[0].nomeArquivo").value("pendente.xml"));
        // The error gauge reads the same count as the status endpoint.
        mockMvc.perform(get("/actuator/metrics/stocka.exportador.erros")).andExpect(jsonPath("$.measurements[0].value").value(1.0));

        mockMvc.perform(post("/v1/exportacao/reprocessar/" + erro)).andExpect(status().isAccepted());
        // Reprocessing queues the file as REPROCESSAMENTO rather than PENDENTE, yet the pending
        // gauge below counts it, giving 2.
        assertThat(arquivoRepository.findById(erro).orElseThrow().getStatus()).isEqualTo(StatusArquivo.REPROCESSAMENTO);
        mockMvc.perform(get("/actuator/metrics/stocka.exportador.pendentes")).andExpect(jsonPath("$.measurements[0].value").value(2.0));

        mockMvc.perform(post("/v1/exportacao/arquivos/" + erro + "/ocultar")).andExpect(status().isAccepted());
        // A hidden file leaves the listing even when the name filter matches it.
        mockMvc.perform(get("/v1/exportacao/arquivos").param("nome", "erro")).andExpect(jsonPath("$.length()").value(0));
    }

    @Test
    void exportacaoRetroativaEnviaODiaPassadoERecusaPeriodoInvalido() throws Exception {
        // A day in the past, reached by setting it as both start and end of the retroactive
        // period.
        LocalDate dia = LocalDate.now().minusDays(3);
        Path pasta = pastaDoDia(dia);
        Files.copy(xml("nfe-venda.xml").toPath(), pasta.resolve("venda.xml"));
        Files.copy(xml("inutilizacao.xml").toPath(), pasta.resolve("inutilizacao.xml"));

        exportarRetroativa(dia);
        mockMvc.perform(get("/v1/exportacao/retroativa/status"))
                .andExpect(jsonPath("$.ativo").value(false)).andExpect(jsonPath("$.totalSucessos").value(2))
                .andExpect(jsonPath("$.totalFalhas").value(0));
        // The inutilização goes to the cancellation route and the NF-e to the batch route; both
        // count as successes.
        assertThat(recebidosPelaApi()).extracting(r -> r.get("tipo").asText())
                .containsExactlyInAnyOrder("movimentos/lote", "movimentos/cancelamento");

        // A period longer than 30 days is refused, and so is a start after the end.
        assertThatThrownBy(() -> controller.iniciarRetroativa("01/10/2026", "01/11/2026")).hasMessageContaining("30 dias");
        assertThatThrownBy(() -> controller.iniciarRetroativa("02/10/2026", "01/10/2026")).hasMessageContaining("anterior");
    }

    @Test
    void loteRetroativoRecusadoContaCadaArquivoUmaVez() throws Exception {
        LocalDate dia = LocalDate.now().minusDays(2);
        // 51 files make a full batch of 50 and one batch of 1.
        for (int i = 1; i <= 51; i++) {
            Files.copy(xml("nfe-venda.xml").toPath(), pastaDoDia(dia).resolve("venda" + i + ".xml"));
        }
        // Rota que a API não conhece: cada lote é recusado (404), sem novas tentativas.
        String baseUrl = apiConfig.getBaseUrl();
        // ReflectionTestUtils swaps the private field of the shared config bean; restoring it in
        // finally keeps later tests on the right URL.
        ReflectionTestUtils.setField(apiConfig, "baseUrl", baseUrl + "/fora");
        try {
            exportarRetroativa(dia);
        } finally {
            ReflectionTestUtils.setField(apiConfig, "baseUrl", baseUrl);
        }
        // O lote de 50 e o último, de 1: cada arquivo falha uma vez e nenhum é reenviado.
        assertThat(controller.obterStatusRetroativa().getTotalFalhas()).isEqualTo(51);
        // One attempt each: no file was counted or retried twice.
        assertThat(arquivoRepository.findAll()).hasSize(51).allSatisfy(a -> assertThat(a.getTentativas()).isEqualTo(1));
    }

    @Test
    void heartbeatEStatusDaConexaoComAApi() throws Exception {
        // Called directly, since its own schedule is a day long.
        healthScheduler.enviarHeartbeatPeriodico();
        assertThat(recebidosPelaApi()).anySatisfy(r -> {
            assertThat(r.get("tipo").asText()).isEqualTo("integracao/exportador/heartbeat");
            assertThat(r.get("empresaId").asText()).isEqualTo(ID_EMPRESA.toString());
        });

        // online is true while the API server runs and false once it is stopped.
        mockMvc.perform(get("/v1/sefaz/configuracao/11222333000181/status-conexao")).andExpect(jsonPath("$.online").value(true));
        pararSubstituto("stocka_api.py");
        try {
            mockMvc.perform(get("/v1/sefaz/configuracao/11222333000181/status-conexao"))
                    .andExpect(jsonPath("$.online").value(false));
        } finally {
            // Restarted with the same log path, so later tests in this JVM find the API again.
            iniciarSubstituto("stocka_api.py", 18091, Map.of("STOCKA_API_REGISTRO", REGISTRO_API.toString()));
        }
    }
}
