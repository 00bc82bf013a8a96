/*
 * Replaces the running Logback setup with two appenders on the root logger: a size-rolled file in
 * the given directory and Android logcat. Each encoder and policy is given the context and started
 * before the appender that uses it. The appenders are started before they are attached. Because
 * the context is reset first, calling configure again swaps the appenders instead of adding a
 * second set.
 */
package com.obnolor.jpos1c.config;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import org.slf4j.LoggerFactory;

public class LogbackConfig {
    /**
     * logDir is joined to the file name with no separator added, so it must end with one:
     * "/sdcard/logs/" gives "/sdcard/logs/obnolorJpos1CDriver.log".
     */
    public static void configure(String logDir) {
        // The cast holds only when Logback classic is the SLF4J binding in use; with any other
        // binding it throws ClassCastException.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

        // Сброс предыдущей конфигурации
        context.reset();

        // Файл и кодировка
        PatternLayoutEncoder fileEncoder = new PatternLayoutEncoder();
        fileEncoder.setContext(context);
        fileEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        fileEncoder.start();

        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setContext(context);
        fileAppender.setFile(logDir + "obnolorJpos1CDriver.log");

        // Политика ротации по размеру
        SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<>();
        // The live file rolls once it grows past 10 MB, so the live file plus four archives take
        // roughly 50 MB.
        triggeringPolicy.setMaxFileSize("10MB");
        triggeringPolicy.setContext(context);
        triggeringPolicy.start();

        FixedWindowRollingPolicy rolloverPolicy = new FixedWindowRollingPolicy();
        rolloverPolicy.setContext(context);
        rolloverPolicy.setParent(fileAppender);
        rolloverPolicy.setFileNamePattern(logDir + "obnolorJpos1CDriver.%i.log");
        rolloverPolicy.setMinIndex(1);
        // With indices 1 to 4, archives obnolorJpos1CDriver.1.log to .4.log are kept. On each roll
        // .4 is deleted, the others shift up by one, and the live file becomes .1.
        rolloverPolicy.setMaxIndex(4);
        rolloverPolicy.start();

        fileAppender.setTriggeringPolicy(triggeringPolicy);
        fileAppender.setRollingPolicy(rolloverPolicy);
        fileAppender.setEncoder(fileEncoder);
        fileAppender.start();

        // Logcat-аппендер
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setContext(context);
        logcatEncoder.setPattern("%logger{12} [%thread] %msg%n");
        logcatEncoder.start();

        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setContext(context);
        logcatAppender.setEncoder(logcatEncoder);
        logcatAppender.start();

        // Подключение аппендеров к корневому логгеру
        Logger rootLogger = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        rootLogger.addAppender(fileAppender);
        rootLogger.addAppender(logcatAppender);
    }
}
