/*
 * Turns the JSON body of an Elasticsearch search request into a Spring Data Elasticsearch
 * NativeQuery. The constructor deserializes the string into the client's SearchRequest with a
 * Jackson-backed mapper. It then runs a fixed sequence of private steps, each of which reads one
 * part of that request and, only when the part is present or non-empty, passes it or a converted
 * form to one shared NativeQueryBuilder. The query is built once at the end and read through
 * getQuery. Scripts, durations, indices options, highlights and rescorers are translated to Spring
 * Data types, and each rescorer's query is parsed by a nested parser of the same class.
 */
package com.drarara.xdi.elasticsearch.json.v9;

import co.elastic.clients.elasticsearch._types.ExpandWildcard;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.Script;
import co.elastic.clients.elasticsearch._types.ScriptField;
import co.elastic.clients.elasticsearch._types.ScriptSource;
import co.elastic.clients.elasticsearch._types.SearchType;
import co.elastic.clients.elasticsearch._types.SortOptions;
import co.elastic.clients.elasticsearch._types.Time;
import co.elastic.clients.elasticsearch._types.aggregations.Aggregation;
import co.elastic.clients.elasticsearch._types.mapping.RuntimeField;
import co.elastic.clients.elasticsearch._types.mapping.RuntimeFieldType;
import co.elastic.clients.elasticsearch._types.query_dsl.FieldAndFormat;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.search.FieldCollapse;
import co.elastic.clients.elasticsearch.core.search.Highlight;
import co.elastic.clients.elasticsearch.core.search.HighlightField;
import co.elastic.clients.elasticsearch.core.search.HighlighterEncoder;
import co.elastic.clients.elasticsearch.core.search.Rescore;
import co.elastic.clients.elasticsearch.core.search.RescoreQuery;
import co.elastic.clients.elasticsearch.core.search.ScoreMode;
import co.elastic.clients.elasticsearch.core.search.Suggester;
import co.elastic.clients.elasticsearch.core.search.TrackHits;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.JsonpMapper;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.util.NamedValue;

import com.drarara.xdi.elasticsearch.core.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.core.common.Messages;

import jakarta.json.Json;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.elasticsearch.client.elc.NativeQuery;
import org.springframework.data.elasticsearch.client.elc.NativeQueryBuilder;
import org.springframework.data.elasticsearch.core.query.HighlightQuery;
import org.springframework.data.elasticsearch.core.query.IndexBoost;
import org.springframework.data.elasticsearch.core.query.IndicesOptions;
import org.springframework.data.elasticsearch.core.query.Query;
import org.springframework.data.elasticsearch.core.query.RescorerQuery;
import org.springframework.data.elasticsearch.core.query.ScriptData;
import org.springframework.data.elasticsearch.core.query.ScriptedField;
import org.springframework.data.elasticsearch.core.query.highlight.HighlightFieldParameters;
import org.springframework.data.elasticsearch.core.query.highlight.HighlightParameters;

/**
 * Single use: all parsing happens in the constructor, so each JSON document needs a new instance,
 * and getQuery only returns the stored result. searchRequest and nativeQueryBuilder are working
 * state shared by the private steps, while query is set only once every step has finished without
 * throwing.
 */
@SuppressWarnings("restriction")
public class QueryParser {
    /**
     * Suffixes understood by duration; the order of its tests, not the order of these constants,
     * decides which suffix matches a given string.
     */
    private static final String DAY = "d";
    private static final String HOUR = "h";
    private static final String MINUTE = "m";
    private static final String SECOND = "s";
    private static final String MILLI_SECOND = "ms";
    private static final String MICRO_SECOND = "micros";
    private static final String NANO_SECOND = "nanos";

    /**
     * The JSON mapper which must be passed as a param when deserializing so the `SearchRequest`
     * keys and values which are of type `JsonData` can be parsed, and which converts these values.
     */
    private static final JsonpMapper JSON_MAPPER = new JacksonJsonpMapper();

