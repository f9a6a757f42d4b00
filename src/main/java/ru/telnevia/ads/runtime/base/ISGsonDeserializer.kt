/*
 * Converts a JSON object tagged by a string "type" field into an ISObject, registering every
 * result with the root. "Get" objects are resolved as references by path. "Array" objects take
 * their item class from root.classOf. Any other type name is looked up in this deserializer's
 * classMap and then, recursively, in its sub-deserializers, with the first match winning. Both
 * lookup tables start empty and are replaced only through the setters, so until they are set every
 * ordinary type name fails with ISDeserializationException.
 */
package ru.telnevia.ads.runtime.base

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

import ru.telnevia.ads.runtime.base.exceptions.ISDeserializationException

class ISGsonDeserializer<T : ISObject>(
    private val root: ISRoot
) : JsonDeserializer<T> {

    /**
     * Maps a type-name string to the concrete class that the Gson context should build for it.
     */
    private var classMap: Map<String, Class<out ISObject>> = mapOf()
    /**
     * Children searched in list order, depth first, after this deserializer's own classMap.
     */
    private var subDeserializers: List<ISGsonDeserializer<out T>> = listOf()

    // Strips the "class " prefix that Type.toString() adds for plain classes
    private fun typeName(type: Type): String {
        return type.toString().let {
            if (it.startsWith("class ")) {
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

        val instance = root.find(typeName, path)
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
            }
            if (typeString == "Array") {
                val itemType = if (jo.has("of")) {
                    jo.get("of").asJsonPrimitive.asString
                } else {
                    "Object"
                }

                // Unlike the array deserializer, the item class comes from the root rather than a
                // local map, and the "of" name defaults to "Object".
                val servInstance = context.deserialize(jo, root.classOf(itemType)) as ISObject

                root.register(servInstance)
                return servInstance as T
            } else {
                // A null result means no map in this deserializer or any of its descendants knows
                // typeString, so the error below is thrown.
                findInstance(typeString, jo, context)?.let {
                    root.register(it)
                    return it
                } ?: run {
                    throw ISDeserializationException("Cannot find instance for $typeString of $jo")
                }
            }
        }
        throw ISDeserializationException("Element by type key $type is not a string")
    }

    @Suppress("UNCHECKED_CAST")
    fun findInstance(
        type: String,
        jsonObject: JsonObject,
        context: JsonDeserializationContext
    ): T? {
        // Checking the own map first means a name here shadows the same name in any
        // sub-deserializer.
        classMap[type]?.let {
            return context.deserialize(jsonObject, it) as T
        }
        // For example, with children [B, C] where both B and C map "X", the class from B is used
        // and C is never asked.
        subDeserializers.forEach {
            it.findInstance(type, jsonObject, context)?.let {
                return it as T
            }
        }
        return null
    }

    /**
     * Replaces the whole map rather than merging, so earlier entries are lost.
     */
    fun setClassMap(classMap: Map<String, Class<out ISObject>>) {
        this.classMap = classMap
    }

    /**
     * Replaces the whole list. A cycle among sub-deserializers would recurse without end for
     * unknown names.
     */
    fun setSubDeserializers(subDeserializers: List<ISGsonDeserializer<out T>>) {
        this.subDeserializers = subDeserializers
    }
}
