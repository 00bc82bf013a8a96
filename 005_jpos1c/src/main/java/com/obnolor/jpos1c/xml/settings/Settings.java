/*
 * Forms the root of the settings tree; Page elements sit directly under Settings with no wrapper,
 * so an empty Settings reads as having no pages.
 */
package com.obnolor.jpos1c.xml.settings;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Описание параметров драйвера: Settings / Page / Group / Parameter.
 */
@Root(name = "Settings")
public class Settings {
    @ElementList(entry = "Page", inline = true, required = false)
    public List<Page> Pages = new ArrayList<>();
}