    /**
     * The JSON deserialized AS IS by the ElasticSearch driver.
     */
    private SearchRequest searchRequest;

    /**
     * The SDE Native Query builder. This builder is used build the `NativeQuery` whose config is
     * been dictated by the configs of the `SearchRequest`.
     */
    private NativeQueryBuilder nativeQueryBuilder;

    /**
     * The native query built from the parsed JSON document.
     */
    private Query query;

    /**
     * Parses the given SearchRequest JSON and builds the native query from it.
     *
     * @param rawQueryAsString the SearchRequest JSON serialized as a string
     *
     * @throws ElasticSearchException
     */
    public QueryParser(final String rawQueryAsString)
            throws ElasticSearchException {
        // Created before parsing so that every step below adds its settings to this same builder
        // instance.
        nativeQueryBuilder = NativeQuery.builder();

        // The parser is closed by try-with-resources whether or not the steps succeed. Nothing is
        // caught here, so ElasticSearchException from timeout, scrollTime or a nested rescorer
        // parse, and any unchecked error from the deserializer or a conversion, leaves the
        // constructor and no instance is produced.
        try (JsonParser jsonParser = Json.createParser(new StringReader(rawQueryAsString))) {
                // Passing JSON_MAPPER lets values typed as JsonData, such as script params and
                // ext, be read now and converted later by getValue with the same mapper.
                searchRequest = SearchRequest._DESERIALIZER.deserialize(jsonParser, JSON_MAPPER);

                // Each step reads searchRequest and writes to nativeQueryBuilder. The last three
                // can throw ElasticSearchException, which skips every step after them as well as
                // the build.
                query();
                pageable();
                suggester();
                sort();
                aggregations();
                scriptedField();
                searchExtensions();
                filter();
                fieldCollapse();
                trackScores();
                minScore();
                preference();
                fields();
                route();
                indicesBoost();
                storedFields();
                searchType();
                trackTotalHits();
                explain();
                searchAfter();
                requestCache();
                runtimeFields();
                indicesOptions();
                highlightQuery();
                timeout();
                scrollTime();
                rescorerQueries();

                // The builder is turned into the query only after every step has added its
                // settings.
                query = nativeQueryBuilder.build();
        }
    }

    /**
     *
     *
     * @return the native query which was built from the deserialized JSON document
     */
    public Query getQuery() {
        // Returns the same object on each call; it is set in the constructor and never replaced.
        return query;
    }

    /**
     * Adds nothing when the JSON has no query key.
     */
    private void query() {
       final co.elastic.clients.elasticsearch._types.query_dsl.Query query = searchRequest.query();
        if (query != null) {
            nativeQueryBuilder.withQuery(query);
        }
    }

    /**
     * Paging is set only when size is given, so a from without a size is ignored. With size alone
     * the request is page 0 with offset 0.
     */
    private void pageable() {
        final Integer from = searchRequest.from();
        final Integer requestSize = searchRequest.size();

        if (requestSize != null) {
            final int size = requestSize.intValue();

            final PageRequest pageRequest;
            if (from == null) {
                pageRequest = PageRequest.ofSize(size);
            } else {
                // "from" is a document offset, not a page index, so the page request reports it as its offset.
                pageRequest = new PageRequest(0, size, Sort.unsorted()) {
                    // For example, from 25 and size 10 give a page whose offset is 25 rather than
                    // page 0 times 10, so results start at the 26th document.
                    @Override
                    public long getOffset() {
                        return from.longValue();
                    }
                };
            }
            nativeQueryBuilder.withPageable(pageRequest);
        }
    }

    private void suggester() {
        Suggester suggest = searchRequest.suggest();
        if (suggest != null) {
            nativeQueryBuilder.withSuggester(suggest);
        }
    }

    /**
     * An empty list is treated as "no sort in the JSON". The client's list and map getters are
     * used without null checks here and in the steps below.
     */
    private void sort() {
        List<SortOptions> sort = searchRequest.sort();
        if (!sort.isEmpty()) {
            nativeQueryBuilder.withSort(sort);
        }
    }

