package com.obnolor.jpos1c.xml.check;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

// Дополнительный реквизит пользователя
@Root
public class UserAttribute {
    // Имя дополнительного реквизита пользователя
    @Attribute
    public String Name;

    // Значение дополнительного реквизита пользователя
    @Attribute
    public String Value;
}
