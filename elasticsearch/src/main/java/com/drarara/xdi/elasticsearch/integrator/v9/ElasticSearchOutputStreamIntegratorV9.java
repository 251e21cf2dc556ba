/*
 * Runs CRUD operations or templated searches against Elasticsearch and streams the resulting
 * documents as a JSON array into a caller-supplied output stream, using a JSON schema to shape the
 * document classes. Each public integration call first runs preIntegrate, which writes the opening
 * bracket and builds the schema parser, client configuration, Spring Data context, JSON composer
 * and input parser. It then runs either a CRUD operation over documents read from an input array,
 * or a search loop that fills a query template from input values. On success finalizeIntegrate
 * closes the array, and postIntegrate always runs in a finally block to release the parser and
 * client. Per-call state is kept in instance fields, so an instance serves one integration at a
 * time and the statistics describe only the latest call.
 */
package com.drarara.xdi.elasticsearch.integrator.v9;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import com.drarara.xdi.elasticsearch.core.common.Authentication;
import com.drarara.xdi.elasticsearch.core.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.core.common.Operator;
import com.drarara.xdi.elasticsearch.core.common.SpringDataKeyword;
import com.drarara.xdi.elasticsearch.core.common.SslStore;
import com.drarara.xdi.elasticsearch.factory.v9.SpringDataContextFactory;
import com.drarara.xdi.elasticsearch.json.v9.JsonDocumentComposer;
import com.drarara.xdi.elasticsearch.json.v9.JsonDocumentInstanciator;
import com.drarara.xdi.elasticsearch.json.v9.JsonDocumentMerger;
import com.drarara.xdi.elasticsearch.json.v9.JsonSchemaParser;
import com.drarara.xdi.elasticsearch.json.v9.QueryParser;
import com.drarara.xdi.elasticsearch.springdata.v9.ElasticSearchConfiguration;
import com.drarara.xdi.elasticsearch.springdata.v9.SpringDataComponent;
import com.drarara.xdi.elasticsearch.springdata.v9.SpringDataDocumentModel;
import com.drarara.xdi.elasticsearch.transformer.v9.ElasticSearchOutputStreamTransformerV9;

import jakarta.json.Json;
import jakarta.json.stream.JsonParser;
import jakarta.json.stream.JsonParser.Event;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import net.bytebuddy.dynamic.loading.ByteArrayClassLoader;

import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.query.Query;

/**
 * Elasticsearch 9 dedicated output stream integrator
 *
 */
public class ElasticSearchOutputStreamIntegratorV9 {

    /**
     * Bytes that frame every output: preIntegrate writes the opening bracket, finalizeIntegrate
     * writes the closing one, and the separator goes between consecutive documents or hits.
     */
    private static final byte[] ARRAY_OPEN_BYTES = "[".getBytes();
    private static final byte[] ARRAY_CLOSE_BYTES = "]".getBytes();
    private static final byte[] ELEMENT_SEPARATOR_BYTES = ",".getBytes();

    public static final String HITS_FIELD = "hits";
    /**
     * Search results go inside an object keyed by the enquoted hits name, so a search call emits
     * the outer array wrapping that object, with each hit's JSON in the inner array. The same key
     * is also skipped when placeholders are substituted.
     */
    private static final byte[] HITS_OPEN = ("{" + JsonDocumentComposer.enquote(HITS_FIELD) + ":[").getBytes();
    private static final byte[] HITS_CLOSE = "]}".getBytes();

    /**
     * Optional document fields filled by reflection on output; when the schema-derived class lacks
     * one, its field lookup is null and setDocumentFieldValue leaves it unset.
     */
    private static final String CREATED_FIELD = "created";
    private static final String FOUND_FIELD = "found";
    private static final String INDEX_FIELD = "index";
    private static final String SCORE_FIELD = "score";

