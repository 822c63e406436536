package br.com.mitarel.exportador.sefaz.repository;

import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repositório para operações de banco com ConfiguracaoSefaz
 */
@Repository
public interface ConfiguracaoSefazRepository extends JpaRepository<ConfiguracaoSefaz, UUID> {

    /**
     * Busca configuração por CNPJ
     */
    Optional<ConfiguracaoSefaz> findByCnpj(String cnpj);

    /**
     * Verifica se já existe um registro com este CNPJ
     */
    boolean existsByCnpj(String cnpj);
    
    /**
     * Verifica se existe outro registro com o mesmo CNPJ (excluindo o próprio ID fornecido)
     */
    boolean existsByCnpjAndIdNot(String cnpj, UUID id);
}