    /**
     * Each named aggregation is added under its own key; keys cannot repeat because they come from
     * a map.
     */
    private void aggregations() {
        Map<String, Aggregation> aggregations = searchRequest.aggregations();
        if (!aggregations.isEmpty()) {
            for (Map.Entry<String, Aggregation> aggregationEntry : aggregations.entrySet()) {
                nativeQueryBuilder.withAggregation(aggregationEntry.getKey(), aggregationEntry.getValue());
            }
        }
    }

    /**
     * Entries whose value is null, or whose script has neither a string source nor an id, are
     * skipped instead of failing the parse.
     */
    private void scriptedField() {
        Map<String, ScriptField> scriptFields = searchRequest.scriptFields();
        if (!scriptFields.isEmpty()) {
            for (Map.Entry<String, ScriptField> scriptFieldEntry : scriptFields.entrySet()) {
                String name = scriptFieldEntry.getKey();
                ScriptField script = scriptFieldEntry.getValue();
                if (script != null) {
                    ScriptData scriptData = scriptData(name, script.script());
                    if (scriptData != null) {
                        nativeQueryBuilder.withScriptedField(new ScriptedField(name, scriptData));
                    }
                }
            }
        }
    }

    /**
     * Returns null when the script has neither a string source nor an id, which scriptedField
     * treats as "skip". The lang is copied as is and may be null. Example: source "doc['p'].value
     * * params.f" with params {"f": 2} gives ScriptData(lang, that source, name, {f=2}), while a
     * stored script with only an id gives the id as the source.
     */
    private static ScriptData scriptData(final String name, final Script script) {
        ScriptData scriptData = null;
        String lang = script.lang();
        String source = null;

        Map<String, Object> objectParams = new HashMap<>();

        // Only scripts given as strings are managed, the script id is used otherwise
        final ScriptSource scriptSource = script.source();
        if (scriptSource != null && scriptSource.isScriptString()) {
            source = scriptSource.scriptString();
        }
        if (source == null) {
            source = script.id();
        }

        // Each JsonData param is turned into a plain Java value by getValue; a JSON null param is
        // stored as a null value, which the HashMap accepts.
        Map<String, JsonData> jsonParams = script.params();
        if (jsonParams != null) {
            for (Map.Entry<String, JsonData> jsonParam : jsonParams.entrySet()) {
                objectParams.put(jsonParam.getKey(), getValue(jsonParam.getValue()));
            }
        }

        if (source != null) {
            scriptData = new ScriptData(lang, source, name, objectParams);
        }

        return scriptData;
    }

    /**
     * Chooses the conversion by the JSON type of the value: arrays become a List, objects become
     * what Jackson gives for Object (a Map), strings a String, and true or false the matching
     * Boolean. A JSON null, or any type not listed, gives null. For example {"a":[1,2]} becomes a
     * Map whose value under a is a List of 1 and 2.
     */
    private static Object getValue(final JsonData data) {
        Object value = null;
        // toJson is called only to learn the value type; the conversions below reuse the mapper
        // that did the deserialization.
        final JsonValue.ValueType valueType = data.toJson(JSON_MAPPER).getValueType();
        switch (valueType) {
        case ARRAY:
            value = data.to(List.class, JSON_MAPPER);
            break;
        case OBJECT:
            value = data.to(Object.class, JSON_MAPPER);
            break;
        case STRING:
            value = data.to(String.class, JSON_MAPPER);
            break;
        case NUMBER:
            // A JSON number is requested as a Number, so 1.5 stays a Double and 1 an Integer.
            value = data.to(Number.class, JSON_MAPPER);
            break;
        case TRUE:
            value = true;
            break;
        case FALSE:
            value = false;
            break;
        default:
            break;
        }

        return value;
    }

    /**
     * The ext entries are passed through unchanged as JsonData values.
     */
    private void searchExtensions() {
        final Map<String, JsonData> ext = searchRequest.ext();
        if (!ext.isEmpty()) {
            nativeQueryBuilder.withSearchExtensions(ext);
        }
    }