    /**
     * Keys of the statistics map; insert and update counts are also used by upsert, which fills
     * both.
     */
    protected static final String INSERT_STAT = "ESEARCH_INSERT";
    protected static final String UPDATE_STAT = "ESEARCH_UPDATE";
    protected static final String DELETE_STAT = "ESEARCH_DELETE";
    protected static final String GET_STAT = "ESEARCH_GET";
    protected static final String SEARCH_STAT = "ESEARCH_HIT";

    /* Fields instantiated in constructor. */
    private List<String> indices;
    private String httpUrl;
    private SSLContext sslContext;
    private Authentication authentication;

    /* Non final variable fields recreated for every integration. */
    private Map<String, Long> statistics;
    /**
     * Recreated by preIntegrate on each call, because the factory, configuration and composer all
     * depend on the schema and on a fresh class loader.
     */
    private SpringDataContextFactory springDataContextFactory;
    private JsonParser jsonDataParser;
    private JsonSchemaParser jsonSchemaParser;
    private ElasticSearchConfiguration configuration;
    private JsonDocumentComposer jsonDocumentComposer;
    private OutputStream outputStream;


    /* crud fields rebuilt at crud initialization */
    private Field indexField;
    /**
     * Looked up per CRUD call and read by setCrudOutput; index is also overwritten with each hit's
     * index during a search.
     */
    private Field createdField;
    private Field foundField;
    private String index;

    /* search fields reset at search initialization */
    private long searchCounter;
    /**
     * Shared across all queries of one search call, so hits from different input objects end up in
     * a single comma-separated list, and searchCounter gives their total.
     */
    private boolean firstLine;



    /**
     * Trust strategy that accepts any certificate chain; setSslContext uses it only when the store
     * disables certificate validation.
     */
    private static final TrustStrategy DISABLED_CERTIFICATE_VALIDATION = (chain, authType) -> true;


    /**
     * Stores the connection settings reused by every integration; the indices array becomes a
     * fixed-size list view, and the SSL context is built once here rather than per call.
     */
    public ElasticSearchOutputStreamIntegratorV9(String httpUrl, Authentication authentication, SslStore sslStore, String[] indices) throws ElasticSearchException {
        this.httpUrl = httpUrl;
        this.authentication = authentication;
        this.indices = Arrays.asList(indices);

        this.sslContext = setSslContext(sslStore);
    }

    /**
     * Returns null when no store is given, so the configuration gets no custom SSL context.
     * Otherwise trust material is always loaded, with a null strategy meaning the default chain
     * validation, and key material is added only when the key store password is non-null. Any
     * failure, including a missing trust or key store, is rethrown as ElasticSearchException.
     */
    public static SSLContext setSslContext(SslStore sslStore) throws ElasticSearchException {
        SSLContextBuilder sslBuilder = null;
        SSLContext sslContext = null;

        try {
            if (sslStore != null) {
                TrustStrategy trustStrategy = (sslStore.isCertificateValidationEnabled()) ? null
                        : DISABLED_CERTIFICATE_VALIDATION;


                SslStore.Store trustStoreParam = sslStore.getTrustStore();
                KeyStore trustStore = trustStoreParam.getStore();

                sslBuilder = SSLContexts.custom().loadTrustMaterial(trustStore, trustStrategy);

                SslStore.Store keyStoreParams = sslStore.getKeyStore();
                KeyStore keyStore = keyStoreParams.getStore();
                String keyStorePass = keyStoreParams.getPassword();

                if (keyStorePass != null) {
                    sslBuilder = sslBuilder.loadKeyMaterial(keyStore, keyStorePass.toCharArray());
                }
            }

            // The builder is non-null only when a store was supplied.
            sslContext = (sslBuilder != null) ? sslBuilder.build() : null;

        } catch (Exception e) {
            throw new ElasticSearchException(e);
        }

        return sslContext;
    }

    /**
     * Returns the map created by the latest preIntegrate, or null if no integration has started
     * yet.
     */
    public Map<String, Long> getStatistics() {
        return statistics;
    }


