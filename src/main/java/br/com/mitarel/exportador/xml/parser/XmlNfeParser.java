/*
 * Reads an NF-e or NFC-e (root nfeProc or NFe) into a MovimentoEstoqueDTO with its items. The
 * movement type is seen from the selected company: a note it issued is a SAIDA or ENTRADA by
 * ide/tpNF, any other note is a purchase (ENTRADA). Elements are matched by local name, so the
 * portal namespace may be present or not.
 */
package br.com.mitarel.exportador.xml.parser;

import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;
import br.com.mitarel.exportador.xml.dto.MovimentoEstoqueDTO;
import br.com.mitarel.exportador.xml.dto.MovimentoItemDTO;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Component
@RequiredArgsConstructor
public class XmlNfeParser {

    private final ConfiguracaoSefazRepository configuracaoRepository;

    public MovimentoEstoqueDTO parsear(File arquivo) throws Exception {
        Document documento;
        try {
            documento = lerDocumento(arquivo);
        } catch (Exception e) {
            throw new IllegalArgumentException("Arquivo não é um XML válido: " + arquivo.getName());
        }
        Element infNFe = primeiro(documento.getDocumentElement(), "infNFe");
        if (infNFe == null) {
            throw new IllegalArgumentException("XML não contém uma NF-e (infNFe ausente): " + arquivo.getName());
        }

        String cnpjEmitente = texto(infNFe, "emit/CNPJ");
        String cpfCnpjEmitente = cnpjEmitente != null ? cnpjEmitente : texto(infNFe, "emit/CPF");
        String cnpjEmpresa = configuracaoRepository.findAll().stream()
                .filter(c -> c.getSelecionado() != null && c.getSelecionado())
                .map(ConfiguracaoSefaz::getCnpj)
                .findFirst()
                .map(c -> c.replaceAll("\\D", ""))
                .orElse(null);

        // Nota emitida pela própria empresa: tpNF 1 = saída, 0 = entrada; a outra parte é o destinatário.
        // Nota de terceiros: compra (entrada), e a outra parte é o emitente.
        boolean emitidaPelaEmpresa = cpfCnpjEmitente != null && cpfCnpjEmitente.replaceAll("\\D", "").equals(cnpjEmpresa);
        String tipo = emitidaPelaEmpresa && !"0".equals(texto(infNFe, "ide/tpNF")) ? "SAIDA" : "ENTRADA";
        String nomeOutraParte = emitidaPelaEmpresa ? texto(infNFe, "dest/xNome") : texto(infNFe, "emit/xNome");

        String dataEmissao = texto(infNFe, "ide/dhEmi");
        if (dataEmissao == null) {
            dataEmissao = texto(infNFe, "ide/dEmi");
        }
        Element infProt = primeiro(documento.getDocumentElement(), "infProt");
        String id = infNFe.getAttribute("Id");

        return MovimentoEstoqueDTO.builder()
                .origemCadastro("EXPORTADOR")
                .origem("XML")
                .tipo(tipo)
                .nomeFornecedorCliente(nomeOutraParte)
                .numeroDocumento(texto(infNFe, "ide/nNF"))
                .serie(texto(infNFe, "ide/serie"))
                .modelo(texto(infNFe, "ide/mod"))
                .dataEmissao(data(dataEmissao))
                .naturezaOperacao(texto(infNFe, "ide/natOp"))
                .chaveNfe(id.startsWith("NFe") ? id.substring(3) : id)
                .status(infProt != null ? texto(infProt, "cStat") : null)
                .cpfCnpjEmitente(cpfCnpjEmitente)
                .inscricaoEstadualEmitente(texto(infNFe, "emit/IE"))
                .observacoes(texto(infNFe, "infAdic/infCpl"))
                .valorFrete(valor(texto(infNFe, "total/ICMSTot/vFrete")))
                .valorSeguro(valor(texto(infNFe, "total/ICMSTot/vSeg")))
                .valorDesconto(valor(texto(infNFe, "total/ICMSTot/vDesc")))
                .valorTotal(valor(texto(infNFe, "total/ICMSTot/vNF")))
                .itens(itens(infNFe))
                .build();
    }

    private List<MovimentoItemDTO> itens(Element infNFe) {
        List<MovimentoItemDTO> itens = new ArrayList<>();
        for (Element det : filhos(infNFe, "det")) {
            String nItem = det.getAttribute("nItem");
            itens.add(MovimentoItemDTO.builder()
                    .numeroItem(nItem.isBlank() ? null : Integer.valueOf(nItem))
                    .codigoProduto(texto(det, "prod/cProd"))
                    .codigoBarras(texto(det, "prod/cEAN"))
                    .descricao(texto(det, "prod/xProd"))
                    .ncm(texto(det, "prod/NCM"))
                    .cfop(texto(det, "prod/CFOP"))
                    .unidade(texto(det, "prod/uCom"))
                    .quantidade(valor(texto(det, "prod/qCom")))
                    .valorUnitario(valor(texto(det, "prod/vUnCom")))
                    .valorTotal(valor(texto(det, "prod/vProd")))
                    .valorDesconto(valor(texto(det, "prod/vDesc")))
                    .build());
        }
        return itens;
    }

    static Document lerDocumento(File arquivo) throws Exception {
        DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
        fabrica.setNamespaceAware(true);
        return fabrica.newDocumentBuilder().parse(arquivo);
    }

    /**
     * Primeiro elemento com o nome local informado em qualquer nível abaixo de base (ou ela mesma).
     */
    static Element primeiro(Element base, String nome) {
        if (nome.equals(base.getLocalName())) {
            return base;
        }
        NodeList lista = base.getElementsByTagNameNS("*", nome);
        return lista.getLength() > 0 ? (Element) lista.item(0) : null;
    }

    /**
     * Texto do elemento no caminho relativo a base, como "ide/nNF", descendo pelos filhos diretos;
     * null quando algum passo não existe.
     */
    static String texto(Element base, String caminho) {
        Element atual = base;
        for (String passo : caminho.split("/")) {
            List<Element> encontrados = filhos(atual, passo);
            if (encontrados.isEmpty()) {
                return null;
            }
            atual = encontrados.get(0);
        }
        return atual.getTextContent().trim();
    }

    static List<Element> filhos(Element pai, String nome) {
        List<Element> encontrados = new ArrayList<>();
        for (Node no = pai.getFirstChild(); no != null; no = no.getNextSibling()) {
            if (no instanceof Element elemento && nome.equals(elemento.getLocalName())) {
                encontrados.add(elemento);
            }
        }
        return encontrados;
    }

    /**
     * Data (yyyy-MM-dd) do início de um dhEmi/dhEvento com hora e fuso, ou de um dEmi.
     */
    static LocalDate data(String valor) {
        return valor != null && valor.length() >= 10 ? LocalDate.parse(valor.substring(0, 10)) : null;
    }

    private static BigDecimal valor(String valor) {
        return valor != null && !valor.isBlank() ? new BigDecimal(valor) : null;
    }
}
