package br.com.mitarel.exportador.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SenhaCryptoUtils {

    // Chave simétrica de 16 bytes para AES-128.
    private static final String CHAVE_AES = "<CHAVE_AES_AQUI>";

    public static String criptografar(String textoPuro) {
        if (textoPuro == null || textoPuro.isEmpty()) {
            return textoPuro;
        }
        try {
            SecretKeySpec secretKey = new SecretKeySpec(CHAVE_AES.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] criptografadoBytes = cipher.doFinal(textoPuro.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(criptografadoBytes);
        } catch (Exception e) {
            throw new RuntimeException("Erro ao criptografar senha", e);
        }
    }

    public static String descriptografar(String textoCriptografado) {
        if (textoCriptografado == null || textoCriptografado.isEmpty()) {
            return textoCriptografado;
        }
        try {
            SecretKeySpec secretKey = new SecretKeySpec(CHAVE_AES.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] descriptografadoBytes = cipher.doFinal(Base64.getDecoder().decode(textoCriptografado));
            return new String(descriptografadoBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Se falhar a decriptografia, devolve o texto recebido sem alteração.
            return textoCriptografado;
        }
    }
}
