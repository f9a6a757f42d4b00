/*
 * An empty final class whose only member is a public no-argument constructor.
 */
package ru.telnevia.ads.imagesmartlib;

public final class TelneVia {
    public TelneVia() {
    }
}
