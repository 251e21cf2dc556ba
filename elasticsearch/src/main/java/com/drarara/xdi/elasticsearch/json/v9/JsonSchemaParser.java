package com.drarara.xdi.elasticsearch.json.v9;

import com.drarara.xdi.elasticsearch.core.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.core.common.Messages;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.DynamicType;

/**
 * Reads a JSON Schema object into Java field types; each object property becomes a class of its
 * own, defined in the given class loader.
 */
public class JsonSchemaParser {

    private static final String PROPERTIES = "properties";
    private static final String TYPE = "type";

    private final ClassLoader classLoader;
    private final Map<String, Class<?>> parsedJsonSchema;
    private final Map<String, String> fieldsElasticJava = new LinkedHashMap<>();

    public JsonSchemaParser(ClassLoader classLoader, String rawJsonSchema) throws ElasticSearchException {
        this.classLoader = classLoader;
        try (JsonReader reader = Json.createReader(new StringReader(rawJsonSchema))) {
            parsedJsonSchema = properties(reader.readObject());
        }
    }

    private Map<String, Class<?>> properties(JsonObject schema) throws ElasticSearchException {
        Map<String, Class<?>> fields = new LinkedHashMap<>();
        JsonObject properties = schema.getJsonObject(PROPERTIES);
        if (properties != null) {
            for (Map.Entry<String, JsonValue> property : properties.entrySet()) {
                // Characters a JVM name can't hold are replaced.
                String javaName = property.getKey().replaceAll("[.;\\[/<>]", "_");
                fieldsElasticJava.put(property.getKey(), javaName);
                fields.put(javaName, type(property.getValue().asJsonObject()));
            }
        }
        return fields;
    }

    private Class<?> type(JsonObject property) throws ElasticSearchException {
        if (!property.containsKey(TYPE)) {
            throw new ElasticSearchException(Messages.getString(Messages.NO_TYPE));
        }
        switch (property.getString(TYPE)) {
        case "string":
            return String.class;
        case "integer":
            return Long.class;
        case "number":
            // Number, so that a hit's Float score can be set too.
            return Number.class;
        case "boolean":
            return Boolean.class;
        case "object":
            DynamicType.Builder<Object> builder = new ByteBuddy().subclass(Object.class).modifiers(Visibility.PUBLIC);
            for (Map.Entry<String, Class<?>> field : properties(property).entrySet()) {
                builder = builder.defineField(field.getKey(), field.getValue(), Visibility.PUBLIC);
            }
            return builder.make().load(classLoader).getLoaded();
        default:
            throw new ElasticSearchException(Messages.getString(Messages.UNKNOWN_TYPE));
        }
    }

    /**
     * @return Java field name to Java type, for the top level properties
     */
    public Map<String, Class<?>> getParsedJsonSchema() {
        return parsedJsonSchema;
    }

    /**
     * @return Elasticsearch (JSON) name to Java field name, for the properties of every level
     */
    public Map<String, String> getFieldsElasticJava() {
        return fieldsElasticJava;
    }
}
