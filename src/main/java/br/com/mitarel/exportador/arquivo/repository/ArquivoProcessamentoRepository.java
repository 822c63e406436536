/*
 * Spring Data JPA repository for ArquivoProcessamento rows, keyed by a String id, that mixes
 * derived queries, JPQL queries and native SQL. Scope filtering works by matching caminho against
 * two LIKE patterns, compras and vendas, and always leaves out rows with ocultado = true. The
 * native modifying queries go straight to the table without the entity cache. Each returns the
 * number of affected rows, and ArquivoProcessamentoService reads that number to tell an insert or
 * update apart from a skip. Paging comes from a Pageable, and the list-returning methods give back
 * only the requested slice.
 */
package br.com.mitarel.exportador.arquivo.repository;

import br.com.mitarel.exportador.arquivo.entity.ArquivoProcessamento;
import br.com.mitarel.exportador.arquivo.enums.StatusArquivo;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ArquivoProcessamentoRepository extends JpaRepository<ArquivoProcessamento, String> {

    /**
     * Returns a List rather than a Page, so only the slice is loaded and no total count is
     * queried.
     */
    List<ArquivoProcessamento> findByStatus(StatusArquivo status, Pageable pageable);

    Optional<ArquivoProcessamento> findByHashArquivo(String hashArquivo);

    Optional<ArquivoProcessamento> findByHashConteudo(String hashConteudo);

    /**
     * caminho is the conflict key of insertOrIgnore, so at most one row should match; the service
     * stores it already normalized.
     */
    Optional<ArquivoProcessamento> findByCaminho(String caminho);
    boolean existsByHashArquivo(String hashArquivo);
    boolean existsByHashConteudo(String hashConteudo);

    // Verifica hash duplicado excluindo o próprio registro.
    boolean existsByHashArquivoAndIdNot(String hashArquivo, String id);
    boolean existsByHashConteudoAndIdNot(String hashConteudo, String id);

    /**
     * Unlike findByStatus, this matches any of several statuses in one query.
     */
    @Query("SELECT a FROM ArquivoProcessamento a WHERE a.status IN (:statuses)")
    List<ArquivoProcessamento> findByStatusIn(@Param("statuses") List<StatusArquivo> statuses, Pageable pageable);

    /**
     * Derived count in which both status and the ocultado flag must match exactly.
     */
    long countByStatusAndOcultado(StatusArquivo status, boolean ocultado);

    // Conta apenas arquivos não ocultos cujo caminho casa com um dos padrões informados
    @Query("SELECT COUNT(a) FROM ArquivoProcessamento a WHERE a.status = :status AND a.ocultado = false AND (a.caminho LIKE :comprasPattern OR a.caminho LIKE :vendasPattern)")
    long countByStatusAndCaminhos(@Param("status") StatusArquivo status,
                                  @Param("comprasPattern") String comprasPattern,
                                  @Param("vendasPattern") String vendasPattern);

    // Lista por status filtrando pelos mesmos padrões de abrangência
    @Query("SELECT a FROM ArquivoProcessamento a WHERE a.status = :status AND a.ocultado = false AND (a.caminho LIKE :comprasPattern OR a.caminho LIKE :vendasPattern)")
    List<ArquivoProcessamento> findByStatusAndCaminhos(@Param("status") StatusArquivo status,
                                                        @Param("comprasPattern") String comprasPattern,
                                                        @Param("vendasPattern") String vendasPattern,
                                                        Pageable pageable);

    // Lista com filtros combinados: status, nome do arquivo (substring) e abrangência
    @Query("SELECT a FROM ArquivoProcessamento a WHERE a.ocultado = false " +
           "AND (:status IS NULL OR a.status = :status) " +
           "AND (CAST(:nomeArquivo AS string) IS NULL OR LOWER(a.nomeArquivo) LIKE LOWER(CAST(:nomeArquivo AS string))) " +
           "AND (a.caminho LIKE :comprasPattern OR a.caminho LIKE :vendasPattern)")
    List<ArquivoProcessamento> findArquivosFiltrados(@Param("status") StatusArquivo status,
                                                      @Param("nomeArquivo") String nomeArquivo,
                                                      @Param("comprasPattern") String comprasPattern,
                                                      @Param("vendasPattern") String vendasPattern,
                                                      Pageable pageable);

    // Inserção via ON CONFLICT: retorna 1 se inseriu (novo arquivo), 0 se o caminho já existia (ignorado).
    @Modifying
    @Query(value = """
            INSERT INTO arquivo_processamento (id, nome_arquivo, caminho, status, tentativas, encontrado_em)
            VALUES (:id, :nomeArquivo, :caminho, :status, :tentativas, :encontradoEm)
            ON CONFLICT (caminho) DO NOTHING
            """, nativeQuery = true)
    int insertOrIgnore(@Param("id")            String id,
                       @Param("nomeArquivo")   String nomeArquivo,
                       @Param("caminho")       String caminho,
                       @Param("status")        String status,
                       @Param("tentativas")    int tentativas,
                       @Param("encontradoEm")  LocalDateTime encontradoEm);

    // Grava hashArquivo somente se o registro ainda não tiver hash ou já tiver o mesmo valor.
    @Modifying
    @Query(value = """
            UPDATE arquivo_processamento SET hash_arquivo = :hashArquivo
            WHERE id = :id AND (hash_arquivo IS NULL OR hash_arquivo = :hashArquivo)
            """, nativeQuery = true)
    int atualizarHashArquivoSeguro(@Param("id") String id, @Param("hashArquivo") String hashArquivo);

    /**
     * Same write-once rule as atualizarHashArquivoSeguro, applied to hash_conteudo.
     */
    @Modifying
    @Query(value = """
            UPDATE arquivo_processamento SET hash_conteudo = :hashConteudo
            WHERE id = :id AND (hash_conteudo IS NULL OR hash_conteudo = :hashConteudo)
            """, nativeQuery = true)
    int atualizarHashConteudoSeguro(@Param("id") String id, @Param("hashConteudo") String hashConteudo);
}
