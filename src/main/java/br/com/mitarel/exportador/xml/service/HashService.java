/*
 * SHA-256 digests, in lowercase hex, used by the duplicate checks: one over a file's bytes and one
 * over the number, date and total of a parsed document.
 */
package br.com.mitarel.exportador.xml.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.springframework.stereotype.Service;

@Service
public class HashService {

    public String calcularHashArquivo(Path caminho) throws IOException {
        return sha256(Files.readAllBytes(caminho));
    }

    public String calcularHashDocumento(String numero, String data, String valor) {
        return sha256((numero + "|" + data + "|" + valor).getBytes(StandardCharsets.UTF_8));
    }

    private String sha256(byte[] dados) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(dados));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
