/*
 * Downloads the fiscal documents addressed to one CNPJ through the NFe distribution service, one
 * batch per NSU, writes them as XML files and moves the stored NSU cursor forward.
 * sincronizarNotas first runs its gates: suspension time, active flag and minimum interval. At a
 * gate, manual calls throw while automatic calls return 0. It then records the start through
 * ConfiguracaoSefazService, builds the certificate and NFe configuration, and queries from the
 * stored NSU. The result is handled by cStat. For 138 it saves files and queues purchase XMLs with
 * ArquivoProcessamentoService; for 137 it only advances the cursor; 656 and other codes are
 * recorded and thrown. Failures go to registrarErroSefaz, and a "consumo indevido" message sets a
 * one-hour release time that the first gate enforces.
 */
package br.com.mitarel.exportador.sefaz.service;

import br.com.mitarel.exportador.arquivo.service.ArquivoProcessamentoService;
import br.com.mitarel.exportador.config.StockaApiConfig;
import br.com.mitarel.exportador.exception.ValidacaoException;
import br.com.mitarel.exportador.exception.enums.ValidacaoEnum;
import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.enums.AmbienteSefaz;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;
import br.com.mitarel.exportador.util.DataUtils;
import br.com.mitarel.exportador.util.SenhaCryptoUtils;
import br.com.swconsultoria.certificado.Certificado;
import br.com.swconsultoria.certificado.CertificadoService;
import br.com.swconsultoria.nfe.Nfe;
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.enuns.AmbienteEnum;
import br.com.swconsultoria.nfe.dom.enuns.ConsultaDFeEnum;
import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;
import br.com.swconsultoria.nfe.dom.enuns.PessoaEnum;
import br.com.swconsultoria.nfe.schema.retdistdfeint.RetDistDFeInt;
import br.com.swconsultoria.nfe.util.ConfiguracoesUtil;
import br.com.swconsultoria.nfe.util.XmlNfeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class SefazIntegracaoService {

  private final ConfiguracaoSefazService configuracaoService;
  private final ConfiguracaoSefazRepository configuracaoRepository;
  private final ArquivoProcessamentoService arquivoProcessamentoService;
  private final StockaApiConfig apiConfig;

  @Transactional
  public int sincronizarNotas(String cnpj, boolean isManual) {
    ConfiguracaoSefaz config = configuracaoService.buscarEntidadePorCnpj(cnpj);

    // Se estiver suspensa (libera no futuro), bloqueia totais para não onerar mais a SEFAZ
    if (config.getDataHoraLiberacaoSefaz() != null
        && config.getDataHoraLiberacaoSefaz().isAfter(LocalDateTime.now())) {
      // The suspension check runs before the try block, so this exception skips the
      // error-recording catches and the stored status stays as it is. It applies to manual and
      // automatic runs alike.
      DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DataUtils.DATE_TIME_PT_BR_2);
      throw new ValidacaoException(
          ValidacaoEnum.ERRO_INTEGRACAO_SEFAZ,
          "A sincronização automática e manual para o CNPJ " + config.getCnpj()
              + " está suspensa devido ao bloqueio de Consumo Indevido na SEFAZ. "
              + "A liberação ocorrerá em: " + config.getDataHoraLiberacaoSefaz().format(formatter));
    }

    // Se a integração estiver inativa
    if (config.getAtivo() == null || !config.getAtivo()) {
      // Also runs before the try block, so nothing is written to the database for an inactive
      // configuration.
      if (isManual) {
        throw new ValidacaoException(ValidacaoEnum.INTEGRACAO_SEFAZ_INATIVA);
      }
      return 0; // Ignora download automático se estiver inativa
    }

    // Verifica restrições de tempo entre consultas no banco de dados
    if (isManual) {
      // Sincronização manual: mínimo de 5 minutos entre consultas
      if (config.getDataUltimaConsulta() != null &&
          config.getDataUltimaConsulta().plusMinutes(5).isAfter(LocalDateTime.now())
      ) {
        // For example, with a last query at 10:00, a manual call at 10:03 is rejected. At exactly
        // 10:05 isAfter is false, so the call goes ahead.
        throw new ValidacaoException(ValidacaoEnum.CONSULTA_SEFAZ_LIMITE_TEMPO);
      }
    } else {
      // Automático: intervalo configurado, com mínimo de 60 minutos
      int intervaloMinutos = config.getIntervaloConsultaMinutos() != null ? config.getIntervaloConsultaMinutos()
          : 60;
      // Uses the same 60-minute floor that salvar applies, in case a stored value is lower.
      if (intervaloMinutos < 60) {
        intervaloMinutos = 60;
      }
      if (config.getDataUltimaConsulta() != null &&
          config.getDataUltimaConsulta().plusMinutes(intervaloMinutos).isAfter(LocalDateTime.now())
      ) {
        // For example, with an interval of 90 and a last query at 08:00, automatic runs return 0
        // until 09:30.
        return 0; // Ainda não chegou o tempo da próxima consulta automática
      }
    }

    // The "started" call passes a null NSU, so it only stamps the date and details. That date is
    // what the interval gates measure, and it commits in its own transaction. As a result, even an
    // attempt that fails later counts toward the 5- or 60-minute wait.
    try {
      // Registra no banco, em transação própria (REQUIRES_NEW), que a consulta está sendo iniciada.
      configuracaoService.atualizarStatusConsulta(
          config.getId(),
          LocalDateTime.now(),
          null,
          "Consulta iniciada junto à SEFAZ.");

      // 1. Configurar Certificado Digital
      String senhaDescriptografada = SenhaCryptoUtils.descriptografar(config.getCertificadoSenha());
      // Decrypts the password that salvar stored. A wrong password or bad PFX bytes throw an
      // exception that reaches the generic catch below.
      Certificado certificado = CertificadoService.certificadoPfxBytes(
          config.getCertificadoPfx(),
          senhaDescriptografada);

      // 2. Configurar parâmetros da NFe
      ConfiguracoesNfe configNfe = ConfiguracoesNfe.criarConfiguracoes(
          EstadosEnum.valueOf(config.getEstado()),
          config.getAmbiente() == AmbienteSefaz.PRODUCAO ? AmbienteEnum.PRODUCAO : AmbienteEnum.HOMOLOGACAO,
          certificado,
          "schemas");
      // Arquivo de web services próprio (sefaz.arquivo-webservice), quando configurado.
      if (!apiConfig.getArquivoWebServiceSefaz().isBlank()) {
        configNfe.setArquivoWebService(apiConfig.getArquivoWebServiceSefaz());
      }
      // The stored state must equal an EstadosEnum constant name, or valueOf throws
      // IllegalArgumentException, which is handled by the generic catch.
      ConfiguracoesUtil.iniciaConfiguracoes(configNfe);

      // 3. Realizar consulta DF-e (Distribuição de DF-e por Último NSU)
      String nsu = String.format("%015d", config.getUltimoNsu() != null ? config.getUltimoNsu() : 0L);
      // The NSU is sent zero-padded to 15 digits, so 123 becomes "000000000000123".
      RetDistDFeInt retorno = Nfe.distribuicaoDfe(
          configNfe,
          PessoaEnum.JURIDICA,
          config.getCnpj(),
          ConsultaDFeEnum.NSU,
          nsu);

      int quantidadeProcessada = 0;
      // The cursor starts at the stored value and is only ever raised.
      Long novoUltimoNsu = config.getUltimoNsu() != null ? config.getUltimoNsu() : 0L;

      // Tentar capturar o ultNSU retornado pela Sefaz (mesmo em erro 137) para atualizar o último NSU
      if (retorno.getUltNSU() != null && !retorno.getUltNSU().isEmpty()) {
        try {
          // ultNSU, the last NSU of this answer, is read whatever the cStat; maxNSU is not used,
          // since the documents between the two come in the next queries. With a stored 100 and
          // ultNSU "000000000000150" the cursor becomes 150. Text that is not a number is logged
          // and the cursor is kept.
          Long ultNsuRetorno = Long.valueOf(retorno.getUltNSU());
          if (ultNsuRetorno > novoUltimoNsu) {
            novoUltimoNsu = ultNsuRetorno;
          }
        } catch (NumberFormatException e) {
          log.warn("Erro ao converter ultNSU retornado pela Sefaz: " + retorno.getUltNSU());
        }
      }

      List<String> nomesDocumentos = new ArrayList<>();

      // Se houver documentos retornados (cStat 138)
      if ("138".equals(retorno.getCStat())) {
        if (retorno.getLoteDistDFeInt() != null && retorno.getLoteDistDFeInt().getDocZip() != null) {
          List<RetDistDFeInt.LoteDistDFeInt.DocZip> listaDoc = retorno.getLoteDistDFeInt().getDocZip();

          // The company folder name is the digits-only CNPJ plus the name with characters that are
          // invalid in file names replaced. "Loja A/B" becomes "Loja A_B", and a null name becomes
          // "Empresa".
          String cnpjLimpo = config.getCnpj().replaceAll("\\D", "");
          String razaoSocialSanitizada = config.getRazaoSocial() != null
              ? config.getRazaoSocial().replaceAll("[\\\\/:*?\"<>|]", "_").trim()
              : "Empresa";

          String pastaEmpresa = config.getCaminhoArmazenamentoXml() + File.separator + cnpjLimpo + " - " + razaoSocialSanitizada;

          for (RetDistDFeInt.LoteDistDFeInt.DocZip doc : listaDoc) {
            // Descompactar documento (gZip decoder)
            String xmlDecoded = XmlNfeUtil.gZipToXml(doc.getValue());

            // Definir a subpasta de destino de acordo com o schema do documento (procNFe = Compra -> /xmls, Eventos/Resumos = -> /eventos)
            String schema = doc.getSchema() != null ? doc.getSchema().toLowerCase() : "";
            // The schema match is a case-insensitive substring test: any schema containing
            // "procnfe" goes to xmls, and a null schema goes to eventos.
            String subPastaTipo = "eventos"; // padrão: Eventos, Resumos, Consultas NSU etc.

            if (schema.contains("procnfe")) {
              subPastaTipo = "xmls"; // Documentos de COMPRA -> /xmls
            }

            String caminhoDestino = pastaEmpresa + File.separator + subPastaTipo;

            // Garantir que a pasta existe
            File dirDestino = new File(caminhoDestino);
            if (!dirDestino.exists()) {
              // Folders are created on demand, for each document, the first time they are needed.
              dirDestino.mkdirs();
            }

            // Montar nome progressivo: NSU-schema.xml (ex: 000000000000123-procNFe.xml)
            // Se o mesmo NSU e schema chegar novamente, o arquivo é sobrescrito.
            String nomeArquivoAmigavel = doc.getNSU() + "-" + doc.getSchema() + ".xml";
            nomesDocumentos.add(nomeArquivoAmigavel);

            // Because the file name depends only on NSU and schema, downloading the same document
            // again overwrites the same file.
            String nomeArquivoCompleto = caminhoDestino + File.separator + nomeArquivoAmigavel;

            // Salvar arquivo XML decoded
            try (FileOutputStream fos = new FileOutputStream(nomeArquivoCompleto)) {
              // Bytes are UTF-8, the encoding the XML declares. An IOException here ends the loop
              // through the generic catch, and the cursor is not saved. The next run therefore asks
              // for the same NSU again and rewrites the files already written.
              fos.write(xmlDecoded.getBytes(StandardCharsets.UTF_8));
            }

            // Registrar na fila de processamento se for Compra (/xmls)
            if ("xmls".equals(subPastaTipo)) {
              try {
                // A queueing failure is only logged, so the XML stays on disk and the loop moves
                // on to the next document.
                arquivoProcessamentoService.registrarPendente(nomeArquivoCompleto, nomeArquivoAmigavel);
              } catch (Exception e) {
                log.error("Erro ao registrar arquivo de compras para processamento em lote: " + nomeArquivoCompleto, e);
              }
            }

            // Atualiza o NSU local
            Long currentNsu = Long.valueOf(doc.getNSU());
            if (currentNsu > novoUltimoNsu) {
              novoUltimoNsu = currentNsu;
            }

            // Events and summaries count as well, so the return value is the number of files
            // written, not only purchases.
            quantidadeProcessada++;
          }
        }
        
        // Sucesso: atualiza a data da última consulta, o último NSU e registra nos detalhes quais documentos foram baixados
        String detalhes = "Importados " + quantidadeProcessada + " documento(s) com sucesso: "
            + String.join(", ", nomesDocumentos);
        // A non-null NSU also clears the suspension time and last error. For example, the details
        // read "Importados 2 documento(s) com sucesso: 000000000000123-procNFe.xml, ...".
        configuracaoService.atualizarStatusConsulta(config.getId(), LocalDateTime.now(), novoUltimoNsu, detalhes);

      } else if ("137".equals(retorno.getCStat())) {
        // Nenhum documento localizado (cStat 137)
        configuracaoService.atualizarStatusConsulta(
            config.getId(),
            LocalDateTime.now(),
            novoUltimoNsu,
            "Nenhum documento novo localizado na SEFAZ (cStat: 137).");
      } else if ("656".equals(retorno.getCStat())) {
        // Rejeição cStat 656
        String detalhesErro = "Erro na SEFAZ (" + retorno.getCStat() + "): " + retorno.getXMotivo();

        // Avança para o ultNSU da SEFAZ, se maior, para destravar a rejeição
        if (retorno.getUltNSU() != null && !retorno.getUltNSU().isEmpty()) {
          try {
            // With a stored 100 and ultNSU "120", the cursor moves to 120. Otherwise the value
            // taken from ultNSU above is still saved. The details written here are then replaced by
            // registrarErroSefaz when the catch below handles the exception thrown after them.
            Long ultNsuSefaz = Long.valueOf(retorno.getUltNSU());
            if (ultNsuSefaz > (config.getUltimoNsu() != null ? config.getUltimoNsu() : 0L)) {
              novoUltimoNsu = ultNsuSefaz;
              detalhesErro += " | NSU avançado de " + config.getUltimoNsu() + " para " + ultNsuSefaz
                  + " para destravar a rejeição 656.";
            }
          } catch (NumberFormatException e) {
            log.warn("Erro ao converter ultNSU retornado na rejeição 656: " + retorno.getUltNSU());
          }
        }

        configuracaoService.atualizarStatusConsulta(config.getId(), LocalDateTime.now(), novoUltimoNsu, detalhesErro);

        throw new ValidacaoException(ValidacaoEnum.ERRO_INTEGRACAO_SEFAZ, retorno.getXMotivo());
      } else {
        // Outros erros de status
        String detalhesErro = "Erro na SEFAZ (" + retorno.getCStat() + "): " + retorno.getXMotivo();
        // Salva o ultNSU caso tenha avançado
        if (novoUltimoNsu > (config.getUltimoNsu() != null ? config.getUltimoNsu() : 0L)) {
          // The cursor is saved only if ultNSU moved it forward; otherwise nothing is written
          // before the throw.
          configuracaoService.atualizarStatusConsulta(config.getId(), LocalDateTime.now(), novoUltimoNsu,
              detalhesErro);
        }

        throw new ValidacaoException(ValidacaoEnum.ERRO_INTEGRACAO_SEFAZ, retorno.getXMotivo());
      }

      return quantidadeProcessada;
    } catch (ValidacaoException e) {
      // Errors are classified only by text matching on the lowercase message.
      String msg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
      // Suspensão ou limite de tempo: apenas repassa ao chamador sem sobrescrever os dados salvos no banco
      if (msg.contains("suspensa temporariamente") || msg.contains("limite de tempo da sefaz")) {
        // Rethrown without calling registrarErroSefaz, so the stored error, details and release
        // time stay as they were.
        throw e;
      }

      boolean isConsumoIndevido = msg.contains("consumo indevido") || msg.contains("consumo_indevido");
      // Atualiza o último erro da SEFAZ no banco
      try {
        configuracaoService.registrarErroSefaz(
            config.getId(),
            e.getMessage(),
            isConsumoIndevido ? LocalDateTime.now().plusHours(1) : null);
      } catch (Exception ex) {
        // A failure while recording is logged only, so the original exception still reaches the
        // caller.
        log.error("Erro ao registrar erro da Sefaz no banco de dados", ex);
      }
      throw e;
    } catch (Exception e) {
      log.error("Erro inesperado na integração com a Sefaz", e);
      // Builds the message from the whole cause chain. A top message "x" with a cause
      // SocketTimeoutException "Read timed out" gives "x -> SocketTimeoutException: Read timed
      // out".
      StringBuilder msgBuilder = new StringBuilder(
          e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
      Throwable causa = e.getCause();
      while (causa != null) {
        msgBuilder.append(" -> ").append(causa.getClass().getSimpleName());
        if (causa.getMessage() != null && !causa.getMessage().isEmpty()) {
          msgBuilder.append(": ").append(causa.getMessage());
        }
        causa = causa.getCause();
      }
      String msgErro = msgBuilder.toString();
      String msgErroLower = msgErro.toLowerCase();

      // Suspensão ou limite de tempo: apenas lança sem sobrescrever o histórico de consultas ou status de consumo indevido
      if (msgErroLower.contains("suspensa temporariamente") || msgErroLower.contains("limite de tempo da sefaz")) {
        // Unexpected exceptions are always wrapped, so callers only see ValidacaoException from
        // failures after the gates.
        throw new ValidacaoException(ValidacaoEnum.ERRO_INTEGRACAO_SEFAZ, msgErro);
      }

      boolean isConsumoIndevido = msgErroLower.contains("consumo indevido") || msgErroLower.contains("consumo_indevido");
      // Atualiza o último erro da SEFAZ no banco
      try {
        configuracaoService.registrarErroSefaz(
            config.getId(),
            msgErro,
            isConsumoIndevido ? LocalDateTime.now().plusHours(1) : null);
      } catch (Exception ex) {
        log.error("Erro ao registrar erro inesperado da Sefaz no banco de dados", ex);
      }
      throw new ValidacaoException(ValidacaoEnum.ERRO_INTEGRACAO_SEFAZ, msgErro);
    }
  }
}
