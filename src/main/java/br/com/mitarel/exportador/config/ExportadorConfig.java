/*
 * Decides how the application starts: on Windows it boots Spring only when the first program
 * argument marks a service launch, and otherwise logs an error or shows a warning dialog and
 * exits; on other systems it boots Spring unconditionally. The dialog helper swallows display
 * failures, so a headless process still reaches the exit path.
 */
package br.com.mitarel.exportador.config;

import br.com.mitarel.exportador.StockaExportadorApplication;
import br.com.mitarel.exportador.util.AppUtils;

import java.lang.management.ManagementFactory;

import javax.swing.JOptionPane;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Configuração de inicialização que valida se a aplicação está sendo executada corretamente no ambiente Windows através
 * do serviço configurado com o NSSM. Se a aplicação não estiver rodando como serviço Windows, exibe uma mensagem de
 * aviso e encerra a execução.
 */
@Slf4j
@Component
public class ExportadorConfig {

    /**
     * Matched exactly and case-sensitively against args[0]; any other first argument ends the
     * process.
     */
    private static final String ORIGEM_SERVICO = "nssm_service";

    /**
     * Exibe um modal com a mensagem informada.
     *
     * <p>
     * Em ambientes headless (como execução via serviço), a exibição de componentes gráficos lança
     * {@link java.awt.HeadlessException}. Este método encapsula esse risco.
     * </p>
     *
     * @param mensagem
     *         texto a ser exibido.
     * @param tipo
     *         tipo do ícone exibido no modal.
     */
    private static void exibirModal(String mensagem, int tipo) {
        try {
            JOptionPane.showMessageDialog(null, mensagem, "Stocka Exportador", tipo);
        } catch (Exception e) {
            log.warn("Não foi possível exibir o diálogo gráfico: {}", e.getMessage());
        }
    }

    /**
     * Returns the started context; on Windows without the expected argument the JVM exits with
     * status 0 instead of returning.
     */
    public static ConfigurableApplicationContext validarInstancia(final String[] args) {
        if (AppUtils.ehWindows()) {
            String processo = ManagementFactory.getRuntimeMXBean().getName();
            // Takes the text before the first @ of the runtime name as the PID, used only in logs
            // and the dialog; a non-numeric prefix would throw NumberFormatException here.
            Long pidProcesso = Long.parseLong(processo.split("@")[0]);
            try {
                if (args[0].equals(ORIGEM_SERVICO)) {
                    log.info("Iniciando pelo serviço Windows (PID: {}).", pidProcesso);
                    return SpringApplication.run(StockaExportadorApplication.class, args);
                } else {
                    log.error("O argumento informado ({}) não é reconhecido pelo sistema. "
                            + "Para corrigir, insira o parâmetro \"--service\" nos argumentos do NSSM e tente iniciar o"
                            + " serviço novamente.", args[0]);
                    System.exit(0);
                }
            } catch (IndexOutOfBoundsException e) {
                StringBuilder mensagem = new StringBuilder("O Stocka Exportador só pode ser executado através do "
                         + "serviço Windows.").append("\n\n")
                        .append("Para configurar o serviço, utilize o NSSM com o argumento \"--service\".")
                        .append("\n\n")
                        .append("Detalhes do processo atual:")
                        .append("\n").append("PID: ").append(pidProcesso);
                exibirModal(mensagem.toString(), JOptionPane.WARNING_MESSAGE);
                System.exit(0);
            }
        }
        // Non-Windows runs skip every argument check and start directly.
        return SpringApplication.run(StockaExportadorApplication.class, args);
    }

}
