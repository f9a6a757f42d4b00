/*
 * Converts a JSON object tagged by a string "type" field into an ISModel and registers the result
 * with the root. A "Get" object is resolved as a reference through ISRoot by the path in its
 * "value". An "Array" object is deserialized through the Gson context into the class that
 * instanceMap holds for its "of" item name. Any other shape throws ISDeserializationException.
 */
package ru.telnevia.ads.runtime.base

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

import ru.telnevia.ads.runtime.base.model.ISModel
import ru.telnevia.ads.runtime.base.exceptions.ISDeserializationException

class ISGsonArrayDeserializer<T : ISModel>(
    private val root: ISRoot,
    private val instanceMap: Map<String, Class<out T>>
) : JsonDeserializer<T> {

    // Strips the "class " prefix that Type.toString() adds for plain classes
    private fun typeName(type: Type): String {
        return type.toString().let {
            if (it.startsWith("class ")) {
                // For "class a.b.C" this drops the six-character prefix and yields "a.b.C". Text
                // without that prefix is returned unchanged.
                it.substring(6)
            } else {
                it
            }
        }
    }

    // Resolves a "Get" reference object through the root by its value path
    @Suppress("UNCHECKED_CAST")
    private fun resolveReference(root: ISRoot, jo: JsonObject, typeName: String) : T {
        if (!jo.has("value")) {
            throw ISDeserializationException("Get object hasn't value")
        }

        val valueObject = jo.get("value").asJsonObject

        if (!valueObject.has("path")) {
            throw ISDeserializationException("Reference has no path")
        }
        val path = valueObject.get("path").asJsonPrimitive.asString

        // A found object that is not an ISModel makes this cast throw ClassCastException. The
        // found instance is registered just like newly built ones.
        val instance = root.find(typeName, path) as ISModel
        root.register(instance)

        return instance as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
        if (!json.isJsonObject) {
            throw ISDeserializationException("Element $json is not JsonObject")
        }
        val jo = json.asJsonObject
        if (!jo.has("type")) {
            throw ISDeserializationException("Object $jo hasn't type field")
        }

        val type = jo.get("type")
        if (type.isJsonPrimitive && type.asJsonPrimitive.isString) {
            val typeString = type.asJsonPrimitive.asString
            if (typeString == "Get") {
                return resolveReference(root, jo, typeName(typeOfT))
            } else if (typeString != "Array") {
                throw ISDeserializationException("Can't identify type $typeString, expected array $typeOfT")
            }

            // Without an "of" key the item name falls back to "Object", so instanceMap needs an
            // "Object" entry for such arrays.
            val itemType = if (jo.has("of")) {
                jo.get("of").asJsonPrimitive.asString
            } else {
                "Object"
            }
            val itemClass = instanceMap[itemType]
                ?: throw ISDeserializationException("Cannot find instance for $itemType of $jo")

            // The whole envelope object, including its "type" and "of" keys, is handed to whatever
            // adapter the context uses for itemClass.
            val servInstance = context.deserialize(jo, itemClass) as ISModel

            root.register(servInstance)
            return servInstance as T
        }
        // Reached when "type" is a number, boolean, object, array or JSON null.
        throw ISDeserializationException("Element by type key $type is not a string")
    }
}