    /**
     * Output is the opening bracket, one JSON document per processed input separated by commas,
     * then the closing bracket. The field lookups must come after preIntegrate because the context
     * factory is built there. An operator not handled by the switch writes no documents, but the
     * array is still closed.
     */
    public void integrateCrud(String rawJsonSchema, Operator operator, InputStream inputStream, OutputStream outputStream) throws ElasticSearchException {
        try {
            preIntegrate(rawJsonSchema, inputStream, outputStream);

            //crud can handle only one index
            this.index = this.indices.get(0);

            // An empty indices array makes the preceding get(0) throw an unwrapped
            // IndexOutOfBoundsException; otherwise the first index selects the concrete document
            // class and component.
            Class<? extends SpringDataDocumentModel> documentClass = springDataContextFactory.getConcreteDocumentClass(this.index);
            JsonDocumentMerger jsonDocumentMerger = new JsonDocumentMerger(documentClass);

            List<SpringDataDocumentModel> inputDocuments = readInputJson(documentClass);

            SpringDataComponent<SpringDataDocumentModel> component = springDataContextFactory.getComponentInstance(this.index);
            Field idField = springDataContextFactory.getDocumentField(SpringDataKeyword.ID_FIELD);

            // Looked up once per call so setCrudOutput can stamp every output document with its
            // created, found and index values.
            this.indexField = springDataContextFactory.getDocumentField(INDEX_FIELD);
            this.createdField = springDataContextFactory.getDocumentField(CREATED_FIELD);
            this.foundField = springDataContextFactory.getDocumentField(FOUND_FIELD);


            switch (operator) {
                case INSERT:
                    integrateCrudInsert(component, inputDocuments);
                    break;
                case UPDATE:
                    integrateCrudUpdate(component, inputDocuments, idField, jsonDocumentMerger);
                    break;
                case DELETE:
                    integrateCrudDelete(component, inputDocuments, idField);
                    break;
                case GET:
                    integrateCrudGet(component, inputDocuments, idField);
                    break;
                case UPSERT:
                    integrateCrudUpsert(component, inputDocuments, idField, jsonDocumentMerger);
                    break;
                default:
                    break;
            }

            // On an exception the closing bracket is not written, though postIntegrate still runs.
            finalizeIntegrate();
        } finally {
            postIntegrate();
        }
    }


    /**
     * Expects the input to start with a JSON array. If the first event is anything else, or the
     * stream ends right after it, the result is an empty list. Each element's first event is
     * passed to the instanciator, which consumes that element, and the loop then reads the next
     * event. For [{"a":1},{"a":2}] this gives START_ARRAY, then two instanciate calls each
     * starting at START_OBJECT, and the loop stops at END_ARRAY.
     */
    private List<SpringDataDocumentModel> readInputJson(Class<? extends SpringDataDocumentModel> documentClass) throws ElasticSearchException {
        List<SpringDataDocumentModel> inputDocuments = new ArrayList<>();


        Event event = this.jsonDataParser.hasNext() ? this.jsonDataParser.next() : null;
        if (this.jsonDataParser.hasNext() && Event.START_ARRAY.equals(event)) {

            try {
                // The document class must have a public no-argument constructor; reflection and
                // instantiation failures are wrapped in ElasticSearchException.
                Constructor<? extends SpringDataDocumentModel> documentConstructor = documentClass.getConstructor();
                JsonDocumentInstanciator jsonDocumentInstanciator = new JsonDocumentInstanciator(documentConstructor, this.jsonSchemaParser);

                event = this.jsonDataParser.next();

                while (this.jsonDataParser.hasNext()
                        && !Event.END_ARRAY.equals(event)) {

                    SpringDataDocumentModel document = jsonDocumentInstanciator.instanciate(jsonDataParser, event);
                    inputDocuments.add(document);

                    event = this.jsonDataParser.next();
                }
            } catch (Exception e) {
                throw new ElasticSearchException(e);
            }
        }

        return inputDocuments;
    }

