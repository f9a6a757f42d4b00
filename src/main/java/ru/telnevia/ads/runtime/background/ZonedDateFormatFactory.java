/*
 * Builds a new SimpleDateFormat for the same layout as the basic factory plus a trailing numeric
 * zone offset such as +0300, in the default locale; serves as a lazy initializer.
 */
package ru.telnevia.ads.runtime.background;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ZonedDateFormatFactory extends Lambda<SimpleDateFormat> implements Function0<SimpleDateFormat> {
    public static final ZonedDateFormatFactory INSTANCE = new ZonedDateFormatFactory();

    ZonedDateFormatFactory() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final SimpleDateFormat invoke() {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.getDefault());
    }
}
