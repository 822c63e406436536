/*
 * Plain unit tests of the NFe and cancellation parsers, without Spring. The NFe parser reads
 * company settings from a mocked repository holding one selected company, and the tests expect the
 * movement direction and counterparty to depend on whether that company issued the note and on
 * tpNF. Fixtures come from src/test/resources/xml, some edited into a temporary file.
 */
package br.com.mitarel.exportador.xml.parser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;
import br.com.mitarel.exportador.xml.dto.CancelamentoDTO;
import br.com.mitarel.exportador.xml.dto.MovimentoEstoqueDTO;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlParsersTest {

    private final ConfiguracaoSefazRepository repositorio = mock(ConfiguracaoSefazRepository.class);
    private final XmlNfeParser nfeParser = new XmlNfeParser(repositorio);
    private final XmlCancelamentoParser cancelamentoParser = new XmlCancelamentoParser();

    /**
     * JUnit creates a new instance per test by default, so this stub is in place before each test.
     */
    XmlParsersTest() {
        when(repositorio.findAll()).thenReturn(List.of(
                ConfiguracaoSefaz.builder().cnpj("11.222.333/0001-81").selecionado(true).build()));
    }

    private static File xml(String nome) {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        return new File("src/test/resources/xml/" + nome);
    }

    @Test
    void vendaDaEmpresaViraSaidaComDestinatarioEItens() throws Exception {
        MovimentoEstoqueDTO venda = nfeParser.parsear(xml("nfe-venda.xml"));

        // The selected company issued this note, so it is a SAIDA whose counterparty is the
        // recipient.
        assertThat(venda.getTipo()).isEqualTo("SAIDA");
        assertThat(venda.getNomeFornecedorCliente()).isEqualTo("JOAO DA SILVA");
        assertThat(venda.getChaveNfe()).isEqualTo("35261211222333000181650010000012341123456789");
        assertThat(venda.getNumeroDocumento()).isEqualTo("1234");
        assertThat(venda.getModelo()).isEqualTo("65");
        assertThat(venda.getDataEmissao()).isEqualTo(LocalDate.of(2026, 12, 18));
        assertThat(venda.getStatus()).isEqualTo("100");
        // isEqualByComparingTo ignores scale, so 58.9 and 58.90 both match.
        assertThat(venda.getValorTotal()).isEqualByComparingTo("58.90");
        assertThat(venda.getObservacoes()).isEqualTo("Venda balcao");
        assertThat(venda.getItens()).hasSize(2);
        assertThat(venda.getItens().get(0).getQuantidade()).isEqualByComparingTo("2");
        assertThat(venda.getItens().get(0).getValorDesconto()).isEqualByComparingTo(BigDecimal.ONE);
        assertThat(venda.getItens().get(1).getNumeroItem()).isEqualTo(2);
    }

    @Test
    void notaDeTerceiroViraCompraEDevolucaoDaEmpresaViraEntrada(@TempDir Path pasta) throws Exception {
        MovimentoEstoqueDTO compra = nfeParser.parsear(xml("nfe-compra.xml"));
        // A note from another issuer becomes ENTRADA, with the supplier as counterparty and the
        // freight value read.
        assertThat(compra.getTipo()).isEqualTo("ENTRADA");
        assertThat(compra.getNomeFornecedorCliente()).isEqualTo("DISTRIBUIDORA MODELO S/A");
        assertThat(compra.getValorFrete()).isEqualByComparingTo("35.50");

        // Built from the sale with tpNF changed from 1 to 0 and infProt renamed, giving an own
        // note with no protocol.
        Path entradaPropria = pasta.resolve("entrada.xml");
        Files.writeString(entradaPropria, Files.readString(xml("nfe-venda.xml").toPath())
                .replace("<tpNF>1</tpNF>", "<tpNF>0</tpNF>").replace("infProt", "outro"));
        MovimentoEstoqueDTO entrada = nfeParser.parsear(entradaPropria.toFile());
        assertThat(entrada.getTipo()).isEqualTo("ENTRADA");
        assertThat(entrada.getNomeFornecedorCliente()).isEqualTo("JOAO DA SILVA");
        // Without infProt there is no status, so it comes back null.
        assertThat(entrada.getStatus()).isNull();
    }

    @Test
    void arquivoQueNaoENfeFalhaComMensagem() {
        // Unparseable XML and XML without infNFe fail with different messages.
        assertThatThrownBy(() -> nfeParser.parsear(xml("invalido.xml")))
                .hasMessageContaining("não é um XML válido");
        assertThatThrownBy(() -> nfeParser.parsear(xml("cancelamento.xml")))
                .hasMessageContaining("infNFe ausente");
    }

    @Test
    void reconheceSomenteCancelamentoEInutilizacao() {
        // isCancelamento answers true or false for every fixture, including the unparseable one,
        // instead of throwing.
        assertThat(cancelamentoParser.isCancelamento(xml("cancelamento.xml"))).isTrue();
        assertThat(cancelamentoParser.isCancelamento(xml("inutilizacao.xml"))).isTrue();
        assertThat(cancelamentoParser.isCancelamento(xml("carta-correcao.xml"))).isFalse();
        assertThat(cancelamentoParser.isCancelamento(xml("nfe-venda.xml"))).isFalse();
        assertThat(cancelamentoParser.isCancelamento(xml("invalido.xml"))).isFalse();
    }

    @Test
    void cancelamentoLeNumeroSerieEModeloDaChave() throws Exception {
        // In the event's access key, the digits after the 14-digit CNPJ give model 65, series 001
        // and number 000001234. The parser returns the number as 1234, with start and end equal,
        // while the series keeps its zeros.
        CancelamentoDTO cancelamento = cancelamentoParser.parsear(xml("cancelamento.xml"));

        assertThat(cancelamento.getTipoCancelamento()).isEqualTo("CANCELAMENTO");
        assertThat(cancelamento.getCnpjEmitente()).isEqualTo("11222333000181");
        assertThat(cancelamento.getModelo()).isEqualTo("65");
        assertThat(cancelamento.getSerie()).isEqualTo("001");
        assertThat(cancelamento.getNumeroNfInicio()).isEqualTo("1234");
        assertThat(cancelamento.getNumeroNfFim()).isEqualTo("1234");
        assertThat(cancelamento.getProtocolo()).isEqualTo("135260000001234");
        assertThat(cancelamento.getJustificativa()).startsWith("Venda cancelada");
        assertThat(cancelamento.getChaveEventoCancelamento()).isEqualTo("ID1101113526121122233300018165001000001234112345678901");
        assertThat(cancelamento.getDataCancelamento()).isEqualTo(LocalDate.of(2026, 12, 18));
    }

    @Test
    void inutilizacaoLeFaixaEProtocoloDoRetorno() throws Exception {
        // For inutilização the range 1300 to 1310 and the unpadded series 1 are read from the
        // request, and the protocol comes from the return.
        CancelamentoDTO inutilizacao = cancelamentoParser.parsear(xml("inutilizacao.xml"));

        assertThat(inutilizacao.getTipoCancelamento()).isEqualTo("INUTILIZACAO");
        assertThat(inutilizacao.getNumeroNfInicio()).isEqualTo("1300");
        assertThat(inutilizacao.getNumeroNfFim()).isEqualTo("1310");
        assertThat(inutilizacao.getSerie()).isEqualTo("1");
        assertThat(inutilizacao.getModelo()).isEqualTo("65");
        assertThat(inutilizacao.getProtocolo()).isEqualTo("135260000009999");
        assertThat(inutilizacao.getDataCancelamento()).isEqualTo(LocalDate.of(2026, 12, 16));
        assertThat(inutilizacao.getOrigemCadastro()).isEqualTo("EXPORTADOR");
    }
}