    /**
     * Relies on the ids returned by insert lining up by position with inputDocuments. Each
     * document is output with created true and found false, and the statistic counts input
     * documents. An empty list writes nothing between the brackets.
     */
    private void integrateCrudInsert(SpringDataComponent<SpringDataDocumentModel> component, List<SpringDataDocumentModel> inputDocuments) throws ElasticSearchException {
        // Inserts all documents and outputs them.
        List<String> ids = component.insert(inputDocuments);

        long inputDocumentsNumber = inputDocuments.size();
        for (int documentIndex = 0; documentIndex < inputDocumentsNumber; documentIndex++) {
            SpringDataDocumentModel document = inputDocuments.get(documentIndex);
            document.setId(ids.get(documentIndex));

            this.setCrudOutput(document, true, false, documentIndex, inputDocumentsNumber - 1);
        }

        statistics.put(INSERT_STAT, inputDocumentsNumber);
    }

    /**
     * Each input document is merged with the stored document that has the same id, or with null
     * when none exists. The found flag reports whether a stored document was fetched for that id.
     * All documents are written to the output before component.update is called with the merged
     * list.
     */
    private void integrateCrudUpdate(SpringDataComponent<SpringDataDocumentModel> component, List<SpringDataDocumentModel> inputDocuments, Field idField, JsonDocumentMerger jsonDocumentMerger) throws ElasticSearchException {
        // Based on the input list retrieves of the input ids to be updated.

        List<String> ids = getIds(idField, inputDocuments);

        // Retrieve existing documents:
        Map<String, SpringDataDocumentModel> existingDocuments = new HashMap<>();
        setExistingDocuments(component, ids, existingDocuments);

        // Merges the JSon input documents with the matching existing documents:

        // on boucle sur chaque mise à jour pour la merger
        long inputDocumentsNumber = inputDocuments.size();
        // The long count is cast back to int only to size the list.
        List<SpringDataDocumentModel> mergedDocuments = new ArrayList<>((int) inputDocumentsNumber);
        for (int documentIndex = 0; documentIndex < inputDocumentsNumber; documentIndex++) {
            SpringDataDocumentModel document = mergeDocument(idField, jsonDocumentMerger, inputDocuments, existingDocuments, documentIndex, mergedDocuments);

            this.setCrudOutput(document, false, existingDocuments.containsKey(document.getId()), documentIndex, inputDocumentsNumber - 1);
        }
        component.update(mergedDocuments);

        statistics.put(UPDATE_STAT, inputDocumentsNumber);
    }

    /**
     * Outputs the input documents themselves, not fetched ones, with found taken from the delete
     * result for their id. The statistic counts entries in the returned map, not input documents.
     */
    private void integrateCrudDelete(SpringDataComponent<SpringDataDocumentModel> component, List<SpringDataDocumentModel> inputDocuments, Field idField) throws ElasticSearchException {
        // Based on the input list retrieves of the input ids to be removed.
        List<String> ids = getIds(idField, inputDocuments);

        // deletes documents
        Map<String, Boolean> deletes = component.delete(ids);

        // outputs the boolean result

        int documentIndex = 0;
        // ids was built from inputDocuments in the same order, so documentIndex pairs each id with
        // its source document.
        for (String id : ids) {
            SpringDataDocumentModel document = inputDocuments.get(documentIndex);

            this.setCrudOutput(document, false, deletes.get(id), documentIndex, inputDocuments.size() - 1);
            documentIndex++;
        }

        statistics.put(DELETE_STAT, (long) deletes.size());
    }

