/*
 * Builds a new SimpleDateFormat for timestamps of year, month, day, a literal T, then hours,
 * minutes and seconds with no zone, in the default locale; serves as a lazy initializer.
 */
package ru.telnevia.ads.runtime.background;

import java.text.SimpleDateFormat;
import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BasicDateFormatFactory extends Lambda<SimpleDateFormat> implements Function0<SimpleDateFormat> {
    public static final BasicDateFormatFactory INSTANCE = new BasicDateFormatFactory();

    BasicDateFormatFactory() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final SimpleDateFormat invoke() {
        return new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
    }
}
