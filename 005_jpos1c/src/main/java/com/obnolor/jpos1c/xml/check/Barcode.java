package com.obnolor.jpos1c.xml.check;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class Barcode {
    @Attribute
    public String Type;

    @Attribute(required = false)
    public String ValueBase64;

    /**
     * Получает штриход из данных в формате base64
     * @return штрихкод пакета
     */
    public String getBarcode() throws com.obnolor.jpos1c.xml.ObnolorJposXMLException {
        // корректно обрабатываем когда данные отсутствуют
        if (ValueBase64 == null)
            return "";
        // Any decoding failure becomes ObnolorJposXMLException, and the original cause is dropped.
        try
        {
            return new String(Base64.decode(ValueBase64, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch(Exception exception)
        {
            throw new com.obnolor.jpos1c.xml.ObnolorJposXMLException("Ошибка при разборе ШК(возможно полученная строка не является Base64)");
        }
    }

    /**
     * True for both a missing and an empty value; getBarcode returns "" for a missing one.
     */
    public boolean isEmpty() {
        return (ValueBase64 == null || ValueBase64.isEmpty());
    }
}
