/*
 * Serializes a generated document to a JSON string by reflection, turning Java field names back
 * into the schema's Elasticsearch names. The constructor inverts the name map once and collects
 * the document fields in superclass-first order. composeJsonDocument then walks those fields:
 * strings are written quoted, numbers and booleans as they print, and any other value as a nested
 * object built from the fields of its runtime class.
 */
package com.drarara.xdi.elasticsearch.json.v9;

import com.drarara.xdi.elasticsearch.core.common.ElasticSearchException;

import jakarta.json.Json;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a document as one JSON object under its Elasticsearch names; null fields are left out.
 */
public class JsonDocumentComposer {

    private final List<Field> documentFields;
    /**
     * Maps Java field names to Elasticsearch names; when two Elasticsearch names share one Java
     * name, the entry iterated last wins.
     */
    private final Map<String, String> fieldsJavaElastic = new HashMap<>();

    public JsonDocumentComposer(Class<?> abstractDocumentClass, Map<String, String> fieldsElasticJava) {
        this.documentFields = fields(abstractDocumentClass);
        for (Map.Entry<String, String> entry : fieldsElasticJava.entrySet()) {
            fieldsJavaElastic.put(entry.getValue(), entry.getKey());
        }
    }

    public static String enquote(String value) {
        // Json.createValue escapes quotes and control characters, so a value containing a quote
        // comes out with it backslash-escaped inside the surrounding quotes.
        return Json.createValue(value).toString();
    }

    /**
     * The accessible instance fields of a class and of its superclasses, superclasses' first.
     */
    static List<Field> fields(Class<?> type) {
        // The recursion ends at Object, whose superclass is null; for a generated document, this
        // puts SpringDataDocumentModel's id before the abstract class's schema fields.
        List<Field> fields = type.getSuperclass() == null ? new ArrayList<>() : fields(type.getSuperclass());
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    public String composeJsonDocument(Object document) throws ElasticSearchException {
        StringBuilder json = new StringBuilder();
        compose(json, document, documentFields);
        return json.toString();
    }

    private void compose(StringBuilder json, Object object, List<Field> fields) throws ElasticSearchException {
        json.append('{');
        String separator = "";
        try {
            for (Field field : fields) {
                // A null name means the field is not in the schema, so the field is never written,
                // whatever its value.
                String name = fieldsJavaElastic.get(field.getName());
                Object value = field.get(object);
                if (value instanceof Number && !Double.isFinite(((Number) value).doubleValue())) {
                    value = null; // no JSON form, as the NaN score of a hit without one
                }
                if (name != null && value != null) {
                    json.append(separator).append(enquote(name)).append(':');
                    separator = ",";
                    if (value instanceof String) {
                        json.append(enquote((String) value));
                    } else if (value instanceof Number || value instanceof Boolean) {
                        json.append(value);
                    } else {
                        // A nested object uses the fields of its own runtime class but the same
                        // flat name map, since that map covers every schema level.
                        compose(json, value, fields(value.getClass()));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new ElasticSearchException(e);
        }
        json.append('}');
    }
}