    /**
     * The request's post_filter becomes the builder's filter.
     */
    private void filter() {
        final co.elastic.clients.elasticsearch._types.query_dsl.Query filter = searchRequest.postFilter();
        if (filter != null) {
            nativeQueryBuilder.withFilter(filter);
        }
    }

    private void fieldCollapse() {
        final FieldCollapse fieldCollapse = searchRequest.collapse();
        if (fieldCollapse != null) {
            nativeQueryBuilder.withFieldCollapse(fieldCollapse);
        }
    }

    private void trackScores() {
        final Boolean trackScores = searchRequest.trackScores();
        if (trackScores != null) {
            nativeQueryBuilder.withTrackScores(trackScores);
        }
    }

    /**
     * The score is narrowed from double to float, so digits beyond float precision are rounded.
     */
    private void minScore() {
        final Double minScore = searchRequest.minScore();
        if (minScore != null) {
            nativeQueryBuilder.withMinScore(minScore.floatValue());
        }
    }

    private void preference() {
        final String preference = searchRequest.preference();
        if (preference != null) {
            nativeQueryBuilder.withPreference(preference);
        }
    }

    /**
     * Only field names are kept: formats are dropped, and the HashSet removes duplicates and does
     * not keep the request order. For [{"field":"a","format":"x"},{"field":"a"},{"field":"b"}] the
     * builder gets {a, b}.
     */
    private void fields() {
        final List<FieldAndFormat> fields = searchRequest.fields();
        if (!fields.isEmpty()) {
            final Collection<String> fieldsNames = new HashSet<>();
            for (final FieldAndFormat field : fields) {
                if (field != null) {
                    fieldsNames.add(field.field());
                }
            }
            nativeQueryBuilder.withFields(fieldsNames);
        }
    }

    private void route() {
        final String routing = searchRequest.routing();
        if (routing != null) {
            nativeQueryBuilder.withRoute(routing);
        }
    }

    /**
     * Pairs with a null boost are skipped and each boost is narrowed to float, so {"logs": 1.5}
     * gives IndexBoost("logs", 1.5f). If every boost is null, no boost is set at all.
     */
    private void indicesBoost() {
        final List<NamedValue<Double>> indicesBoostList = searchRequest.indicesBoost();
        if (!indicesBoostList.isEmpty()) {
            final List<IndexBoost> indicesBoostResult = new ArrayList<>();
            for (final NamedValue<Double> namedValue : indicesBoostList) {
                final Double boost = namedValue.value();
                if (boost != null) {
                    indicesBoostResult.add(new IndexBoost(namedValue.name(), boost.floatValue()));
                }
            }
            if (!indicesBoostResult.isEmpty()) {
                nativeQueryBuilder.withIndicesBoost(indicesBoostResult);
            }
        }
    }

    private void storedFields() {
        final List<String> storedFields = searchRequest.storedFields();
        if (!storedFields.isEmpty()) {
            nativeQueryBuilder.withStoredFields(storedFields);
        }
    }

    /**
     * The switch expression has no default, so it must list every SearchType constant of the
     * client to compile.
     */
    private void searchType() {
        final SearchType requestSearchType = searchRequest.searchType();
        if (requestSearchType != null) {
            final Query.SearchType querySearchType = switch (requestSearchType) {
            case QueryThenFetch -> Query.SearchType.QUERY_THEN_FETCH;
            case DfsQueryThenFetch -> Query.SearchType.DFS_QUERY_THEN_FETCH;
            };
            nativeQueryBuilder.withSearchType(querySearchType);
        }
    }

    /**
     * A numeric track_total_hits (the Count kind) becomes an upper bound, so 10000 tracks up to
     * 10000 hits. The boolean kind turns hit tracking on or off through enabled().
     */
    private void trackTotalHits() {
        final TrackHits trackTotalHits = searchRequest.trackTotalHits();

        if (trackTotalHits != null) {
            if (TrackHits.Kind.Count.equals(trackTotalHits._kind())) {
                nativeQueryBuilder.withTrackTotalHitsUpTo(trackTotalHits.count());
            } else {
                nativeQueryBuilder.withTrackTotalHits(trackTotalHits.enabled());
            }
        }
    }

