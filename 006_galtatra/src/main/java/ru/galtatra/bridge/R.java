package ru.galtatra.bridge;

/** Заглушка класса ресурсов {@code R}. */
public final class R {
    private R() {
    }
}
