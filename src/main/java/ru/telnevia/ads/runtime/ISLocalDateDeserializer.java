/*
 * Gson deserializer that turns an object holding a timestamp string under value into a
 * LocalDateValue, parsing it with a fixed basic date-time pattern in the default locale.
 */
package ru.telnevia.ads.runtime;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.telnevia.ads.runtime.model.value.LocalDateValue;

public final class ISLocalDateDeserializer implements JsonDeserializer<LocalDateValue> {
    /**
     * One formatter per deserializer instance, reused on every call; SimpleDateFormat keeps parse
     * state, so one instance should not be shared across threads.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());

    @Override // com.google.gson.JsonDeserializer
    public LocalDateValue deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        try {
            SimpleDateFormat format = this.dateFormat;
            JsonElement value = json.getAsJsonObject().get("value");
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            Date date = format.parse(primitive.getAsString());
            return new LocalDateValue(date);
        } catch (Throwable thrown) {
            // A ParseException, or the NullPointerException when value is absent, escapes
            // unwrapped rather than as a JsonParseException.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
