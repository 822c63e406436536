/*
 * Static helpers that turn LocalDate and LocalDateTime values into day-first text, with dashes or
 * slashes, and parse such text back; the formatting helpers all end in formatarData and the
 * parsing ones in toLocalDate.
 */
package br.com.mitarel.exportador.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DataUtils {

    public static final String DATE_PT_BR_1 = "dd-MM-yyyy";
    public static final String DATE_TIME_PT_BR_1 = "dd-MM-yyyy HH:mm:ss";
    public static final String DATE_PT_BR_2 = "dd/MM/yyyy";
    public static final String DATE_TIME_PT_BR_2 = "dd/MM/yyyy HH:mm:ss";

    /**
     * A null date gives null, and an invalid mascara makes ofPattern throw.
     */
    public static String formatarData(LocalDateTime data, String mascara) {
        if (data == null) {
            return null;
        }
        return data.format(DateTimeFormatter.ofPattern(mascara));
    }

    /**
     * data must not be null, because atTime is called on it; the 23:59 time is dropped again by
     * the date-only slash pattern.
     */
    public static String formatarDataPadrao(LocalDate data) {
        return formatarData(data.atTime(23, 59, 0), DATE_PT_BR_2);
    }

    public static String formatarDataHoraPadrao(LocalDateTime data) {
        return formatarData(data, DATE_TIME_PT_BR_2);
    }

    /**
     * Null or empty text gives null; text that does not match dd/MM/yyyy makes LocalDate.parse
     * throw DateTimeParseException.
     */
    public static LocalDate toLocalDateFormato2(String dataStr) {
        if(dataStr != null && !dataStr.isEmpty())
            return toLocalDate(dataStr, DATE_PT_BR_2);
        else
            return null;
    }

    public static LocalDate toLocalDate(String dataStr, String mascara) {
        if(dataStr != null && !dataStr.isEmpty())
            return LocalDate.parse(dataStr, DateTimeFormatter.ofPattern(mascara));
        else
            return null;
    }
}
