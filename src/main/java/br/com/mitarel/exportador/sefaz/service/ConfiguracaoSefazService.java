/*
 * Stores and maintains one SEFAZ configuration per CNPJ and keeps a single "selected" flag across
 * those records. salvar updates or inserts by CNPJ and raises the query interval to at least 60
 * minutes. On update it keeps the stored NSU, company name and certificate when the input leaves
 * them out. On insert it may look up the company name in BrasilAPI. atualizarStatusConsulta and
 * registrarErroSefaz run in their own transactions, so the status and error records that
 * SefazIntegracaoService writes through them stay committed even when its own call fails.
 */
package br.com.mitarel.exportador.sefaz.service;

import br.com.mitarel.exportador.config.StockaApiConfig;
import br.com.mitarel.exportador.exception.ValidacaoNaoEncontradoException;
import br.com.mitarel.exportador.exception.enums.ValidacaoEnum;
import br.com.mitarel.exportador.sefaz.dto.CnpjSaidaDTO;
import br.com.mitarel.exportador.sefaz.dto.ConfiguracaoSefazEntradaDTO;
import br.com.mitarel.exportador.sefaz.dto.ConfiguracaoSefazSaidaDTO;
import br.com.mitarel.exportador.sefaz.entity.ConfiguracaoSefaz;
import br.com.mitarel.exportador.sefaz.parser.ConfiguracaoSefazParser;
import br.com.mitarel.exportador.sefaz.repository.ConfiguracaoSefazRepository;
import br.com.mitarel.exportador.util.SenhaCryptoUtils;

import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
public class ConfiguracaoSefazService {

  private final ConfiguracaoSefazRepository repository;
  private final StockaApiConfig apiConfig;

  @Transactional
  public ConfiguracaoSefazSaidaDTO salvar(ConfiguracaoSefazEntradaDTO dto) {
    // Null or anything under 60 becomes 60: 15 turns into 60, and 90 is kept.
    // SefazIntegracaoService applies the same floor again when it reads the value.
    if (dto.getIntervaloConsultaMinutos() == null || dto.getIntervaloConsultaMinutos() < 60) {
      dto.setIntervaloConsultaMinutos(60);
    }

    // The CNPJ is the upsert key: a match updates that row, and no match builds a new entity.
    Optional<ConfiguracaoSefaz> opt = repository.findByCnpj(dto.getCnpj());

    ConfiguracaoSefaz entidade;
    if (opt.isPresent()) {
      entidade = opt.get();
      entidade.setCaminhoArmazenamentoXml(dto.getCaminhoArmazenamentoXml());
      entidade.setTempoPermanenciaDias(dto.getTempoPermanenciaDias());
      entidade.setIntervaloConsultaMinutos(dto.getIntervaloConsultaMinutos());
      entidade.setAmbiente(dto.getAmbiente());
      entidade.setEstado(dto.getEstado());
      // A null "ativo" on update re-enables the integration instead of keeping the stored value.
      entidade.setAtivo(dto.getAtivo() != null ? dto.getAtivo() : true);

      // A null NSU keeps the stored cursor, so saving the configuration again does not restart the
      // download from the beginning.
      if (dto.getUltimoNsu() != null) {
        entidade.setUltimoNsu(dto.getUltimoNsu());
      }
      if (dto.getRazaoSocial() != null && !dto.getRazaoSocial().isBlank()) {
        entidade.setRazaoSocial(dto.getRazaoSocial());
      }
      // Unlike the optional fields above, these three are overwritten even when the input holds
      // null.
      entidade.setIdEmpresa(dto.getIdEmpresa());
      entidade.setCaminhoArmazenamentoXmlVendas(dto.getCaminhoArmazenamentoXmlVendas());
      entidade.setCaminhoArmazenamentoXmlComprasLocal(dto.getCaminhoArmazenamentoXmlComprasLocal());

      // A null input keeps the stored value and sets false only when no value is stored either.
      if (dto.getSefazHabilitado() != null) {
        entidade.setSefazHabilitado(dto.getSefazHabilitado());
      } else if (entidade.getSefazHabilitado() == null) {
        entidade.setSefazHabilitado(false);
      }

      // The certificate and password change only when new ones are sent. The PFX arrives as Base64
      // and is stored as raw bytes. Invalid Base64 makes the decoder throw
      // IllegalArgumentException, which stops the save. The password is stored as the output of
      // criptografar, which the integration service reverses with descriptografar.
      if (dto.getCertificadoBase64() != null && !dto.getCertificadoBase64().isEmpty()) {
        entidade.setCertificadoPfx(Base64.getDecoder().decode(dto.getCertificadoBase64()));
      }
      if (dto.getCertificadoSenha() != null && !dto.getCertificadoSenha().isEmpty()) {
        entidade.setCertificadoSenha(SenhaCryptoUtils.criptografar(dto.getCertificadoSenha()));
      }
    } else {
      entidade = ConfiguracaoSefazParser.toEntity(dto);
      // Se não vier NSU, assume 0 (primeira consulta)
      if (entidade.getUltimoNsu() == null) {
        entidade.setUltimoNsu(0L);
      }
      // Se for a primeira empresa cadastrada, marca como selecionada
      if (repository.count() == 0) {
        entidade.setSelecionado(true);
      }

      // Tenta recuperar a razão social na BrasilAPI se estiver vazia
      if (entidade.getRazaoSocial() == null || entidade.getRazaoSocial().isBlank()) {
        try {
          RestTemplate restTemplate = new RestTemplate();
          // Keeps digits only, so "12.345.678/0001-90" becomes "12345678000190".
          String cnpjLimpo = dto.getCnpj().replaceAll("\\D", "");
          String url = apiConfig.getBrasilApiUrl() + "/cnpj/v1/" + cnpjLimpo;
          // A null response or null name leaves the name empty. Any exception is swallowed, so the
          // insert still goes ahead.
          CnpjSaidaDTO resultado = restTemplate.getForObject(url, CnpjSaidaDTO.class);
          if (resultado != null && resultado.getRazaoSocial() != null) {
            entidade.setRazaoSocial(resultado.getRazaoSocial());
          }
        } catch (Exception ignored) {
          // Ignora falhas de rede ou CNPJ não encontrado na BrasilAPI durante o salvar inicial
        }
      }
    }

    ConfiguracaoSefaz salva = repository.save(entidade);
    return ConfiguracaoSefazParser.toDTO(salva);
  }

