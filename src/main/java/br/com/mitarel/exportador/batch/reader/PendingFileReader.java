/*
 * Supplies pending records one at a time. It loads pages of up to 100 records in PENDENTE or
 * REPROCESSAMENTO and iterates over them. When a page is used up it queries again, always from
 * page 0, so it relies on handled records leaving those statuses; records already read in this
 * step, whose chunk may not be written yet, are left out. An empty result returns null, which
 * ends the step.
 */
package br.com.mitarel.exportador.batch.reader;

import br.com.mitarel.exportador.arquivo.entity.ArquivoProcessamento;
import br.com.mitarel.exportador.arquivo.enums.StatusArquivo;
import br.com.mitarel.exportador.arquivo.repository.ArquivoProcessamentoRepository;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.core.configuration.annotation.StepScope;
import org.springframework.batch.item.ItemReader;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@StepScope
public class PendingFileReader implements ItemReader<ArquivoProcessamento> {

    private static final Logger log = LoggerFactory.getLogger(PendingFileReader.class);

    private final ArquivoProcessamentoRepository repository;

    /**
     * Holds the current page. It is null until the first read of each step execution, since the
     * bean is step-scoped.
     */
    private Iterator<ArquivoProcessamento> iterador;

    /**
     * Ids already returned in this step execution, so a re-query does not read them again.
     */
    private final Set<String> lidos = new HashSet<>();

    @Override
    public ArquivoProcessamento read() {
        if (iterador == null || !iterador.hasNext()) {
            List<ArquivoProcessamento> pendentes = repository.findByStatusIn(
                    List.of(StatusArquivo.PENDENTE, StatusArquivo.REPROCESSAMENTO),
                    PageRequest.of(0, 100)
            ).stream().filter(a -> lidos.add(a.getId())).toList();

            if (pendentes.isEmpty()) {
                return null; // Sem mais itens
            }

            log.info("Reader: {} arquivos pendentes carregados", pendentes.size());
            iterador = pendentes.iterator();
        }

        // Only reached with a freshly loaded non-empty page or an iterator that still has items,
        // so next is always called here.
        return iterador.hasNext() ? iterador.next() : null;
    }
}