    private void explain() {
        final Boolean explain = searchRequest.explain();
        if (explain != null) {
            nativeQueryBuilder.withExplain(explain);
        }
    }

    /**
     * The FieldValue objects are copied as they are into a List of Object; they are not unwrapped
     * to strings or numbers.
     */
    private void searchAfter() {
        final List<FieldValue> searchAfterRequest = searchRequest.searchAfter();
        if (!searchAfterRequest.isEmpty()) {
            final List<Object> searchAfterQuery = new ArrayList<>();
            searchAfterQuery.addAll(searchAfterRequest);
            nativeQueryBuilder.withSearchAfter(searchAfterQuery);
        }
    }

    private void requestCache() {
        final Boolean requestCache = searchRequest.requestCache();
        if (requestCache != null) {
            nativeQueryBuilder.withRequestCache(requestCache);
        }
    }

    /**
     * Only entries with a string script are kept, and the type's JSON name (for example keyword)
     * becomes the Spring type string. The builder is called whenever the map is non-empty, even if
     * every entry was dropped and the list is empty.
     */
    private void runtimeFields() {
        final Map<String, RuntimeField> runtimeMappings = searchRequest.runtimeMappings();
        if (!runtimeMappings.isEmpty()) {
            final List<org.springframework.data.elasticsearch.core.query.RuntimeField> runtimeFields = new ArrayList<>();
            RuntimeFieldType rawType;
            String queryScript;
            for (final Map.Entry<String, RuntimeField> runtimeEntry : runtimeMappings.entrySet()) {
                RuntimeField requestRuntimeField = runtimeEntry.getValue();
                if (requestRuntimeField != null) {
                    rawType = requestRuntimeField.type();
                    final Script requestScript = requestRuntimeField.script();
                    // Reset for each entry so that the script of the previous entry cannot be
                    // reused for an entry that has none.
                    queryScript = null;
                    if (requestScript != null) {
                        final ScriptSource src = requestScript.source();
                        if (src != null && src.isScriptString()) {
                            queryScript = src.scriptString();
                        }
                    }
                    if (queryScript != null) {
                        runtimeFields.add(new org.springframework.data.elasticsearch.core.query.RuntimeField(runtimeEntry.getKey(), rawType.jsonValue(), queryScript));
                    }
                }
            }
            nativeQueryBuilder.withRuntimeFields(runtimeFields);
        }
    }

    /**
     * Each flag counts only when it is explicitly true. The resulting options reach the builder
     * only through expandWildcards, so indices options are set only when expand_wildcards is
     * non-empty.
     */
    private void indicesOptions() {
        final boolean allowNoIndices = allowNoIndices();
        final boolean ignoreUnavailable = ignoreUnavailable();
        final boolean ignoreThrottled = ignoreThrottled();
        final EnumSet<IndicesOptions.Option> options = options(allowNoIndices, ignoreUnavailable, ignoreThrottled);
        expandWildcards(options);
    }

    /**
     * Null and false both give false; ignoreUnavailable and ignoreThrottled follow the same rule.
     */
    private boolean allowNoIndices() {
        Boolean v = searchRequest.allowNoIndices();
        if (v != null && v.booleanValue()) {
            return true;
        }
        return false;
    }

    private boolean ignoreUnavailable() {
        Boolean v = searchRequest.ignoreUnavailable();
        if (v != null && v.booleanValue()) {
            return true;
        }
        return false;
    }

    private boolean ignoreThrottled() {
        Boolean v = searchRequest.ignoreThrottled();
        if (v != null && v.booleanValue()) {
            return true;
        }
        return false;
    }

