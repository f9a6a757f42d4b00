/*
 * Gson deserializer that reads an object with a date string and an optional repeat count into a
 * RepeatingDate. The date is parsed with a zoned pattern first and then a basic one, and each
 * formatter is built lazily on first use. A null, non-object, empty or unparsable date yields null
 * instead of an error.
 */
package ru.telnevia.ads.runtime.background;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class ISBackroundDateDeserializer implements JsonDeserializer<RepeatingDate> {
    private final Lazy basicFormatLazy = LazyKt.lazy(BasicDateFormatFactory.INSTANCE);
    private final Lazy zonedFormatLazy = LazyKt.lazy(ZonedDateFormatFactory.INSTANCE);

    private final SimpleDateFormat getBasicFormat() {
        return (SimpleDateFormat) this.basicFormatLazy.getValue();
    }

    private final SimpleDateFormat getZonedFormat() {
        return (SimpleDateFormat) this.zonedFormatLazy.getValue();
    }

    // Tries the format with a zone offset first, then the one without.
    private final Date parseDate(String str) {
        Date date = null;
        try {
            // DateFormat.parse accepts a leading match and ignores trailing text, so trying the
            // basic pattern first would also accept a zoned string and drop its offset; parse
            // failures here just leave date null.
            date = getZonedFormat().parse(str);
        } catch (Exception ignored) {
        }
        if (date == null) {
            try {
                date = getBasicFormat().parse(str);
            } catch (Exception ignored) {
            }
        }
        return date;
    }

    @Override // com.google.gson.JsonDeserializer
    public RepeatingDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonObject()) {
            return null;
        }
        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement dateElement = jsonObject.get("date");
        // Gson returns null for a missing date key, so that case throws here rather than returning
        // null.
        String dateString = dateElement.getAsJsonPrimitive().getAsString();
        if (dateString.length() == 0) {
            return null;
        }
        Date date = parseDate(dateString);
        if (date != null) {
            // Repeat defaults to 0 when the key is absent; a non-numeric value makes getAsLong
            // throw.
            long repeat = 0;
            JsonElement repeatElement = jsonObject.get("repeat");
            JsonPrimitive repeatPrimitive = repeatElement != null ? repeatElement.getAsJsonPrimitive() : null;
            if (repeatPrimitive != null) {
                repeat = repeatPrimitive.getAsLong();
            }
            return new RepeatingDate(date, repeat);
        }
        return null;
    }
}