    /**
     * Only documents actually returned by get are written, each with found true, so ids with no
     * stored document are absent from the output. The separator logic and statistic use the
     * returned count, not the input count.
     */
    private void integrateCrudGet(SpringDataComponent<SpringDataDocumentModel> component, List<SpringDataDocumentModel> inputDocuments, Field idField) throws ElasticSearchException {
        // Based on the input list retrieves of the input ids to get.

        List<String> ids = getIds(idField, inputDocuments);

        // Retrieve existing documents:
        List<SpringDataDocumentModel> outputDocuments = component.get(ids);

        long outputDocumentsNumber = outputDocuments.size();
        long lastOutputDocumentIndex = outputDocumentsNumber - 1;

        for (int documentIndex = 0; documentIndex < outputDocumentsNumber; documentIndex++) {
            SpringDataDocumentModel outputDocument = outputDocuments.get(documentIndex);

            this.setCrudOutput(outputDocument, false, true, documentIndex, lastOutputDocumentIndex);
        }

        statistics.put(GET_STAT, outputDocumentsNumber);
    }


    /**
     * Only documents whose id field holds a non-null value contribute to the fetch list, but every
     * document gets its model id set from that field, even when it is null. Documents without a
     * stored match merge against null. The upsert result, keyed by id, then decides each output:
     * true means an existing document was updated (found true, created false), and false means it
     * was inserted.
     */
    private void integrateCrudUpsert(SpringDataComponent<SpringDataDocumentModel> component, List<SpringDataDocumentModel> inputDocuments, Field idField, JsonDocumentMerger jsonDocumentMerger) throws ElasticSearchException {
        // Based on the input list retrieves of the input ids to be upserted.
        List<String> ids = new ArrayList<>();

        int inputDocumentsNumber = inputDocuments.size();

        // Without an id field the fetch list stays empty, so every document merges against null.
        if (idField != null) {
            for (int documentIndex = 0; documentIndex < inputDocumentsNumber; documentIndex++) {
                SpringDataDocumentModel document = inputDocuments.get(documentIndex);

                try {
                    String id = (String) idField.get(document);

                    document.setId(id);

                    if (id != null) {
                        ids.add(id);
                    }
                } catch (Exception e) {
                    throw new ElasticSearchException(e);
                }
            }
        }
        // Retrieve existing documents:
        Map<String, SpringDataDocumentModel> existingDocuments = new HashMap<>();
        setExistingDocuments(component, ids, existingDocuments);


        // on boucle sur chaque mise à jour pour la merger
        List<SpringDataDocumentModel> mergedDocuments = new ArrayList<>(inputDocumentsNumber);
        for (int documentIndex = 0; documentIndex < inputDocumentsNumber; documentIndex++) {
            mergeDocument(idField, jsonDocumentMerger, inputDocuments, existingDocuments, documentIndex, mergedDocuments);
        }

        // upsert all documents and output result

        Map<String, Boolean> upsertResults = component.upsert(mergedDocuments);

        int documentIndex = 0;
        long insertCounter = 0;
        long updateCounter = 0;
        for (SpringDataDocumentModel document : mergedDocuments) {
            // The merged document's id selects its result; true counts as an update and false as
            // an insert.
            boolean update = upsertResults.get(document.getId());

            this.setCrudOutput(document, !update, update, documentIndex, inputDocumentsNumber - 1);

            if (update) {
                updateCounter++;
            } else {
                insertCounter++;
            }

            documentIndex++;
        }

        statistics.put(INSERT_STAT, insertCounter);
        statistics.put(UPDATE_STAT, updateCounter);
    }

    /**
     * Writes the created and found flags and the current index into the document, serializes it,
     * and appends a comma unless this is the last position. With three documents,
     * lastDocumentIndex is 2, so documents 0 and 1 are followed by commas and document 2 is not.
     */
    private void setCrudOutput(SpringDataDocumentModel document, boolean created, boolean found, int documentIndex, long lastDocumentIndex) throws ElasticSearchException {
        this.setDocumentFieldValue(document, this.createdField, created);
        this.setDocumentFieldValue(document, this.foundField, found);
        this.setDocumentFieldValue(document, this.indexField, this.index);

        String jsonDocument = this.jsonDocumentComposer.composeJsonDocument(document);

        try {
            this.outputStream.write(jsonDocument.getBytes());

            if (documentIndex != lastDocumentIndex) {
                this.outputStream.write(ELEMENT_SEPARATOR_BYTES);
            }
        } catch (Exception e) {
            throw new ElasticSearchException(e);
        }
    }

