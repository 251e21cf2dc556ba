package com.drarara.xdi.elasticsearch.json.v9;

import com.drarara.xdi.elasticsearch.core.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.springdata.v9.SpringDataDocumentModel;

import java.lang.reflect.Field;

/**
 * Merges an update into the stored document of the same id.
 */
public class JsonDocumentMerger {

    private final Class<? extends SpringDataDocumentModel> documentClass;

    public JsonDocumentMerger(Class<? extends SpringDataDocumentModel> documentClass) {
        this.documentClass = documentClass;
    }

    /**
     * @return the update when there is no original, else a document with each field of the update
     *         where it has a value, and of the original where it has none
     */
    public SpringDataDocumentModel mergeJsonDocument(SpringDataDocumentModel original, SpringDataDocumentModel update)
            throws ElasticSearchException {
        if (original == null) {
            return update;
        }
        try {
            SpringDataDocumentModel merged = documentClass.getConstructor().newInstance();
            for (Field field : JsonDocumentComposer.fields(documentClass)) {
                Object value = field.get(update);
                field.set(merged, value != null ? value : field.get(original));
            }
            return merged;
        } catch (ReflectiveOperationException e) {
            throw new ElasticSearchException(e);
        }
    }
}
