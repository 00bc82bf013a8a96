// Stand-in for the vendor's utility library (not served by any registry): a logger over slf4j.
package com.obnolor.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeLogger {
    private final Logger logger;
    private CompositeLogger(Logger logger) { this.logger = logger; }
    public static CompositeLogger getLogger(Class<?> c) { return new CompositeLogger(LoggerFactory.getLogger(c)); }
    public void debug(String s) { logger.debug(s); }
    public void error(String s) { logger.error(s); }
    public void error(String s, Throwable e) { logger.error(s, e); }
}