    /**
     * A null field means the schema-derived class has no such property, and the value is silently
     * dropped; reflection failures are wrapped.
     */
    private void setDocumentFieldValue(SpringDataDocumentModel document, Field field, Object value) throws ElasticSearchException {
        if (field != null) {
            try {
                field.set(document, value);
            } catch (Exception e) {
                throw new ElasticSearchException(e);
            }
        }
    }

    /**
     * Input is read as a stream of JSON objects, either bare or inside arrays, because arrays do
     * not change the nesting level. Each top-level object starts from a fresh copy of rawQuery,
     * and its scalar values replace matching ":key" placeholders. When the object closes, the
     * filled query is run over all configured indices and its hits are appended. Values in nested
     * objects are ignored because they arrive at a level above 1.
     */
    public void integrateSearch(String rawJsonSchema, String rawQuery, InputStream inputStream, OutputStream outputStream) throws ElasticSearchException {
        try {
            preIntegrate(rawJsonSchema, inputStream, outputStream);
            Map<String, Class<? extends SpringDataDocumentModel>> indexDocumentAssociation = this.springDataContextFactory.getIndexDocumentAssociation();
            try {
                outputStream.write(HITS_OPEN);

                searchCounter = 0L;
                firstLine = true;
                // Counts only object nesting, so objects directly inside a top-level array are
                // level 1.
                int level = 0;
                String findReplaceQuery = null;
                String keyName = null;

                while (this.jsonDataParser.hasNext()) {
                    Event event = this.jsonDataParser.next();
                    switch (event) {
                        case START_OBJECT:
                            level++;
                            if (level == 1) {
                                // Resetting to the template per top-level object keeps one
                                // object's substitutions from leaking into the next query.
                                findReplaceQuery = rawQuery;
                            }
                            break;

                        case KEY_NAME:
                            keyName = this.jsonDataParser.getString();
                            break;

                        case VALUE_STRING:
                        case VALUE_NUMBER:
                            // getValue().toString() yields the value's JSON text, so a string is
                            // substituted with its quotes and a number as written.
                            String value = this.jsonDataParser.getValue().toString();

                            findReplaceQuery = findReplaceQuery(level, findReplaceQuery, keyName, value);
                            break;

                        case VALUE_TRUE:
                            // Booleans are substituted as bare literals, while null values fall to
                            // the default branch and leave their placeholder untouched.
                            findReplaceQuery = findReplaceQuery(level, findReplaceQuery, keyName, "true");
                            break;

                        case VALUE_FALSE:
                            findReplaceQuery = findReplaceQuery(level, findReplaceQuery, keyName, "false");
                            break;

                        case END_OBJECT:
                            // Called before the decrement, so the level passed is that of the
                            // object being closed.
                            integrateSearchEndObject(level, findReplaceQuery, indexDocumentAssociation);
                            level--;
                            break;

                        default:
                            break;
                    }
                }

                outputStream.write(HITS_CLOSE);
            } catch (Exception e) {
                throw new ElasticSearchException(e);
            }


            // Recorded only after the whole input has been searched and the hits array closed.
            statistics.put(SEARCH_STAT, searchCounter);

            finalizeIntegrate();
        } finally {
            postIntegrate();
        }
    }