    /**
     * Adds one option per true flag, so all three false give an empty set and only allowNoIndices
     * true gives {ALLOW_NO_INDICES}.
     */
    private static EnumSet<IndicesOptions.Option> options(final boolean allowNoIndices, final boolean ignoreUnavailable, final boolean ignoreThrottled) {
        final EnumSet<IndicesOptions.Option> options = EnumSet.noneOf(IndicesOptions.Option.class);
        if (allowNoIndices) {
            options.add(IndicesOptions.Option.ALLOW_NO_INDICES);
        }
        if (ignoreUnavailable) {
            options.add(IndicesOptions.Option.IGNORE_UNAVAILABLE);
        }
        if (ignoreThrottled) {
            options.add(IndicesOptions.Option.IGNORE_THROTTLED);
        }

        return options;
    }

    /**
     * Each request wildcard maps to the Spring constant of the same meaning, and repeats collapse
     * in the EnumSet. For [open, hidden] the builder gets IndicesOptions(options, {OPEN, HIDDEN}).
     */
    private void expandWildcards(final EnumSet<IndicesOptions.Option> options) {
        final List<ExpandWildcard> expandWildcards = searchRequest.expandWildcards();
        if (!expandWildcards.isEmpty()) {
            // Nothing is added for any constant the switch does not list.
            final EnumSet<IndicesOptions.WildcardStates> wildcardStates = EnumSet.noneOf(IndicesOptions.WildcardStates.class);
            for (final ExpandWildcard expandWildcard : expandWildcards) {
                switch (expandWildcard) {
                case All:
                    wildcardStates.add(IndicesOptions.WildcardStates.ALL);
                    break;
                case Open:
                    wildcardStates.add(IndicesOptions.WildcardStates.OPEN);
                    break;
                case Closed:
                     wildcardStates.add(IndicesOptions.WildcardStates.CLOSED);
                    break;
                case Hidden:
                    wildcardStates.add(IndicesOptions.WildcardStates.HIDDEN);
                    break;
                }
            }
            // Called once, with the same flags and every wildcard state of the expand_wildcards entries.
            nativeQueryBuilder.withIndicesOptions(new IndicesOptions(options, wildcardStates));
        }
    }

    /**
     * Only the encoder among the global settings and, for each field, the fragment offset and
     * matched fields are carried over; no other highlight setting in the JSON is read. The
     * highlight is set even when it names no fields, and the HighlightQuery is given null as its
     * type.
     */
    private void highlightQuery() {
        final Highlight requestHighlight = searchRequest.highlight();
        if (requestHighlight != null) {
            final HighlightParameters highlightParameters = encoder(requestHighlight);
            final List<NamedValue<HighlightField>> requestFields = requestHighlight.fields();
            final List<org.springframework.data.elasticsearch.core.query.highlight.HighlightField> highlightFields = new ArrayList<>();
            if (!requestFields.isEmpty()) {
                HighlightField requestHighlightField;
                // Fields keep the request order and their names, and entries with a null value are
                // skipped.
                for (final NamedValue<HighlightField> namedField : requestFields) {
                    requestHighlightField = namedField.value();
                    if (requestHighlightField != null) {
                        final HighlightFieldParameters.HighlightFieldParametersBuilder b = HighlightFieldParameters.builder();
                        fragmentOffset(requestHighlightField, b);
                        matchedFields(requestHighlightField, b);
                        highlightFields.add(new org.springframework.data.elasticsearch.core.query.highlight.HighlightField(namedField.name(), b.build()));
                    }
                }
            }
            final org.springframework.data.elasticsearch.core.query.highlight.Highlight queryHighlight;
            queryHighlight = new org.springframework.data.elasticsearch.core.query.highlight.Highlight(highlightParameters, highlightFields);
            nativeQueryBuilder.withHighlightQuery(new HighlightQuery(queryHighlight, null));
        }
    }

    /**
     * The encoder's JSON name (for example html) is passed as the string parameter; without an
     * encoder the parameters hold only what the builder gives by itself.
     */
    private static HighlightParameters encoder(final Highlight highlight) {
        final HighlighterEncoder rawEncoder = highlight.encoder();
        final HighlightParameters.HighlightParametersBuilder b = HighlightParameters.builder();
        if (rawEncoder != null) {
            b.withEncoder(rawEncoder.jsonValue());
        }

        return b.build();
    }

