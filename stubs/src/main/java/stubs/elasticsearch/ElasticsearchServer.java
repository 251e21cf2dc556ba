// Stands in for an Elasticsearch 9 server: an in-memory HTTP(S) server answering the REST calls that
// elasticsearch-java 9 and Spring Data Elasticsearch 6 make, with optional basic / API key auth and HTTPS.
package stubs.elasticsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Keeps every index as an in-memory map from id to source, version and a shared sequence number,
 * and answers each request under one lock by parsing the path and query string and routing to a
 * handler; unlike Elasticsearch, it keeps no mappings or shards and scores by counting matched
 * words rather than with BM25.
 */
public class ElasticsearchServer implements HttpHandler {

  private static final Set<String> SEARCH_KEYS = Set.of("query", "from", "size", "sort", "track_scores",
      "track_total_hits", "version", "seq_no_primary_term", "timeout", "_source");

  private record Doc(JsonObject source, long version, long seqNo) {}

  private record Hit(String index, String id, Doc doc, double score) {}

  private record Reply(int status, Map<String, Object> body) {}

  private static final class EsError extends RuntimeException {
    final int status;
    final String type;

    EsError(int status, String type, String reason) {
      super(reason);
      this.status = status;
      this.type = type;
    }
  }

  private final Map<String, Map<String, Doc>> indices = new LinkedHashMap<>();
  private final Set<String> credentials = new HashSet<>();
  private final SecureRandom random = new SecureRandom();
  private final HttpServer server;
  private long seqNo;

  /** Starts the server on localhost; port 0 takes a free one, null options leave auth or HTTPS off. */
  public ElasticsearchServer(int port, String userPassword, String apiKey, String keystore, String keystorePassword)
      throws Exception {
    if (userPassword != null) {
      credentials.add("Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(UTF_8)));
    }
    if (apiKey != null) {
      credentials.add("ApiKey " + Base64.getEncoder().encodeToString(apiKey.getBytes(UTF_8)));
    }
    InetSocketAddress address = new InetSocketAddress("localhost", port);
    if (keystore == null) {
      server = HttpServer.create(address, 0);
    } else {
      char[] password = keystorePassword == null ? new char[0] : keystorePassword.toCharArray();
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keystore)) {
        keyStore.load(in, password);
      }
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keyStore, password);
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(keyManagers.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(address, 0);
      https.setHttpsConfigurator(new HttpsConfigurator(ssl));
      server = https;
    }
    server.createContext("/", this);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Options: --port N (9200), --user user:password, --api-key id:secret, --keystore file.p12, --keystore-password pw. */
  public static void main(String[] args) throws Exception {
    Map<String, String> options = new HashMap<>();
    for (int i = 0; i < args.length; i += 2) {
      if (!Set.of("--port", "--user", "--api-key", "--keystore", "--keystore-password").contains(args[i])
          || i + 1 == args.length) {
        throw new IllegalArgumentException("usage: [--port N] [--user user:password] [--api-key id:secret]"
            + " [--keystore file.p12 --keystore-password password]");
      }
      options.put(args[i], args[i + 1]);
    }
    ElasticsearchServer server = new ElasticsearchServer(Integer.parseInt(options.getOrDefault("--port", "9200")),
        options.get("--user"), options.get("--api-key"), options.get("--keystore"), options.get("--keystore-password"));
    System.out.println("Elasticsearch stand-in listening on " + (options.containsKey("--keystore") ? "https" : "http")
        + "://localhost:" + server.getPort());
  }

