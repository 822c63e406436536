/*
 * Encrypts and decrypts password strings with one fixed AES key, producing Base64 text whose first
 * 12 bytes are a random GCM nonce. Decryption tries that layout first, then a plain AES decryption
 * of the whole payload, and returns the input unchanged if both fail, so both methods can be run
 * on stored values without a separate check for their format.
 */
package br.com.mitarel.exportador.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SenhaCryptoUtils {

    // Chave simétrica de 16 bytes para AES-128.
    private static final String CHAVE_AES = "<CHAVE_AES_AQUI>";

    // AES-GCM com IV aleatório de 12 bytes, gravado à frente do texto cifrado.
    private static final String TRANSFORMACAO = "AES/GCM/NoPadding";
    private static final int TAMANHO_IV = 12;

    /**
     * Null or empty input comes back as is, and each call draws a new nonce, so the same password
     * gives different outputs; a 5-byte password becomes 12 + 5 + 16 tag bytes = 33 bytes, or 44
     * Base64 characters.
     */
    public static String criptografar(String textoPuro) {
        if (textoPuro == null || textoPuro.isEmpty()) {
            return textoPuro;
        }
        try {
            SecretKeySpec secretKey = new SecretKeySpec(CHAVE_AES.getBytes(StandardCharsets.UTF_8), "AES");
            byte[] iv = new byte[TAMANHO_IV];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMACAO);
            // The 128-bit authentication tag is appended by doFinal to the cipher bytes.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
            byte[] criptografadoBytes = cipher.doFinal(textoPuro.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + criptografadoBytes.length).put(iv).put(criptografadoBytes).array());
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
            // Text that is not valid Base64 throws IllegalArgumentException here, which the outer
            // catch turns into returning the input unchanged.
            byte[] dados = Base64.getDecoder().decode(textoCriptografado);
            byte[] descriptografadoBytes;
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMACAO);
                // The nonce is read from the first 12 bytes and the rest is cipher text plus tag;
                // a tag mismatch, or data shorter than 12 bytes, throws and falls through to the
                // second attempt.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, dados, 0, TAMANHO_IV));
                descriptografadoBytes = cipher.doFinal(dados, TAMANHO_IV, dados.length - TAMANHO_IV);
            } catch (Exception e) {
                // Senhas gravadas antes do IV aleatório (AES sem IV) continuam legíveis.
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                descriptografadoBytes = cipher.doFinal(dados);
            }
            return new String(descriptografadoBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Se falhar a decriptografia, devolve o texto recebido sem alteração.
            return textoCriptografado;
        }
    }
}