    /**
     * Runs only when a top-level object closes: it parses the filled query, searches the
     * configured indices using the index-to-class association, and writes each hit. A comma
     * precedes every hit except the first of the whole call. The hit's id, index and score are
     * copied into the document fields when the schema has them, and searchCounter grows by one per
     * hit written.
     */
    private void integrateSearchEndObject(int level, String findReplaceQuery, Map<String, Class<? extends SpringDataDocumentModel>> indexDocumentAssociation) throws ElasticSearchException {
        if (level == 1) {
            Query query = new QueryParser(findReplaceQuery).getQuery();

            Iterable<SearchHit<SpringDataDocumentModel>> searchHits = this.configuration.search(query, indexDocumentAssociation, this.indices);
            for (SearchHit<SpringDataDocumentModel> searchHit : searchHits) {
                try {
                    if (firstLine) {
                        firstLine = false;
                    } else {
                        outputStream.write(ELEMENT_SEPARATOR_BYTES);
                    }

                    SpringDataDocumentModel document = searchHit.getContent();
                    index = searchHit.getIndex();
                    String id = searchHit.getId();
                    float score = searchHit.getScore();

                    setDocumentFieldValue(document, springDataContextFactory.getDocumentField(SpringDataKeyword.ID_FIELD), id);
                    setDocumentFieldValue(document, springDataContextFactory.getDocumentField(INDEX_FIELD), index);
                    setDocumentFieldValue(document, springDataContextFactory.getDocumentField(SCORE_FIELD), score);

                    outputStream.write(jsonDocumentComposer.composeJsonDocument(document).getBytes());
                } catch (Exception e) {
                    throw new ElasticSearchException(e);
                }

                searchCounter++;
            }
        }
    }

    /**
     * Substitutes only at level 1 and never for the hits key. Only ":key," and ":key}" are
     * replaced, so a placeholder followed by another character is left alone. For key age and
     * value 42, ":age," becomes ":42," and ":age}" becomes ":42}", while ":ages}" does not match.
     */
    private static String findReplaceQuery(int level, String inputQuery, String searchParameter, String value) {
        String outputQuery;

        if (level != 1 || HITS_FIELD.equals(searchParameter)) {
            outputQuery = inputQuery;
        } else {
            String prefixedParameter = ":" + searchParameter;
            String prefixedValue = ":" + value;

            String suffixedSeparatorParameter = prefixedParameter + ",";
            String suffixedSeparatorValue = prefixedValue + ",";
            String suffixedCloseParameter = prefixedParameter + "}";
            String suffixedCloseValue = prefixedValue + "}";

            // literal replacement of the ":parameter" placeholders
            outputQuery = inputQuery
                    .replace(suffixedSeparatorParameter, suffixedSeparatorValue)
                    .replace(suffixedCloseParameter, suffixedCloseValue);
        }

        return outputQuery;
    }

    /**
     * Step order matters: the opening bracket is written before any schema or client work, and the
     * parser is created last. The child-first loader, parented on the shared ES9 class loader and
     * starting with an empty class map, lets the schema parser define fresh document classes for
     * this call. Those classes feed the context factory and the composer.
     */
    private void preIntegrate(String rawJsonSchema, InputStream inputStream, OutputStream outputStream) throws ElasticSearchException {
        // Reset stream output and stats variables
        this.outputStream = outputStream;
        this.statistics = new HashMap<>();
        // Cleared first so that, if setup fails, postIntegrate does not close a parser left from
        // an earlier call.
        this.jsonDataParser = null;

        // Create Byte array classloader
        ByteArrayClassLoader.ChildFirst classLoader = new ByteArrayClassLoader.ChildFirst(ElasticSearchOutputStreamTransformerV9.ES9_CLASS_LOADER, false,
                new HashMap<String, byte[]>());

        // JSON Schema parsing and Spring Component loading
        // Write '[' to outputStream
        try {
            outputStream.write(ARRAY_OPEN_BYTES);
        } catch (Exception e) {
            throw new ElasticSearchException(e);
        }

        this.jsonSchemaParser = new JsonSchemaParser(classLoader, rawJsonSchema);
        this.configuration = new ElasticSearchConfiguration(this.httpUrl, this.authentication, this.sslContext);

        ElasticsearchClient elasticsearchClient = this.configuration.getElasticsearchClient();
        Map<String, Class<?>> jsonSchema = this.jsonSchemaParser.getParsedJsonSchema();
        this.springDataContextFactory = new SpringDataContextFactory(classLoader, elasticsearchClient, new HashSet<>(this.indices), jsonSchema);

        Class<? extends SpringDataDocumentModel> abstractDocumentClass = this.springDataContextFactory.getAbstractDocumentClass();
        this.jsonDocumentComposer = new JsonDocumentComposer(abstractDocumentClass, this.jsonSchemaParser.getFieldsElasticJava());

        // prepare JSON parsing
        this.jsonDataParser = Json.createParser(inputStream);
    }

