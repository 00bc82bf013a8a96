package ru.obmenia.ethernetscanner;

public final class R {
    private R() {
    }
}
