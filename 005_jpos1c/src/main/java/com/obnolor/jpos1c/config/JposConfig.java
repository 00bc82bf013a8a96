package com.obnolor.jpos1c.config;

import android.content.Context;

import java.util.Map;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

/**
 * Registers the fiscal printer under a logical name in the JavaPOS entry registry, so that the
 * next open of that name (ObnolorFiscalPrinter.open reads the entry) uses these options. Each
 * option becomes a String property of the entry; the application context goes as "context".
 */
public class JposConfig {
    public static void configure(String name, Context context, Map<String, String> options) {
        JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
        JposEntry entry = new SimpleEntry(name, registry.getRegPopulator());
        entry.addProperty(JposEntry.DEVICE_CATEGORY_PROP_NAME, "FiscalPrinter");
        entry.addProperty(JposEntry.JPOS_VERSION_PROP_NAME, "1.15");
        entry.addProperty(JposEntry.VENDOR_NAME_PROP_NAME, "Obnolor");
        entry.addProperty(JposEntry.PRODUCT_NAME_PROP_NAME, "Fiscal printer");
        for (Map.Entry<String, String> option : options.entrySet()) {
            entry.addProperty(option.getKey(), option.getValue());
        }
        if (context != null) {
            entry.addProperty("context", context);
        }
        // An entry of the same name is replaced, so options of an earlier configure do not linger.
        if (registry.hasJposEntry(name)) {
            registry.removeJposEntry(name);
        }
        registry.addJposEntry(name, entry);
    }
}
