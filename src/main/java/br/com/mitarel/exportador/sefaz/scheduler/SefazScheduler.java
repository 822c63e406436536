package br.com.mitarel.exportador.sefaz.scheduler;

import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;
import br.com.mitarel.exportador.sefaz.service.SefazIntegracaoService;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class SefazScheduler {

    private final ConfiguracaoSefazRepository configuracaoRepository;
    private final SefazIntegracaoService sefazIntegracaoService;

    /**
     * Verifica e cria diretórios de pastas de gravação para as empresas configuradas
     * assim que a aplicação inicia.
     */
    @PostConstruct
    public void inicializarDiretorios() {
        log.info("Inicializando criação automática de diretórios de gravação SEFAZ...");
        verificarECriarDiretorios();
    }

    public void verificarECriarDiretorios() {
        List<ConfiguracaoSefaz> configuracoes = configuracaoRepository.findAll();

        for (ConfiguracaoSefaz config : configuracoes) {
            if (config.getAtivo() != null && config.getAtivo() 
                    && config.getSefazHabilitado() != null && config.getSefazHabilitado() 
                    && config.getCaminhoArmazenamentoXml() != null 
                    && !config.getCaminhoArmazenamentoXml().isBlank()) {
                
                String cnpjLimpo = config.getCnpj().replaceAll("\\D", "");
                String razaoSocialSanitizada = config.getRazaoSocial() != null ? 
                        config.getRazaoSocial().replaceAll("[\\\\/:*?\"<>|]", "_").trim() : "Empresa";
                
                String pastaEmpresa = config.getCaminhoArmazenamentoXml() + File.separator + cnpjLimpo + " - " + razaoSocialSanitizada;
                
                String[] subPastas = {"xmls", "eventos"};
                for (String sub : subPastas) {
                    File dir = new File(pastaEmpresa + File.separator + sub);
                    if (!dir.exists()) {
                        if (dir.mkdirs()) {
                            log.info("Diretório de compras SEFAZ criado automaticamente: {}", dir.getAbsolutePath());
                        } else {
                            log.error("Falha ao criar diretório de compras SEFAZ: {}", dir.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Persistência automática das notas em tempo dinâmico.
     * O tempo padrão de execução (default) é de 1 hora (3600000ms), mas pode ser
     * sobrescrito através da propriedade de configuração/sistema 'stocka.scheduler.sefaz-interval-ms'.
     */
    @Scheduled(fixedDelayString = "${stocka.scheduler.sefaz-interval-ms:3600000}")
    public void executarIntegracaoSefaz() {
        log.debug("Verificando configurações da Sefaz para integração automática...");

        // Garante que a árvore de pastas foi verificada/criada durante a rotina
        verificarECriarDiretorios();

        List<ConfiguracaoSefaz> configuracoes = configuracaoRepository.findAll();

        for (ConfiguracaoSefaz config : configuracoes) {
            // Apenas processa os que estão autorizados/habilitados
            if (config.getSelecionado() != null && config.getSelecionado()
                    && config.getAtivo() != null && config.getAtivo()
                    && config.getSefazHabilitado() != null && config.getSefazHabilitado()) {

                // Verifica se a data e hora de liberação configurada já passou.
                // Caso a data/hora seja nula ou não posterior a "agora", executa a rotina de integração:
                if (config.getDataHoraLiberacaoSefaz() == null 
                        || !config.getDataHoraLiberacaoSefaz().isAfter(LocalDateTime.now())) {
                    
                    try {
                        int qtde = sefazIntegracaoService.sincronizarNotas(config.getCnpj(), false);
                        if (qtde > 0) {
                            log.info("Sincronizadas {} notas para o CNPJ {}", qtde, config.getCnpj());
                        }
                    } catch (Exception e) {
                        log.error("Erro na integração Sefaz automática para o CNPJ " + config.getCnpj(), e);
                    }
                }
            }
        }
    }
}
