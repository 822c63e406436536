/*
 * Shared base for the integration tests: a temp folder made once per JVM holds every file the
 * Python servers and the tests exchange, the servers are launched from a static initializer before
 * any Spring context, and each test begins with empty file and configuration tables. Subclasses
 * use the paths and helpers here to drop XML files, read what the servers recorded and stop or
 * restart a server during a test.
 */
package br.com.mitarel.exportador;

import br.com.mitarel.exportador.arquivo.repository.ArquivoProcessamentoRepository;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Contexto Spring completo contra o banco de testes (stocka_exportador_teste, criado por
 * scripts/preparar-banco.sh), com os substitutos de
 * stubs/ iniciados uma vez por JVM em portas próprias dos testes. Os agendamentos ficam com
 * intervalos de um dia, para que os testes chamem cada rotina quando precisam.
 */
@AutoConfigureMockMvc
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:postgresql://localhost:5432/stocka_exportador_teste",
        "stocka.scheduler.job-interval-ms=86400000",
        "stocka.scheduler.consistencia-interval-ms=86400000",
        "stocka.scheduler.heartbeat-interval-ms=86400000",
        "stocka.scheduler.update-check-interval-ms=86400000",
        "stocka.scheduler.sefaz-interval-ms=86400000",
        "stocka.api.base-url=http://localhost:18091",
        "nucleo.admin.url=http://localhost:18092/api",
        "brasil.api.url=http://localhost:18093/api"})
public abstract class BaseIntegracao {

    // Every other path hangs off this folder; criarPasta also creates releases and
    // sefaz-documentos, so the servers can write there from the start.
    protected static final Path PASTA = criarPasta();
    protected static final Path REGISTRO_API = PASTA.resolve("stocka-api.jsonl");
    protected static final Path RELEASES = PASTA.resolve("releases");
    protected static final Path DOCUMENTOS_SEFAZ = PASTA.resolve("sefaz-documentos");
    // Fields used by the static block must stay above it: Java runs static initializers in source
    // order, so PASTA or SUBSTITUTOS declared later would still be null there.
    private static final Map<String, Process> SUBSTITUTOS = new HashMap<>();

    static {
        // Ports 18091 to 18094 match the URLs in the @SpringBootTest properties and in the INI
        // file written below.
        iniciarSubstituto("stocka_api.py", 18091, Map.of("STOCKA_API_REGISTRO", REGISTRO_API.toString()));
        iniciarSubstituto("nucleo_admin.py", 18092, Map.of("NUCLEO_RELEASES", RELEASES.toString(),
                "NUCLEO_FEEDBACK", PASTA.resolve("feedback.jsonl").toString()));
        iniciarSubstituto("brasil_api.py", 18093, Map.of());
        iniciarSubstituto("sefaz_distribuicao.py", 18094, Map.of("SEFAZ_DOCUMENTOS", DOCUMENTOS_SEFAZ.toString(),
                "SEFAZ_ESPERA_656", "3600"));
        // Destroys the child processes at JVM exit; without it they would keep running and holding
        // their ports.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> SUBSTITUTOS.values().forEach(Process::destroy)));
    }

    @Autowired
    protected MockMvc mockMvc;
    @Autowired
    protected ArquivoProcessamentoRepository arquivoRepository;
    @Autowired
    protected ConfiguracaoSefazRepository configuracaoRepository;

    // Runs before the context starts, so the INI exists when sefaz.arquivo-webservice is read;
    // both sections send the distribution service to the server on 18094.
    @DynamicPropertySource
    static void arquivoWebService(DynamicPropertyRegistry registro) throws Exception {
        Path ini = PASTA.resolve("WebServicesNfe.ini");
        String url = "NFeDistribuicaoDFe_1.01=http://localhost:18094/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx\n";
        Files.writeString(ini, "[NFe_AN_P]\n" + url + "[NFe_AN_H]\n" + url);
        registro.add("sefaz.arquivo-webservice", ini::toString);
    }

    // JUnit runs this before a subclass's own @BeforeEach, so rows a subclass saves there survive.
    @BeforeEach
    void limparBanco() {
        arquivoRepository.deleteAll();
        configuracaoRepository.deleteAll();
    }

    // python3 finds stubs/ relative to the working directory, so tests must start from the project
    // root; output goes to a log in PASTA. It then tries to connect every 100 ms, at most 100
    // times, and any failure becomes an IllegalStateException, which in the static block fails
    // class initialization.
    protected static void iniciarSubstituto(String script, int porta, Map<String, String> ambiente) {
        try {
            ProcessBuilder pb = new ProcessBuilder("python3", "stubs/" + script, String.valueOf(porta))
                    .redirectErrorStream(true).redirectOutput(PASTA.resolve(script + ".log").toFile());
            pb.environment().putAll(ambiente);
            SUBSTITUTOS.put(script, pb.start());
            for (int i = 0; i < 100; i++) {
                try (Socket ignored = new Socket("localhost", porta)) {
                    return;
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("Substituto " + script + " não subiu na porta " + porta);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Removing the entry keeps the shutdown hook off a stopped process; a script that is not
    // running gives null and a NullPointerException. destroy does not wait for the exit, hence the
    // 300 ms pause.
    protected static void pararSubstituto(String script) throws InterruptedException {
        SUBSTITUTOS.remove(script).destroy();
        Thread.sleep(300);
    }

    private static Path criarPasta() {
        try {
            Path pasta = Files.createTempDirectory("stocka-teste");
            Files.createDirectories(pasta.resolve("releases"));
            Files.createDirectories(pasta.resolve("sefaz-documentos"));
            return pasta;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Deletes direct entries only; a non-empty subfolder makes Files.delete throw.
    protected static void esvaziar(Path pasta) throws Exception {
        try (var arquivos = Files.list(pasta)) {
            for (Path arquivo : arquivos.toList()) {
                Files.delete(arquivo);
            }
        }
    }

    protected static File xml(String nome) {
        return new File("src/test/resources/xml/" + nome);
    }
}
