/*
 * Smoke checks on the running application: the export status starts with zero pending and zero
 * errors and SEFAZ off, both screen routes return the page that calls the status and SEFAZ
 * configuration endpoints, and a helper main prints the values of an enum that include NSU and
 * CHAVE.
 */
package br.com.mitarel.exportador;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.mitarel.exportador.sefaz.service.SefazTestCompile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

class InicializacaoTest extends BaseIntegracao {

    /**
     * A real HTTP client against the started server, used here to read a whole page body as a
     * string.
     */
    @Autowired
    private TestRestTemplate http;

    @Test
    void sobeContraPostgresComContagensZeradas() throws Exception {
        mockMvc.perform(get("/v1/exportacao/status"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.pendentes").value(0))
                .andExpect(jsonPath("$.erros").value(0))
                .andExpect(jsonPath("$.sefazAtiva").value(false));
    }

    @Test
    void rotasDaTelaAbremIndexHtml() {
        for (String rota : new String[] {"/monitoramento", "/configuracao"}) {
            // Both routes must return the same index page, so the same three markers are checked
            // for each: its title and its two API paths.
            String pagina = http.getForObject(rota, String.class);
            assertThat(pagina).contains("<title>Stocka Exportador</title>", "/v1/exportacao/status", "/v1/sefaz/configuracao");
        }
    }

    @Test
    void sefazTestCompileImprimeOsValoresDoEnum() {
        // System.out is swapped for a buffer and put back in finally, so later tests print
        // normally even if main throws.
        PrintStream original = System.out;
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        System.setOut(new PrintStream(saida));
        try {
            SefazTestCompile.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertThat(saida.toString()).contains("Enum Value: NSU", "Enum Value: CHAVE");
    }
}
