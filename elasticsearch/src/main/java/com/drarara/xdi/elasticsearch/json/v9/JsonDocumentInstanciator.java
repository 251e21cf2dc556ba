/*
 * Builds generated document instances from a streaming JSON parser. instanciate creates a document
 * with the no-argument constructor, and read then walks the name/value pairs until END_OBJECT.
 * Each Elasticsearch name is mapped to its Java field through the schema parser's name map. value
 * converts each value to the field's declared type and recurses into read for nested objects. A
 * name outside the schema, or a value of the wrong kind, stops the read with an
 * ElasticSearchException, and the partly filled document is not returned.
 */
package com.drarara.xdi.elasticsearch.json.v9;

import com.drarara.xdi.elasticsearch.core.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.core.common.Messages;
import com.drarara.xdi.elasticsearch.springdata.v9.SpringDataDocumentModel;

import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Reads JSON objects into new documents, checking each name and value against the schema.
 */
public class JsonDocumentInstanciator {

    private final Constructor<? extends SpringDataDocumentModel> documentConstructor;
    /**
     * Shared by every nesting level, since the schema parser fills it with the properties of all
     * levels.
     */
    private final Map<String, String> fieldsElasticJava;

    public JsonDocumentInstanciator(Constructor<? extends SpringDataDocumentModel> documentConstructor,
            JsonSchemaParser jsonSchemaParser) {
        this.documentConstructor = documentConstructor;
        this.fieldsElasticJava = jsonSchemaParser.getFieldsElasticJava();
    }

    /**
     * Reads the object whose START_OBJECT the parser is on, and leaves the parser on its END_OBJECT.
     */
    public SpringDataDocumentModel instanciate(JsonParser parser, Event event) throws ElasticSearchException {
        try {
            SpringDataDocumentModel document = documentConstructor.newInstance();
            read(parser, document);
            return document;
        } catch (ReflectiveOperationException e) {
            throw new ElasticSearchException(e);
        }
    }

    private void read(JsonParser parser, Object object) throws ElasticSearchException, ReflectiveOperationException {
        // Inside an object, each event at the top of the loop is a KEY_NAME, so getString yields
        // the property name.
        for (Event event = parser.next(); event != Event.END_OBJECT; event = parser.next()) {
            String name = parser.getString();
            String javaName = fieldsElasticJava.get(name);
            if (javaName == null) {
                throw new ElasticSearchException(Messages.getString(Messages.UNKNOWN_FIELD) + ": " + name);
            }
            Field field = null;
            // The scan runs superclass-first and keeps the last match, so if a name were declared
            // on two levels, the most derived field would be used.
            for (Field candidate : JsonDocumentComposer.fields(object.getClass())) {
                if (candidate.getName().equals(javaName)) {
                    field = candidate;
                }
            }
            // Moves onto the value; a scalar needs no further call, because the loop's next() goes
            // straight to the following name.
            event = parser.next();
            if (field != null) {
                field.set(object, value(parser, event, field.getType(), name));
            } else if (event == Event.START_OBJECT) {
                // a reserved name the document classes don't declare
                parser.skipObject();
            } else if (event == Event.START_ARRAY) {
                parser.skipArray();
            }
        }
    }

    /**
     * The accepted pairs are strict. A Long field takes only an integral number, so 30 is read and
     * 1.5 is refused. A Number field takes any number as a double, so 30 becomes 30.0. VALUE_NULL
     * is accepted for every type.
     */
    private Object value(JsonParser parser, Event event, Class<?> type, String name)
            throws ElasticSearchException, ReflectiveOperationException {
        if (event == Event.VALUE_NULL) {
            return null;
        } else if (event == Event.VALUE_STRING && type == String.class) {
            return parser.getString();
        } else if (event == Event.VALUE_NUMBER && type == Long.class && parser.isIntegralNumber()) {
            return parser.getLong();
        } else if (event == Event.VALUE_NUMBER && type == Number.class) {
            return parser.getBigDecimal().doubleValue();
        } else if ((event == Event.VALUE_TRUE || event == Event.VALUE_FALSE) && type == Boolean.class) {
            return event == Event.VALUE_TRUE;
        } else if (event == Event.START_OBJECT && !type.getName().startsWith("java.")) {
            // Needs a public no-argument constructor on the nested class.
            Object object = type.getConstructor().newInstance();
            read(parser, object);
            return object;
        }
        throw new ElasticSearchException(Messages.getString(Messages.WRONG_TYPE) + ": " + name);
    }
}
