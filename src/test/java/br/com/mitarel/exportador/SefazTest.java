/*
 * Integration tests for per-company SEFAZ settings and document sync. A keystore is generated once
 * with the test CNPJ in its CN and subjectAltName. configurarEmpresa saves it through the service,
 * and the tests then drive the REST endpoints, the service and the scheduler against the same
 * repositories. Interval and suspension rules are tested by rewriting dataUltimaConsulta instead
 * of waiting. The sync test fills DOCUMENTOS_SEFAZ and empties it in finally.
 */
package br.com.mitarel.exportador;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.mitarel.exportador.arquivo.enums.StatusArquivo;
import br.com.mitarel.exportador.exception.ValidacaoException;
import br.com.mitarel.exportador.sefaz.dto.ConfiguracaoSefazEntradaDTO;
import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.enums.AmbienteSefaz;
import br.com.mitarel.exportador.sefaz.scheduler.SefazScheduler;
import br.com.mitarel.exportador.sefaz.service.ConfiguracaoSefazService;
import br.com.mitarel.exportador.sefaz.service.SefazIntegracaoService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HexFormat;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class SefazTest extends BaseIntegracao {

    /**
     * Bare digits. The endpoints also receive it with punctuation, and the certificate carries it
     * after the colon in its CN.
     */
    private static final String CNPJ = "11222333000181";
    private static String certificado;

    @Autowired
    private ConfiguracaoSefazService configuracaoService;
    @Autowired
    private SefazIntegracaoService integracaoService;
    @Autowired
    private SefazScheduler sefazScheduler;

    /**
     * PKCS#12 próprio, feito com keytool, com o CNPJ no subjectAltName como nos certificados A1.
     */
    @BeforeAll
    static void gerarCertificado() throws Exception {
        // The keystore is written under PASTA and read back whole, then Base64-encoded.
        Path arquivo = PASTA.resolve("certificado.p12");
        // Removes a keystore left by an earlier run, so keytool cannot fail on an existing alias.
        Files.deleteIfExists(arquivo);
        // The CNPJ's bytes, hex-encoded, are appended to a fixed DER prefix to form the value
        // keytool writes as extension 2.5.29.17.
        String san = "301BA0190605604C010303A010040E" + HexFormat.of().formatHex(CNPJ.getBytes());
        // keytool is taken from the running JDK's java.home, and inheritIO sends its output to the
        // test console.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "empresa", "-keyalg", "RSA", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", arquivo.toString(), "-storepass", "senha123", "-dname", "CN=MERCADO EXEMPLO LTDA:" + CNPJ,
                "-ext", "2.5.29.17=der:" + san).inheritIO().start();
        // A non-zero exit means there is no keystore, so the whole class fails here instead of in
        // each test.
        assertThat(keytool.waitFor()).isZero();
        certificado = Base64.getEncoder().encodeToString(Files.readAllBytes(arquivo));
    }

    /**
     * Builds a complete, enabled homologation configuration, lets the caller change fields, saves
     * it through the service so the service's rules apply, and returns the stored entity. Each
     * call creates a fresh temporary storage directory under PASTA, and tests call it several
     * times for the same CNPJ.
     */
    private ConfiguracaoSefaz configurarEmpresa(Consumer<ConfiguracaoSefazEntradaDTO> ajuste) throws Exception {
        ConfiguracaoSefazEntradaDTO dto = ConfiguracaoSefazEntradaDTO.builder().cnpj(CNPJ)
                .certificadoBase64(certificado).certificadoSenha("senha123").estado("SP")
                .ambiente(AmbienteSefaz.HOMOLOGACAO).sefazHabilitado(true)
                .caminhoArmazenamentoXml(Files.createTempDirectory(PASTA, "sefaz").toString()).build();
        ajuste.accept(dto);
        configuracaoService.salvar(dto);
        return configuracaoRepository.findByCnpj(CNPJ).orElseThrow();
    }

    /**
     * Pushes the last query time back by the given minutes to simulate elapsed time: 61 clears the
     * one-hour interval used below, while 10 stays inside it.
     */
    private void recuarUltimaConsulta(int minutos) {
        ConfiguracaoSefaz config = configuracaoRepository.findByCnpj(CNPJ).orElseThrow();
        config.setDataUltimaConsulta(LocalDateTime.now().minusMinutes(minutos));
        configuracaoRepository.save(config);
    }

    @Test
    void configuracaoSalvaPorCnpjConsultaSelecionaEExclui() throws Exception {
        String corpo = "{\"cnpj\":\"" + CNPJ + "\",\"certificadoBase64\":\"" + certificado
                + "\",\"certificadoSenha\":\"senha123\",\"intervaloConsultaMinutos\":15}";
        // The request asks for 15 minutes but the response must show 60. The razão social must be
        // the CN text before the colon, and the password must not appear in the output.
        mockMvc.perform(post("/v1/sefaz/configuracao").contentType(MediaType.APPLICATION_JSON).content(corpo))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.razaoSocial").value("MERCADO EXEMPLO LTDA"))
                .andExpect(jsonPath("$.intervaloConsultaMinutos").value(60))
                .andExpect(jsonPath("$.selecionado").value(true))
                .andExpect(jsonPath("$.possuiCertificado").value(true))
                .andExpect(jsonPath("$.certificadoSenha").doesNotExist());
        // A second company with a password but no certificate is still created.
        mockMvc.perform(post("/v1/sefaz/configuracao").contentType(MediaType.APPLICATION_JSON)
                .content("{\"cnpj\":\"44555666000199\",\"razaoSocial\":\"Outra\",\"certificadoSenha\":\"senha123\"}"))
                .andExpect(status().isCreated());
        // Mesma senha, outro IV: as duas gravações não se igualam.
        assertThat(configuracaoRepository.findByCnpj("44555666000199").orElseThrow().getCertificadoSenha())
                .isNotEqualTo(configuracaoRepository.findByCnpj(CNPJ).orElseThrow().getCertificadoSenha());
        // A body without cnpj is rejected with 400.
        mockMvc.perform(post("/v1/sefaz/configuracao").contentType(MediaType.APPLICATION_JSON)
                .content("{\"razaoSocial\":\"Sem CNPJ\"}")).andExpect(status().isBadRequest());

        // Salvar de novo sem NSU, certificado e senha mantém os gravados.
        ConfiguracaoSefaz gravada = configuracaoRepository.findByCnpj(CNPJ).orElseThrow();
        // The NSU is set directly in the repository so the next save can be checked for keeping
        // it.
        gravada.setUltimoNsu(42L);
        configuracaoRepository.save(gravada);
        mockMvc.perform(post("/v1/sefaz/configuracao").contentType(MediaType.APPLICATION_JSON).content("{\"cnpj\":\"" + CNPJ + "\"}"))
                .andExpect(jsonPath("$.ultimoNsu").value(42)).andExpect(jsonPath("$.possuiCertificado").value(true))
                .andExpect(jsonPath("$.razaoSocial").value("MERCADO EXEMPLO LTDA"));
        // After the resave the stored password is unchanged and is not the plain text that was
        // sent.
        assertThat(configuracaoRepository.findByCnpj(CNPJ).orElseThrow().getCertificadoSenha())
                .isEqualTo(gravada.getCertificadoSenha()).isNotEqualTo("senha123");

        mockMvc.perform(get("/v1/sefaz/configuracao")).andExpect(jsonPath("$.length()").value(2));
        // Selecting the second company clears the flag on the first.
        mockMvc.perform(post("/v1/sefaz/configuracao/44555666000199/selecionar")).andExpect(status().isOk());
        mockMvc.perform(get("/v1/sefaz/configuracao/" + CNPJ)).andExpect(jsonPath("$.selecionado").value(false));
        // Deleting the selected company passes the selection back to the remaining one.
        mockMvc.perform(delete("/v1/sefaz/configuracao/44555666000199")).andExpect(status().isOk());
        mockMvc.perform(get("/v1/sefaz/configuracao/" + CNPJ)).andExpect(jsonPath("$.selecionado").value(true));
        // A deleted CNPJ is answered with 404 and code -2.
        mockMvc.perform(get("/v1/sefaz/configuracao/44555666000199"))
                .andExpect(status().isNotFound()).andExpect(jsonPath("$.erro.codigo").value(-2));
    }

    @Test
    void consultaCnpjNoSubstitutoDaBrasilApi() throws Exception {
        // A punctuated CNPJ is accepted, and the reply uses the snake_case razao_social field. A
        // three-digit value gets 404 with code -1, while a well-formed but unknown CNPJ gets 404
        // with code -2.
        mockMvc.perform(get("/v1/sefaz/cnpj/11.222.333.0001-81"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.razao_social").value("MERCADO EXEMPLO LTDA"));
        mockMvc.perform(get("/v1/sefaz/cnpj/123"))
                .andExpect(status().isNotFound()).andExpect(jsonPath("$.erro.codigo").value(-1));
        mockMvc.perform(get("/v1/sefaz/cnpj/99999999000191"))
                .andExpect(status().isNotFound()).andExpect(jsonPath("$.erro.codigo").value(-2));
    }

    @Test
    void sincronizacaoBaixaDocumentosAvancaNsuERespeitaSefaz() throws Exception {
        // Compra com acentos e 50 eventos: 51 documentos, um a mais que uma resposta da SEFAZ.
        Files.writeString(DOCUMENTOS_SEFAZ.resolve("01-compra.xml"),
                Files.readString(xml("nfe-compra.xml").toPath()).replace("ARROZ 5KG", "AÇÚCAR SÃO JOÃO"));
        // i runs from 2 to 51 and is zero-padded to two digits, giving 50 event files after
        // 01-compra.xml.
        for (int i = 2; i <= 51; i++) {
            Files.copy(xml("cancelamento.xml").toPath(), DOCUMENTOS_SEFAZ.resolve(String.format("%02d-evento.xml", i)));
        }
        try {
            ConfiguracaoSefaz config = configurarEmpresa(dto -> dto.setRazaoSocial("Mercado A/B"));
            // The slash in the razão social becomes an underscore in the folder name, so "Mercado
            // A/B" is stored as "<CNPJ> - Mercado A_B".
            Path empresa = Path.of(config.getCaminhoArmazenamentoXml(), CNPJ + " - Mercado A_B");
            // Folder creation is a separate scheduler step: xmls receives notes and eventos
            // receives events.
            sefazScheduler.inicializarDiretorios();
            assertThat(empresa.resolve("xmls")).isDirectory();
            assertThat(empresa.resolve("eventos")).isDirectory();

            // The first manual sync processes 50 of the 51 documents.
            mockMvc.perform(post("/v1/sefaz/integracao/" + CNPJ + "/sincronizar"))
                    .andExpect(status().isOk()).andExpect(jsonPath("$.quantidadeProcessada").value(50));
            // Gravado em UTF-8, como o XML declara, qualquer que seja o charset padrão.
            assertThat(Files.readString(empresa.resolve("xmls/000000000000001-procNFe_v4.00.xsd.xml")))
                    .contains("NFe31261244555666000199550020000567891876543210", "AÇÚCAR SÃO JOÃO");
            // Files are named by NSU padded to 15 digits plus the schema name, so NSU 2 gives
            // 000000000000002-procEventoNFe_v1.00.xsd.xml.
            assertThat(empresa.resolve("eventos/000000000000002-procEventoNFe_v1.00.xsd.xml")).exists();
            // Only the purchase note becomes a file record, with status PENDENTE; the 50 events
            // add none.
            assertThat(arquivoRepository.findAll()).singleElement()
                    .satisfies(a -> assertThat(a.getStatus()).isEqualTo(StatusArquivo.PENDENTE));
            // O cursor fica no último NSU recebido (ultNSU), não no maior disponível (maxNSU).
            assertThat(configuracaoRepository.findByCnpj(CNPJ).orElseThrow().getUltimoNsu()).isEqualTo(50L);

            // An immediate second manual call is refused with code -11.
            mockMvc.perform(post("/v1/sefaz/integracao/" + CNPJ + "/sincronizar"))
                    .andExpect(status().isBadRequest()).andExpect(jsonPath("$.erro.codigo").value(-11));

            // Agendada, depois do intervalo: o documento que faltava; na seguinte, nada novo (137).
            recuarUltimaConsulta(61);
            // With the last query 61 minutes back, the scheduler queries again and fetches NSU 51.
            sefazScheduler.executarIntegracaoSefaz();
            assertThat(empresa.resolve("eventos/000000000000051-procEventoNFe_v1.00.xsd.xml")).exists();
            recuarUltimaConsulta(61);
            // The next run finds nothing new, and the query details keep status 137.
            sefazScheduler.executarIntegracaoSefaz();
            assertThat(configuracaoRepository.findByCnpj(CNPJ).orElseThrow().getDetalhesUltimaConsulta()).contains("137");

            // Nova consulta logo depois de um 137: rejeição 656, que suspende a empresa por uma hora.
            recuarUltimaConsulta(10);
            // The manual call returns 400 with code -12. The company then holds the rejection text
            // and a release time about an hour ahead.
            mockMvc.perform(post("/v1/sefaz/integracao/" + CNPJ + "/sincronizar"))
                    .andExpect(status().isBadRequest()).andExpect(jsonPath("$.erro.codigo").value(-12));
            ConfiguracaoSefaz suspensa = configuracaoRepository.findByCnpj(CNPJ).orElseThrow();
            assertThat(suspensa.getUltimoErroSefaz()).contains("Consumo Indevido");
            assertThat(suspensa.getDataHoraLiberacaoSefaz()).isAfter(LocalDateTime.now().plusMinutes(55));
            // While the company is suspended, a call with false throws as well.
            assertThatThrownBy(() -> integracaoService.sincronizarNotas(CNPJ, false)).hasMessageContaining("suspensa");
        } finally {
            // Empties the shared folder so other tests start without SEFAZ documents.
            esvaziar(DOCUMENTOS_SEFAZ);
        }
    }

    @Test
    void sincronizacaoRespeitaInativaIntervaloMinimoEErroDeCertificado() throws Exception {
        // For an inactive company, a call with true throws, while a call with false just returns
        // zero.
        configurarEmpresa(dto -> dto.setAtivo(false));
        assertThatThrownBy(() -> integracaoService.sincronizarNotas(CNPJ, true))
                .isInstanceOf(ValidacaoException.class).hasMessageContaining("inativa");
        assertThat(integracaoService.sincronizarNotas(CNPJ, false)).isZero();

        // Intervalo gravado abaixo de 60 minutos vale como 60 na consulta automática.
        ConfiguracaoSefaz config = configurarEmpresa(dto -> dto.setAtivo(true));
        // Set on the entity directly, because saving 15 through the endpoint came back as 60.
        config.setIntervaloConsultaMinutos(15);
        config.setDataUltimaConsulta(LocalDateTime.now().minusMinutes(30));
        configuracaoRepository.save(config);
        // Thirty minutes is past 15 but not past 60, so the call returns zero and no query details
        // are written.
        assertThat(integracaoService.sincronizarNotas(CNPJ, false)).isZero();
        assertThat(configuracaoRepository.findByCnpj(CNPJ).orElseThrow().getDetalhesUltimaConsulta()).isNull();

        // A wrong password makes the keystore unreadable. After moving the last query back 10
        // minutes, the call with true throws and leaves an error text on the company.
        configurarEmpresa(dto -> dto.setCertificadoSenha("senha-errada"));
        recuarUltimaConsulta(10);
        assertThatThrownBy(() -> integracaoService.sincronizarNotas(CNPJ, true)).isInstanceOf(ValidacaoException.class);
        assertThat(configuracaoRepository.findByCnpj(CNPJ).orElseThrow().getUltimoErroSefaz()).isNotBlank();
    }
}
