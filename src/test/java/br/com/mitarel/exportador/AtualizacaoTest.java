/*
 * Integration tests for the update flow: an installer dropped into RELEASES is what verification
 * finds, and the local update server appends feedback lines to feedback.jsonl, which the tests
 * read. Download, check and install run in the background, so the tests poll obterProgressoAtual
 * until a final status and poll for the feedback file. After each test the releases folder is
 * emptied, the feedback file deleted and the progress reset, so every test starts from IDLE.
 */
package br.com.mitarel.exportador;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.mitarel.exportador.atualizacao.dto.ProgressoAtualizacaoSaidaDTO;
import br.com.mitarel.exportador.atualizacao.service.AtualizacaoExportadorService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class AtualizacaoTest extends BaseIntegracao {

    /**
     * Its version, 1.0.5, is above the current 1.0.4 that the first test asserts, so verification
     * offers it.
     */
    private static final Path INSTALADOR = RELEASES.resolve("setup-stocka-exportador-1.0.5.exe");
    private static final Path FEEDBACK = PASTA.resolve("feedback.jsonl");
    /**
     * End states; esperarFim keeps polling while the status is anything else.
     */
    private static final Set<String> FINAIS = Set.of("CONCLUIDO", "CANCELADO", "ERRO");

    @Autowired
    private AtualizacaoExportadorService atualizacaoService;

    @AfterEach
    void limparReleases() throws Exception {
        esvaziar(RELEASES);
        Files.deleteIfExists(FEEDBACK);
        atualizacaoService.resetarProgresso();
    }

    /**
     * Up to 100 polls of 100 ms, about ten seconds, then returns whatever progress there is, so a
     * stuck update fails the status assertion instead of hanging the test.
     */
    private ProgressoAtualizacaoSaidaDTO esperarFim() throws Exception {
        for (int i = 0; i < 100 && !FINAIS.contains(atualizacaoService.obterProgressoAtual().getStatus()); i++) {
            Thread.sleep(100);
        }
        return atualizacaoService.obterProgressoAtual();
    }

    /**
     * Waits up to about five seconds; if the file never appears, readAllLines throws
     * NoSuchFileException.
     */
    private List<String> feedbacks() throws Exception {
        for (int i = 0; i < 50 && !Files.exists(FEEDBACK); i++) {
            Thread.sleep(100);
        }
        return Files.readAllLines(FEEDBACK);
    }

    @Test
    void verificaBaixaConfereEExecutaAVersaoNova() throws Exception {
        // With RELEASES empty there is nothing to offer: verification answers 204 and start
        // returns false.
        mockMvc.perform(post("/v1/atualizacao/verificar")).andExpect(status().isNoContent());
        mockMvc.perform(post("/v1/atualizacao/iniciar")).andExpect(jsonPath("$").value(false));

        // An older installer beside the new one must not be chosen.
        Files.writeString(RELEASES.resolve("setup-stocka-exportador-1.0.3.exe"), "antiga");
        // This content is 17 bytes, which is the tamanhoBytes asserted below.
        Files.writeString(INSTALADOR, "#!/bin/sh\nexit 0\n");
        mockMvc.perform(post("/v1/atualizacao/verificar")).andExpect(status().isOk())
                .andExpect(jsonPath("$.versao").value("1.0.5")).andExpect(jsonPath("$.versaoAtual").value("1.0.4"))
                .andExpect(jsonPath("$.tamanhoBytes").value(17));
        mockMvc.perform(get("/v1/atualizacao/disponivel")).andExpect(jsonPath("$.versao").value("1.0.5"));

        mockMvc.perform(post("/v1/atualizacao/iniciar")).andExpect(jsonPath("$").value(true));
        // Só uma atualização por vez: a segunda chamada, com a primeira em andamento, é recusada.
        assertThat(atualizacaoService.iniciarAtualizacaoManual(null)).isFalse();

        ProgressoAtualizacaoSaidaDTO fim = esperarFim();
        // O instalador é um programa Windows: fora dele o passo de execução termina em ERRO.
        String esperado = fim.getStatus().equals("ERRO") ? "FALHA" : "INSTALADO_SUCESSO";
        assertThat(feedbacks()).anySatisfy(f -> assertThat(f).contains("\"versao\": \"1.0.5\"", esperado));
        assertThat(fim.getMensagem()).doesNotContain("SHA-256");

        mockMvc.perform(post("/v1/atualizacao/resetar")).andExpect(status().isOk());
        mockMvc.perform(get("/v1/atualizacao/progresso")).andExpect(jsonPath("$.status").value("IDLE"));
    }

    @Test
    void arquivoAlteradoDepoisDaVerificacaoFalhaNoSha256() throws Exception {
        Files.writeString(INSTALADOR, "original");
        atualizacaoService.verificarAtualizacaoDisponivel();
        Files.writeString(INSTALADOR, "adulterado");

        // Start is accepted; the mismatch shows only later, in the final progress and in a FALHA
        // feedback line.
        assertThat(atualizacaoService.iniciarAtualizacaoManual(null)).isTrue();
        ProgressoAtualizacaoSaidaDTO fim = esperarFim();
        assertThat(fim.getStatus()).isEqualTo("ERRO");
        assertThat(fim.getMensagem()).contains("SHA-256 não confere");
        assertThat(feedbacks()).anySatisfy(f -> assertThat(f).contains("FALHA", "SHA-256"));
    }

    @Test
    void modoSilenciosoComecaSozinhoDepoisDaVerificacao() throws Exception {
        Files.writeString(INSTALADOR, "silencioso");
        // A JSON file named after the installer plus .json sets the mode; with SILENCIOSO the
        // update begins without any call to iniciar.
        Files.writeString(RELEASES.resolve("setup-stocka-exportador-1.0.5.exe.json"), "{\"modo\": \"SILENCIOSO\"}");

        assertThat(atualizacaoService.verificarAtualizacaoDisponivel().getModoExecucao()).isEqualTo("SILENCIOSO");
        for (int i = 0; i < 50 && feedbacks().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertThat(feedbacks()).first().asString().contains("BAIXANDO");
        assertThat(feedbacks()).hasSize(2);
    }
}