    /**
     * Leaves the offset unset on the field builder when the request gives none.
     */
    private static void fragmentOffset(final HighlightField hf, final HighlightFieldParameters.HighlightFieldParametersBuilder b) {
        final Integer fragmentOffset = hf.fragmentOffset();
        if (fragmentOffset != null) {
            b.withFragmentOffset(fragmentOffset);
        }
    }

    /**
     * The list is copied to a String array because that is the form withMatchedFields takes here.
     */
    private static void matchedFields(final HighlightField hf, final HighlightFieldParameters.HighlightFieldParametersBuilder b) {
        final List<String> requestMatchedFields = hf.matchedFields();
        if (!requestMatchedFields.isEmpty()) {
            b.withMatchedFields(requestMatchedFields.toArray(String[]::new));
        }
    }

    /**
     * The timeout string must end in one of the units tested by duration, so "30s" gives 30
     * seconds and "2m" gives 2 minutes.
     */
    private void timeout() throws ElasticSearchException {
        final String rawTimeout = searchRequest.timeout();
        if (rawTimeout != null) {
            nativeQueryBuilder.withTimeout(duration(rawTimeout));
        }
    }

    /**
     * Tests the longer suffixes before s on purpose. Because ms, micros and nanos all end with s,
     * testing s earlier would send "500ms" to Long.parseLong("500m") and fail. "5m" ends with m
     * but "5ms" does not, so the minute test can safely come before ms. A string with none of the
     * units throws ElasticSearchException, and a non-integer number such as "1.5s" reaches
     * Long.parseLong and throws NumberFormatException.
     */
    private static Duration duration(final String durationWithUnit) throws ElasticSearchException {
        Long value = null;
        Duration duration = null;
        if (durationWithUnit.endsWith(DAY)) {
            value = removeUnit(durationWithUnit, DAY);
            duration = Duration.ofDays(value);
        } else if (durationWithUnit.endsWith(HOUR)) {
            value = removeUnit(durationWithUnit, HOUR);
            duration = Duration.ofHours(value);
        } else if (durationWithUnit.endsWith(MINUTE)) {
            value = removeUnit(durationWithUnit, MINUTE);
            duration = Duration.ofMinutes(value);
        } else if (durationWithUnit.endsWith(MILLI_SECOND)) {
            value = removeUnit(durationWithUnit, MILLI_SECOND);
            duration = Duration.ofMillis(value);
        } else if (durationWithUnit.endsWith(MICRO_SECOND)) {
            value = removeUnit(durationWithUnit, MICRO_SECOND);
            // Microseconds become nanoseconds by multiplying by 1000, so "250micros" gives 250000
            // ns.
            duration = Duration.ofNanos(value * 1000);
        } else if (durationWithUnit.endsWith(NANO_SECOND)) {
            value = removeUnit(durationWithUnit, NANO_SECOND);
            duration = Duration.ofNanos(value);
        } else if (durationWithUnit.endsWith(SECOND)) {
            value = removeUnit(durationWithUnit, SECOND);
            duration = Duration.ofSeconds(value);
        } else {
            throw new ElasticSearchException(Messages.getString("INCONSISTENT_UNIT")); //$NON-NLS-1$
        }

        return duration;

    }

    /**
     * Cuts the string at the first occurrence of the unit and parses what comes before it as a
     * long, so "10ms" with unit ms gives 10.
     */
    private static long removeUnit(final String valueWithUnit, final String unit) {
        return Long.parseLong(valueWithUnit.substring(0, valueWithUnit.indexOf(unit)));
    }

    /**
     * Uses the same unit parsing as timeout on the time's string form, so a scroll time that does
     * not end in one of those units throws ElasticSearchException.
     */
    private void scrollTime() throws ElasticSearchException {
        final Time scrollTime = searchRequest.scroll();
        if (scrollTime != null) {
            nativeQueryBuilder.withScrollTime(duration(scrollTime._toJsonString()));
        }
    }

