/*
 * Recognises and reads the XML files that undo notes: NF-e cancellation events (tpEvento 110111,
 * or 110112 for cancellation by substitution; root procEventoNFe, evento or envEvento) and number
 * voids (inutilização; root procInutNFe or inutNFe). Anything else, including files that are not
 * XML, is not a cancellation and is left to XmlNfeParser.
 */
package br.com.mitarel.exportador.xml.parser;

import static br.com.mitarel.exportador.xml.parser.XmlNfeParser.data;
import static br.com.mitarel.exportador.xml.parser.XmlNfeParser.lerDocumento;
import static br.com.mitarel.exportador.xml.parser.XmlNfeParser.primeiro;
import static br.com.mitarel.exportador.xml.parser.XmlNfeParser.texto;

import br.com.mitarel.exportador.xml.dto.CancelamentoDTO;

import java.io.File;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

/**
 * Holds only constant sets, so one bean can serve concurrent callers; isCancelamento and parsear
 * each parse the file from disk again.
 */
@Component
public class XmlCancelamentoParser {

    /**
     * Root names are compared by local name, which carries no namespace prefix because
     * lerDocumento parses namespace-aware.
     */
    private static final Set<String> RAIZES_EVENTO = Set.of("procEventoNFe", "evento", "envEvento");
    private static final Set<String> RAIZES_INUTILIZACAO = Set.of("procInutNFe", "inutNFe");
    /**
     * In isCancelamento a missing tpEvento gives texto a null, and contains on a Set.of set throws
     * NullPointerException for null; the catch turns that into false.
     */
    private static final Set<String> EVENTOS_CANCELAMENTO = Set.of("110111", "110112");

    public boolean isCancelamento(File arquivo) {
        try {
            Element raiz = lerDocumento(arquivo).getDocumentElement();
            if (RAIZES_INUTILIZACAO.contains(raiz.getLocalName())) {
                return true;
            }
            // getElementsByTagNameNS lists elements in document order, so the first infEvento at
            // any depth below the root is the one read.
            Element infEvento = primeiro(raiz, "infEvento");
            return RAIZES_EVENTO.contains(raiz.getLocalName())
                    && infEvento != null
                    && EVENTOS_CANCELAMENTO.contains(texto(infEvento, "tpEvento"));
        } catch (Exception e) {
            // Any failure, from an unreadable file to a missing tag, answers false, so this check
            // never throws.
            return false;
        }
    }

    /**
     * Unlike isCancelamento, errors propagate here: parse failures from lerDocumento, and
     * IllegalArgumentException for a missing infEvento or a bad key.
     */
    public CancelamentoDTO parsear(File arquivo) throws Exception {
        Element raiz = lerDocumento(arquivo).getDocumentElement();
        if (RAIZES_INUTILIZACAO.contains(raiz.getLocalName())) {
            return parsearInutilizacao(raiz);
        }
        Element infEvento = primeiro(raiz, "infEvento");
        if (infEvento == null) {
            throw new IllegalArgumentException("XML não contém evento de cancelamento nem inutilização: " + arquivo.getName());
        }

        // Chave de 44 dígitos: modelo nas posições 21-22, série em 23-25 e número em 26-34.
        String chave = texto(infEvento, "chNFe");
        // The length check guards the substring calls below, which would throw
        // StringIndexOutOfBoundsException on a shorter key.
        if (chave == null || chave.length() != 44) {
            throw new IllegalArgumentException("Chave da NF-e ausente ou inválida no evento: " + chave);
        }
        // substring(25, 34) takes the nine digits at 0-based positions 25 to 33; the regex drops
        // leading zeros but keeps one digit, so 000001234 becomes 1234 and 000000000 becomes 0.
        String numero = chave.substring(25, 34).replaceFirst("^0+(?=.)", "");

        // One note is cancelled, so the start and end numbers are equal; serie comes from the key
        // with its leading zeros, while an inutilização takes serie from its tag as written.
        return CancelamentoDTO.builder()
                .tipoCancelamento("CANCELAMENTO")
                .cnpjEmitente(texto(infEvento, "CNPJ"))
                .chaveNfe(chave)
                .modelo(chave.substring(20, 22))
                .serie(chave.substring(22, 25))
                .numeroNfInicio(numero)
                .numeroNfFim(numero)
                .justificativa(texto(infEvento, "detEvento/xJust"))
                .protocolo(texto(infEvento, "detEvento/nProt"))
                .chaveEventoCancelamento(infEvento.getAttribute("Id"))
                .dataCancelamento(data(texto(infEvento, "dhEvento")))
                .origemCadastro("EXPORTADOR")
                .build();
    }

    private CancelamentoDTO parsearInutilizacao(Element raiz) {
        // Works for both roots, because primeiro returns the root itself when it is inutNFe;
        // searching below inutNFe keeps the request's infInut apart from the one inside
        // retInutNFe.
        Element inutNFe = primeiro(raiz, "inutNFe");
        Element pedido = inutNFe != null ? primeiro(inutNFe, "infInut") : null;
        if (pedido == null) {
            throw new IllegalArgumentException("XML de inutilização sem infInut.");
        }
        // O retorno (retInutNFe/infInut) só existe no arquivo processado (procInutNFe).
        Element retInutNFe = primeiro(raiz, "retInutNFe");
        Element retorno = retInutNFe != null ? primeiro(retInutNFe, "infInut") : null;

        // texto reads only direct children of infInut; protocol and date stay null for a bare
        // inutNFe.
        return CancelamentoDTO.builder()
                .tipoCancelamento("INUTILIZACAO")
                .cnpjEmitente(texto(pedido, "CNPJ"))
                .serie(texto(pedido, "serie"))
                .modelo(texto(pedido, "mod"))
                .numeroNfInicio(texto(pedido, "nNFIni"))
                .numeroNfFim(texto(pedido, "nNFFin"))
                .justificativa(texto(pedido, "xJust"))
                .protocolo(retorno != null ? texto(retorno, "nProt") : null)
                .dataCancelamento(retorno != null ? data(texto(retorno, "dhRecbto")) : null)
                .origemCadastro("EXPORTADOR")
                .build();
    }
}
