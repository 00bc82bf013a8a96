// Stand-in for the vendor's utility library (not served by any registry): texts of the printer's
// error codes in the language chosen by the printer's messagesFileName option; unknown keys come back as they are.
package com.obnolor.util;

import java.util.HashMap;
import java.util.Map;

public class Localizer {
    private static final Map<String, String> RU = new HashMap<>(), EN = new HashMap<>();
    private static Map<String, String> texts = RU;
    static {
        put("FSPrinterError02", "Неверное состояние ФН", "Invalid FS state");
        put("FSPrinterError08", "Нет запрошенных данных", "No requested data");
        put("PrinterError16", "Смена превысила 24 часа", "Day exceeded 24 hours");
        put("PrinterError45", "Сумма оплат меньше итога чека", "Payments less than receipt total");
        put("PrinterError46", "Не хватает наличности в кассе", "Not enough cash");
        put("PrinterError4F", "Неверный пароль", "Invalid password");
        put("PrinterError58", "Ожидание команды продолжения печати", "Waiting for print continuation");
        put("PrinterError6B", "Нет чековой ленты", "No receipt paper");
        put("PrinterError73", "Команда не поддерживается в данном режиме", "Command not supported in this mode");
    }
    private static void put(String k, String ru, String en) { RU.put(k, ru); EN.put(k, en); }
    public static void setMessagesFile(String name) { texts = name != null && name.contains("_en") ? EN : RU; }
    public static String getString(String key) { String v = texts.get(key); return v == null ? key : v; }
}