  @Transactional
  public void excluir(String cnpj) {
    ConfiguracaoSefaz entidade = repository.findByCnpj(cnpj)
        .orElseThrow(() -> new ValidacaoNaoEncontradoException(ValidacaoEnum.RECURSO_NAO_ENCONTRADO, "Configuração SEFAZ"));

    // Read before the delete, because the entity is gone afterwards.
    boolean eraSelecionado = entidade.getSelecionado() != null && entidade.getSelecionado();

    repository.delete(entidade);
    // Flushing first makes the delete visible before findAll reads the remaining rows.
    repository.flush();

    if (eraSelecionado) {
      List<ConfiguracaoSefaz> restantes = repository.findAll();
      if (!restantes.isEmpty()) {
        // Selection passes to whichever row findAll returns first. The flags of the other rows are
        // left unchanged.
        restantes.get(0).setSelecionado(true);
        repository.saveAllAndFlush(restantes);
      }
    }
  }

  @Transactional(readOnly = true)
  public ConfiguracaoSefazSaidaDTO buscarPorCnpj(String cnpj) {
    ConfiguracaoSefaz entidade = repository.findByCnpj(cnpj)
        .orElseThrow(() -> new ValidacaoNaoEncontradoException(ValidacaoEnum.RECURSO_NAO_ENCONTRADO, "Configuração SEFAZ"));
    return ConfiguracaoSefazParser.toDTO(entidade);
  }

  @Transactional(readOnly = true)
  public List<ConfiguracaoSefazSaidaDTO> listarTodas() {
    List<ConfiguracaoSefaz> lista = repository.findAll();
    return ConfiguracaoSefazParser.toDTOList(lista);
  }

  /**
   * Returns the managed entity rather than a DTO, for callers that need its id, certificate bytes
   * and NSU.
   */
  @Transactional(readOnly = true)
  public ConfiguracaoSefaz buscarEntidadePorCnpj(String cnpj) {
    return repository.findByCnpj(cnpj)
        .orElseThrow(() -> new ValidacaoNaoEncontradoException(ValidacaoEnum.RECURSO_NAO_ENCONTRADO, "Configuração SEFAZ"));
  }

  /**
   * REQUIRES_NEW commits this write on its own, so a later rollback of the caller's transaction
   * cannot undo it.
   */
  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void atualizarStatusConsulta(
      UUID id,
      LocalDateTime dataConsulta,
      Long ultimoNsu,
      String detalhes) {

    ConfiguracaoSefaz entidade = repository.findById(id)
        .orElseThrow(() -> new ValidacaoNaoEncontradoException(ValidacaoEnum.RECURSO_NAO_ENCONTRADO, "Configuração SEFAZ"));

    entidade.setDataUltimaConsulta(dataConsulta);

    // A non-null NSU marks a finished query and clears any suspension time and last error. The
    // "started" call passes null and only stamps the date and details.
    if (ultimoNsu != null) {
      entidade.setUltimoNsu(ultimoNsu);
      entidade.setDataHoraLiberacaoSefaz(null);
      entidade.setUltimoErroSefaz(null);
    }

    if (detalhes != null) {
      // For example, 1500 characters become the first 997 plus "...", which is exactly 1000.
      if (detalhes.length() > 1000) {
        detalhes = detalhes.substring(0, 997) + "...";
      }
      entidade.setDetalhesUltimaConsulta(detalhes);
    }
    repository.saveAndFlush(entidade);
  }

  @Transactional(propagation = Propagation.REQUIRES_NEW)
  public void registrarErroSefaz(UUID id, String erro, LocalDateTime dataLiberacao) {
    ConfiguracaoSefaz entidade = repository.findById(id)
        .orElseThrow(() -> new ValidacaoNaoEncontradoException(ValidacaoEnum.RECURSO_NAO_ENCONTRADO, "Configuração SEFAZ"));

    // Uses the same 1000-character cap. A null error is stored as null and clears the error and
    // details fields.
    if (erro != null && erro.length() > 1000) {
      erro = erro.substring(0, 997) + "...";
    }
    entidade.setUltimoErroSefaz(erro);
    entidade.setDataHoraLiberacaoSefaz(dataLiberacao);
    // The error text also replaces the query details, so the details show the last failure.
    entidade.setDetalhesUltimaConsulta(erro);
    repository.saveAndFlush(entidade);
  }

  @Transactional
  public void selecionar(String cnpj) {
    List<ConfiguracaoSefaz> todas = repository.findAll();
    for (ConfiguracaoSefaz c : todas) {
      // Only the row whose CNPJ equals the argument exactly ends up selected. If nothing matches,
      // every row is cleared.
      c.setSelecionado(c.getCnpj().equals(cnpj));
    }
    repository.saveAllAndFlush(todas);
  }
}
