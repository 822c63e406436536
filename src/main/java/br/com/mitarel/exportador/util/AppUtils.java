package br.com.mitarel.exportador.util;

public class AppUtils {

    /**
     * Indica se a aplicação está rodando em um sistema Windows, pelo nome do sistema operacional.
     */
    public static boolean ehWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