    /**
     * Closes the JSON array and flushes, but leaves the output stream open for the caller.
     */
    private void finalizeIntegrate() throws ElasticSearchException {
        try {
            this.outputStream.write(ARRAY_CLOSE_BYTES);
            this.outputStream.flush();
        } catch (Exception e) {
            throw new ElasticSearchException(e);
        }
    }


    /**
     * Closes this call's parser and detaches the configuration at once, so later code cannot reuse
     * it. The detached configuration is closed on a daemon thread, so the caller does not wait for
     * it and the thread does not keep the JVM alive. Errors during close are ignored.
     */
    private void postIntegrate() {
        if (this.jsonDataParser != null) {
            this.jsonDataParser.close();
        }
        if (this.configuration != null) {

            ElasticSearchConfiguration configToClose = this.configuration;
            this.configuration = null; // Null immédiat pour éviter réutilisation

            // Cleanup en thread séparé
            Thread cleanupThread = new Thread(() -> {
                try {
                    configToClose.close();
                } catch (Exception e) {
                    // Ignorer erreur de fermeture
                }
            }, "ES9-Client-Cleanup");

            cleanupThread.setDaemon(true);
            cleanupThread.start();
        }
    }



    /**
     * Reads one id per document through reflection, in input order, casting each to String. A null
     * idField or a non-String value ends up as an ElasticSearchException.
     */
    private static List<String> getIds(Field idField, List<SpringDataDocumentModel> documents) throws ElasticSearchException {
        List<String> ids = new ArrayList<>();

        try {
            for (SpringDataDocumentModel document : documents) {
                ids.add((String) idField.get(document));
            }

            return ids;
        } catch (Exception e) {
            throw new ElasticSearchException(e);
        }
    }

    /**
     * Fills the caller's map with fetched documents keyed by their id, so a later document with
     * the same id replaces an earlier one.
     */
    private static void setExistingDocuments(SpringDataComponent<SpringDataDocumentModel> component, List<String> ids, Map<String, SpringDataDocumentModel> existingDocuments) {
        List<SpringDataDocumentModel> originalDocuments = component.get(ids);
        for (SpringDataDocumentModel document : originalDocuments) {
            existingDocuments.put(document.getId(), document);
        }
    }

    /**
     * Gives the nth input document a model id, taken from the id field when it has none yet. It
     * then looks up the stored document with that id, merges the two, appends the result to
     * mergedDocuments and returns it. Update uses the returned document for output, while upsert
     * relies on the list.
     */
    private static SpringDataDocumentModel mergeDocument(Field idField, JsonDocumentMerger documentMerger, List<SpringDataDocumentModel> inputDocuments, Map<String, SpringDataDocumentModel> existingDocuments, int documentIndex, List<SpringDataDocumentModel> mergedDocuments) throws ElasticSearchException {
        SpringDataDocumentModel updateDocument = inputDocuments.get(documentIndex); // Gets the nth update


        String id = updateDocument.getId();
        if (id == null && idField != null) {
            try {
                id = (String) idField.get(updateDocument);
                updateDocument.setId(id);
            } catch (Exception e) {
                throw new ElasticSearchException(e);
            }
        }
        // No stored match yields a null original, which is passed to the merger as-is.
        SpringDataDocumentModel originalDocument = existingDocuments.get(id); // gets the matching existing DB document if exists

        SpringDataDocumentModel mergedDocument = documentMerger.mergeJsonDocument(originalDocument, updateDocument); // merges.
        mergedDocuments.add(mergedDocument);

        return mergedDocument;
    }
}