    /**
     * Non-query rescorers are skipped, and each query rescorer gets its own nested QueryParser and
     * keeps its position in the list. The builder is called whenever the request has rescorers,
     * even if all of them were skipped.
     */
    private void rescorerQueries() throws ElasticSearchException {
        final List<Rescore> requestRescores = searchRequest.rescore();
        if (!requestRescores.isEmpty()) {
            final List<RescorerQuery> rescorerQueries = new ArrayList<>();
            RescorerQuery rescorerQuery;
            Query springQuery;
            for (final Rescore rescore : requestRescores) {
                if (!rescore.isQuery()) {
                    // Only query rescorers are managed, so we ignore the other kinds.
                    continue;
                }
                final RescoreQuery rescoreQuery = rescore.query();
                final co.elastic.clients.elasticsearch._types.query_dsl.Query lowLevelQuery = rescoreQuery.query();
                // Drops the first 7 characters ("Query: ") of the query's string form and parses the
                // rest as the query of a search request with a new QueryParser. A failure in that
                // nested parse propagates out of this parser's constructor.
                final String rawQuery = "{\"query\":" + lowLevelQuery.toString().substring(7) + "}";
                // The nested JSON holds only a query key, so the nested result carries just that
                // query and none of this request's other settings.
                springQuery = new QueryParser(rawQuery).getQuery();
                rescorerQuery = new RescorerQuery(springQuery);

                // Window size and both weights are copied only when present, leaving the
                // RescorerQuery unchanged otherwise, while the score mode is always set.
                windowSize(rescore, rescorerQuery);
                queryWeight(rescoreQuery, rescorerQuery);
                rescoreQueryWeight(rescoreQuery, rescorerQuery);
                scoreMode(rescoreQuery, rescorerQuery);
                rescorerQueries.add(rescorerQuery);
            }
            nativeQueryBuilder.withRescorerQueries(rescorerQueries);
        }
    }

    private static void windowSize(final Rescore rescore, final RescorerQuery rq) {
        final Integer ws = rescore.windowSize();
        if (ws != null) {
            rq.withWindowSize(ws);
        }
    }

    /**
     * Both weights are narrowed from double to float here and in rescoreQueryWeight.
     */
    private static void queryWeight(final RescoreQuery rq, final RescorerQuery rescorerQuery) {
        final Double qw = rq.queryWeight();
        if (qw != null) {
            rescorerQuery.withQueryWeight(qw.floatValue());
        }
    }

    private static void rescoreQueryWeight(final RescoreQuery rq, final RescorerQuery rescorerQuery) {
        final Double rqw = rq.rescoreQueryWeight();
        if (rqw != null) {
            rescorerQuery.withRescoreQueryWeight(rqw.floatValue());
        }
    }

    /**
     * Starts from Default, which stays when the score mode is missing or is a constant the switch
     * does not list; for example score_mode "max" gives Max.
     */
    private static void scoreMode(final RescoreQuery rq, final RescorerQuery rescorerQuery) {
        final ScoreMode requestScoreMode = rq.scoreMode();
        RescorerQuery.ScoreMode queryScoreMode = RescorerQuery.ScoreMode.Default;
        if (requestScoreMode != null) {
            switch (requestScoreMode) {
            case Avg:
                queryScoreMode = RescorerQuery.ScoreMode.Avg;
                break;
            case Max:
                queryScoreMode = RescorerQuery.ScoreMode.Max;
                break;
            case Min:
                queryScoreMode = RescorerQuery.ScoreMode.Min;
                break;
            case Multiply:
                queryScoreMode = RescorerQuery.ScoreMode.Multiply;
                break;
            case Total:
                queryScoreMode = RescorerQuery.ScoreMode.Total;
                break;
            }
        }
        rescorerQuery.withScoreMode(queryScoreMode);
    }
}