  @Override
  public synchronized void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    Reply reply;
    try {
      byte[] body = exchange.getRequestBody().readAllBytes();
      if (!credentials.isEmpty() && !credentials.contains(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"security\", charset=\"UTF-8\"");
        throw new EsError(401, "security_exception", "unable to authenticate for REST request ["
            + exchange.getRequestURI() + "]");
      }
      List<String> path = new ArrayList<>();
      for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
        if (!segment.isEmpty()) {
          path.add(URLDecoder.decode(segment.replace("+", "%2B"), UTF_8));
        }
      }
      Map<String, String> params = new HashMap<>();
      String query = exchange.getRequestURI().getRawQuery();
      for (String param : query == null ? new String[0] : query.split("&")) {
        String[] pair = param.split("=", 2);
        params.put(URLDecoder.decode(pair[0], UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
      }
      reply = route(method, path, params, new String(body, UTF_8));
    } catch (EsError e) {
      reply = error(e);
    } catch (RuntimeException e) {
      // Any other runtime failure, such as malformed JSON or a missing field, comes back here as a
      // 400 parsing_exception, where Elasticsearch gives errors of many types and statuses.
      reply = error(new EsError(400, "parsing_exception", String.valueOf(e.getMessage())));
    }
    byte[] out = reply.body() == null ? null : Json.createObjectBuilder(reply.body()).build().toString().getBytes(UTF_8);
    exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    boolean empty = out == null || method.equals("HEAD");
    exchange.sendResponseHeaders(reply.status(), empty ? -1 : out.length);
    if (!empty) {
      exchange.getResponseBody().write(out);
    }
    exchange.close();
  }

  private Reply route(String method, List<String> path, Map<String, String> params, String body) {
    int n = path.size();
    String first = n > 0 ? path.get(0) : "";
    String index = first.startsWith("_") ? null : first;
    String endpoint = n > 1 ? path.get(1) : first;
    boolean read = method.equals("GET") || method.equals("POST");
    if (n <= 2 && endpoint.equals("_bulk") && (method.equals("POST") || method.equals("PUT"))) {
      return bulk(index, body);
    } else if (n <= 2 && endpoint.equals("_mget") && read) {
      return mget(index, object(body));
    } else if (n <= 2 && endpoint.equals("_refresh") && read) {
      // Refresh only checks the index names, and writes are searchable at once here, unlike
      // Elasticsearch, which shows them to search only after a refresh.
      names(index);
      return new Reply(200, map("_shards", shards()));
    } else if (n <= 2 && endpoint.equals("_search") && read) {
      return search(index, object(body), params);
    } else if (n == 2 && endpoint.equals("_delete_by_query") && method.equals("POST")) {
      return deleteByQuery(index, object(body).getJsonObject("query"));
    } else if (n == 1 && index != null && method.equals("HEAD")) {
      return new Reply(indices.containsKey(index) ? 200 : 404, null);
    } else if (n == 1 && index != null && method.equals("PUT")) {
      if (indices.containsKey(index)) {
        throw new EsError(400, "resource_already_exists_exception", "index [" + index + "] already exists");
      }
      indices.put(index, new LinkedHashMap<>());
      return new Reply(200, map("acknowledged", true, "shards_acknowledged", true, "index", index));
    } else if (n == 3 && index != null && endpoint.equals("_doc") && method.equals("HEAD")) {
      Map<String, Object> result = get(index, path.get(2));
      return new Reply(Boolean.TRUE.equals(result.get("found")) ? 200 : 404, null);
    }
    throw new EsError(400, "illegal_argument_exception", "no handler found for uri [/" + String.join("/", path)
        + "] and method [" + method + "]");
  }

  private Reply bulk(String defaultIndex, String body) {
    List<Object> items = new ArrayList<>();
    boolean errors = false;
    Iterator<String> lines = body.lines().filter(line -> !line.isBlank()).iterator();
    while (lines.hasNext()) {
      JsonObject action = object(lines.next());
      String type = action.keySet().iterator().next();
      JsonObject meta = action.getJsonObject(type);
      String index = meta.getString("_index", defaultIndex);
      String id = meta.getString("_id", null);
      // An update action, which Elasticsearch bulk accepts, fails the whole request here with a
      // 400 instead of being applied.
      if (index == null || type.equals("delete") && id == null || !Set.of("index", "create", "delete").contains(type)) {
        throw new EsError(400, "action_request_validation_exception", "Validation Failed: unsupported action ["
            + type + "] or missing index or id");
      }
      Map<String, Object> item;
      try {
        item = type.equals("delete") ? delete(index, id) : write(index, id, object(lines.next()), type.equals("create"));
      } catch (EsError e) {
        errors = true;
        item = map("_index", index, "_id", id, "status", e.status, "error", cause(e));
      }
      items.add(map(type, item));
    }
    // took is always 1 in bulk, search and delete-by-query replies here, while Elasticsearch
    // reports the measured milliseconds.
    return new Reply(200, map("took", 1, "errors", errors, "items", items));
  }

