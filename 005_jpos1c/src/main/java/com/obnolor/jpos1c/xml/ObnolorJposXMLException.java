package com.obnolor.jpos1c.xml;

/**
 * Ошибка при обработке данных пакета чека
 * либо при использовании каких-то функций
 */
public class ObnolorJposXMLException extends Exception {

    /**
     * Holds only a message; no cause exception is kept.
     */
    public ObnolorJposXMLException(String message)
    {
        super(message);
    }
}