  private Reply mget(String defaultIndex, JsonObject body) {
    List<Object> docs = new ArrayList<>();
    if (body.containsKey("ids")) {
      body.getJsonArray("ids").forEach(id -> docs.add(get(defaultIndex, ((JsonString) id).getString())));
    } else {
      body.getJsonArray("docs").forEach(doc -> docs.add(get(doc.asJsonObject().getString("_index", defaultIndex),
          doc.asJsonObject().getString("_id"))));
    }
    return new Reply(200, map("docs", docs));
  }

  private Reply deleteByQuery(String index, JsonObject query) {
    List<Hit> hits = matches(index, query);
    hits.forEach(hit -> indices.get(hit.index()).remove(hit.id()));
    int n = hits.size();
    return new Reply(200, map("took", 1, "timed_out", false, "total", n, "deleted", n, "batches", n > 0 ? 1 : 0,
        "version_conflicts", 0, "noops", 0, "retries", map("bulk", 0, "search", 0), "throttled_millis", 0,
        "requests_per_second", -1.0, "throttled_until_millis", 0, "failures", List.of()));
  }

  private Reply search(String index, JsonObject body, Map<String, String> params) {
    for (String key : body.keySet()) {
      // Any non-empty sort and any other key, such as aggs or highlight, is rejected here, whereas
      // Elasticsearch supports them; hits are ordered only by score.
      if (!SEARCH_KEYS.contains(key) || key.equals("sort") && !body.getJsonArray(key).isEmpty()) {
        throw new EsError(400, "illegal_argument_exception", "unsupported search option [" + key + "]");
      }
    }
    List<Hit> hits = matches(index, body.getJsonObject("query"));
    hits.sort(Comparator.comparingDouble(hit -> -hit.score()));
    int from = body.containsKey("from") ? body.getInt("from") : Integer.parseInt(params.getOrDefault("from", "0"));
    int size = body.containsKey("size") ? body.getInt("size") : Integer.parseInt(params.getOrDefault("size", "10"));
    List<Object> page = new ArrayList<>();
    // No max_result_window check is made, so from plus size past 10000 just gives a short or empty
    // page here, where Elasticsearch rejects the request by default.
    for (Hit hit : hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))) {
      page.add(map("_index", hit.index(), "_id", hit.id(), "_score", hit.score(), "_version", hit.doc().version(),
          "_seq_no", hit.doc().seqNo(), "_primary_term", 1, "_source", hit.doc().source()));
    }
    return new Reply(200, map("took", 1, "timed_out", false, "_shards", map("total", 1, "successful", 1,
        "skipped", 0, "failed", 0), "hits", map("total", map("value", hits.size(), "relation", "eq"),
        "max_score", hits.isEmpty() ? null : hits.get(0).score(), "hits", page)));
  }

  private List<Hit> matches(String index, JsonObject query) {
    List<Hit> hits = new ArrayList<>();
    for (String name : names(index)) {
      for (Map.Entry<String, Doc> entry : indices.get(name).entrySet()) {
        double score = query == null ? 1.0 : score(query, entry.getKey(), entry.getValue().source());
        if (score >= 0) {
          hits.add(new Hit(name, entry.getKey(), entry.getValue(), score));
        }
      }
    }
    return hits;
  }

  /** The score of the document for the query, or -1 when it does not match. */
  private double score(JsonObject query, String id, JsonObject source) {
    if (query.size() != 1) {
      throw new EsError(400, "parsing_exception", "a query must hold exactly one clause: " + query);
    }
    String type = query.keySet().iterator().next();
    JsonObject body = query.getJsonObject(type);
    double boost = body.containsKey("boost") ? body.getJsonNumber("boost").doubleValue() : 1.0;
    switch (type) {
      case "match_all":
        return boost;
      case "ids":
        return body.getJsonArray("values").contains(Json.createValue(id)) ? boost : -1;
      case "bool":
        double score = 0;
        for (JsonObject clause : clauses(body.get("must"))) {
          double s = score(clause, id, source);
          if (s < 0) {
            return -1;
          }
          score += s;
        }
        for (JsonObject clause : clauses(body.get("filter"))) {
          if (score(clause, id, source) < 0) {
            return -1;
          }
        }
        for (JsonObject clause : clauses(body.get("must_not"))) {
          if (score(clause, id, source) >= 0) {
            return -1;
          }
        }
        List<JsonObject> should = clauses(body.get("should"));
        int matched = 0;
        for (JsonObject clause : should) {
          double s = score(clause, id, source);
          if (s >= 0) {
            matched++;
            score += s;
          }
        }
        // minimum_should_match is ignored here, unlike in Elasticsearch; at least one should
        // clause must match only when there is no must or filter.
        int minimum = body.containsKey("must") || body.containsKey("filter") || should.isEmpty() ? 0 : 1;
        return matched < minimum ? -1 : score * boost;
      case "term", "match":
        break;
      default:
        // Range, prefix, wildcard, exists and every other query type fail here, while
        // Elasticsearch supports them.
        throw new EsError(400, "parsing_exception", "unknown query [" + type + "]");
    }
    String field = body.keySet().stream().filter(key -> !key.equals("boost")).findFirst().orElseThrow();
    JsonValue spec = body.get(field);
    if (spec instanceof JsonObject o) {
      boost = o.containsKey("boost") ? o.getJsonNumber("boost").doubleValue() : boost;
      spec = o.get(type.equals("match") ? "query" : "value");
    }
    boolean keyword = field.endsWith(".keyword");
    String path = keyword ? field.substring(0, field.length() - 8) : field;
    double best = -1;
    for (JsonValue value : values(source, path)) {
      double s = -1;
      // A match scores the count of query words found, and only operator is read from its options,
      // whereas Elasticsearch uses BM25 and honours options such as fuzziness and
      // minimum_should_match.
      if (type.equals("match") && value instanceof JsonString && !keyword) {
        List<String> words = tokens(text(value));
        List<String> wanted = tokens(text(spec));
        long found = wanted.stream().filter(words::contains).count();
        boolean all = body.get(field) instanceof JsonObject o && "and".equalsIgnoreCase(o.getString("operator", ""));
        s = found == 0 || all && found < wanted.size() ? -1 : found;
      } else {
        boolean analyzed = value instanceof JsonString && !keyword && !type.equals("match");
        s = (analyzed ? tokens(text(value)).contains(text(spec)) : compare(value, text(spec)) == 0) ? 1 : -1;
      }
      best = Math.max(best, s);
    }
    return best < 0 ? -1 : best * boost;
  }

  private static List<JsonObject> clauses(JsonValue value) {
    List<JsonObject> clauses = new ArrayList<>();
    if (value instanceof JsonArray array) {
      array.forEach(clause -> clauses.add(clause.asJsonObject()));
    } else if (value instanceof JsonObject clause) {
      clauses.add(clause);
    }
    return clauses;
  }

  /** The non-null values at a dotted path, arrays flattened. */
  private static List<JsonValue> values(JsonValue source, String path) {
    List<JsonValue> values = new ArrayList<>();
    if (source instanceof JsonArray array) {
      array.forEach(item -> values.addAll(values(item, path)));
    } else if (path.isEmpty()) {
      if (source != JsonValue.NULL) {
        values.add(source);
      }
    } else if (source instanceof JsonObject object) {
      int dot = path.indexOf('.');
      String key = dot < 0 ? path : path.substring(0, dot);
      if (object.containsKey(key)) {
        values.addAll(values(object.get(key), dot < 0 ? "" : path.substring(dot + 1)));
      }
    }
    return values;
  }

  private static int compare(JsonValue value, String wanted) {
    if (value instanceof JsonNumber number) {
      try {
        return number.bigDecimalValue().compareTo(new BigDecimal(wanted));
      } catch (NumberFormatException e) {
        return -1;
      }
    }
    return text(value).compareTo(wanted);
  }

  private static String text(JsonValue value) {
    return value instanceof JsonString s ? s.getString() : String.valueOf(value);
  }

  private static List<String> tokens(String text) {
    return Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(t -> !t.isEmpty()).toList();
  }

  private List<String> names(String index) {
    if (index == null || index.equals("_all") || index.equals("*")) {
      return new ArrayList<>(indices.keySet());
    }
    List<String> names = Arrays.asList(index.split(","));
    for (String name : names) {
      if (!indices.containsKey(name)) {
        throw new EsError(404, "index_not_found_exception", "no such index [" + name + "]");
      }
    }
    return names;
  }

  private Map<String, Object> get(String index, String id) {
    Map<String, Doc> target = indices.get(index);
    if (target == null) {
      return map("_index", index, "_id", id, "error", cause(new EsError(404, "index_not_found_exception",
          "no such index [" + index + "]")));
    }
    Doc doc = target.get(id);
    return doc == null ? map("_index", index, "_id", id, "found", false) : map("_index", index, "_id", id,
        "_version", doc.version(), "_seq_no", doc.seqNo(), "_primary_term", 1, "found", true, "_source", doc.source());
  }

  private Map<String, Object> write(String index, String id, JsonObject source, boolean create) {
    Map<String, Doc> target = indices.computeIfAbsent(index, name -> new LinkedHashMap<>());
    if (id == null) {
      byte[] bytes = new byte[15];
      random.nextBytes(bytes);
      id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    Doc old = target.get(id);
    if (create && old != null) {
      throw new EsError(409, "version_conflict_engine_exception", "[" + id
          + "]: version conflict, document already exists (current version [" + old.version() + "])");
    }
    Doc doc = new Doc(source, old == null ? 1 : old.version() + 1, ++seqNo);
    target.put(id, doc);
    return map("_index", index, "_id", id, "_version", doc.version(), "result", old == null ? "created" : "updated",
        "_shards", shards(), "_seq_no", doc.seqNo(), "_primary_term", 1, "status", old == null ? 201 : 200);
  }

  private Map<String, Object> delete(String index, String id) {
    Map<String, Doc> target = indices.get(index);
    Doc old = target == null ? null : target.remove(id);
    return map("_index", index, "_id", id, "_version", old == null ? 1 : old.version() + 1, "result",
        old == null ? "not_found" : "deleted", "_shards", shards(), "_seq_no", ++seqNo, "_primary_term", 1,
        "status", old == null ? 404 : 200);
  }

  private static Map<String, Object> shards() {
    return map("total", 1, "successful", 1, "failed", 0);
  }

  private static Map<String, Object> cause(EsError e) {
    return map("type", e.type, "reason", e.getMessage());
  }

  private static Reply error(EsError e) {
    return new Reply(e.status, map("error", map("root_cause", List.of(cause(e)), "type", e.type, "reason",
        e.getMessage()), "status", e.status));
  }

  private static JsonObject object(String json) {
    return json.isBlank() ? JsonValue.EMPTY_JSON_OBJECT : Json.createReader(new StringReader(json)).readObject();
  }

  private static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) {
      map.put((String) pairs[i], pairs[i + 1]);
    }
    return map;
  }
}
