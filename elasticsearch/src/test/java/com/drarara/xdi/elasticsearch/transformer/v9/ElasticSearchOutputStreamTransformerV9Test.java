/*
 * Drives ElasticSearchOutputStreamTransformerV9 end to end against an in-process Elasticsearch
 * stub, with one test per operator plus tests for authentication, TLS and input rules. Each run
 * hands the transformer a full property set, a JSON array of input documents and a statistics map,
 * and the test then checks the output array and the counts. Output documents carry the schema's
 * created, found, index and score properties, which report what happened to each input. Tests use
 * distinct index names because one stub server serves the whole class and keeps its data between
 * runs.
 */
package com.drarara.xdi.elasticsearch.transformer.v9;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import stubs.elasticsearch.ElasticsearchServer;

class ElasticSearchOutputStreamTransformerV9Test {

  /**
   * Besides the document fields, the schema declares created, found, index and score, which appear
   * in the output. address is an object, so its city goes through a generated nested class.
   */
  private static final String SCHEMA = "{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},"
      + "\"name\":{\"type\":\"string\"},\"age\":{\"type\":\"integer\"},\"score\":{\"type\":\"number\"},"
      + "\"address\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}},"
      + "\"created\":{\"type\":\"boolean\"},\"found\":{\"type\":\"boolean\"},\"index\":{\"type\":\"string\"}}}";
  /**
   * Every parameter name the transformer is given; run sets each one to empty before applying
   * values.
   */
  private static final List<String> PARAMETERS = List.of("indexes", "jsonSchema", "httpUrl", "operator", "query",
      "authenticationMethod", "apiKeyId", "apiKeySecret", "httpUser", "httpPassword", "keystoreFilepath",
      "keystoreType", "keystorePassword", "truststoreFilepath", "truststoreType", "truststorePassword",
      "enableCertificateValidation");

  private static ElasticsearchServer server;
  /**
   * Filled by the statistic handler during each run, so the assertions see that run's counts.
   */
  private final Map<String, Long> statistics = new HashMap<>();

  @BeforeAll
  static void start() throws Exception {
    // One stub serves the whole class and accepts the Basic user and the API key id and secret
    // that run and connectWithApiKey use; tests build their URL from getPort.
    server = new ElasticsearchServer(0, "elastic:pw", "kid:ksecret", null, null);
  }

  @AfterAll
  static void stop() {
    server.stop();
  }

  /** Runs the transformer as the engine does: every parameter handed in, empty where unused. */
  private String run(String indexes, String operator, String input, String... parameters) throws Exception {
    Properties properties = new Properties();
    // Every parameter starts blank, as the engine passes unused parameters empty rather than
    // leaving them out.
    PARAMETERS.forEach(name -> properties.setProperty(name, ""));
    properties.setProperty("indexes", indexes);
    properties.setProperty("jsonSchema", SCHEMA);
    properties.setProperty("httpUrl", "http://localhost:" + server.getPort());
    properties.setProperty("operator", operator);
    properties.setProperty("authenticationMethod", "Basic");
    properties.setProperty("httpUser", "elastic");
    properties.setProperty("httpPassword", "pw");
    properties.setProperty("enableCertificateValidation", "true");
    // The trailing arguments are read as name, value pairs, so they must come in an even count.
    for (int i = 0; i < parameters.length; i += 2) {
      properties.setProperty(parameters[i], parameters[i + 1]);
    }
    ElasticSearchOutputStreamTransformerV9 transformer = new ElasticSearchOutputStreamTransformerV9();
    transformer.setProperties(properties);
    // Cleared before the handler is set, so counts from a previous run never mix into this one.
    statistics.clear();
    transformer.setStatisticHandler(statistics::put);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    transformer.transform(new ByteArrayInputStream(input.getBytes(UTF_8)), output);
    return output.toString(UTF_8);
  }

  private static void fails(String message, Executable executable) {
    assertTrue(assertThrows(Exception.class, executable).getMessage().contains(message), message);
  }

  @Test
  void insert() throws Exception {
    String output = run("ins", "INSERT", "[{\"id\":\"1\",\"name\":\"alice\",\"age\":30,\"score\":1.5,"
        + "\"address\":{\"city\":\"Paris\"}},{\"name\":\"bob\"}]");
    // The second input has no id, so the expected pattern accepts any generated id; both documents
    // report created true and found false.
    assertTrue(output.matches("\\[\\{\"id\":\"1\",\"name\":\"alice\",\"age\":30,\"score\":1.5,\"address\":"
        + "\\{\"city\":\"Paris\"},\"created\":true,\"found\":false,\"index\":\"ins\"},\\{\"id\":\"[^\"]+\","
        + "\"name\":\"bob\",\"created\":true,\"found\":false,\"index\":\"ins\"}]"), output);
    assertEquals(Map.of("ESEARCH_INSERT", 2L), statistics);
    // A batch with an existing id fails as a whole: id 2, listed after it, is not stored either,
    // as the GET below shows.
    fails("A document with id 1 already exists", () -> run("ins", "INSERT", "[{\"id\":\"1\"},{\"id\":\"2\"}]"));
    assertEquals("[]", run("ins", "GET", "[{\"id\":\"2\"}]"));
  }

  @Test
  void get() throws Exception {
    run("get", "INSERT", "[{\"id\":\"g1\",\"name\":\"ann\",\"address\":{\"city\":\"Oslo\"}}]");
    // A missing id yields no output element, so the two requested ids give one document and a GET
    // count of 1.
    assertEquals("[{\"id\":\"g1\",\"name\":\"ann\",\"address\":{\"city\":\"Oslo\"},\"created\":false,"
        + "\"found\":true,\"index\":\"get\"}]", run("get", "GET", "[{\"id\":\"g1\"},{\"id\":\"none\"}]"));
    assertEquals(Map.of("ESEARCH_GET", 1L), statistics);
  }

  @Test
  void update() throws Exception {
    run("upd", "INSERT", "[{\"id\":\"u1\",\"name\":\"ann\",\"age\":1}]");
    // UPDATE merges: the stored name survives while age takes the new value, and the reply shows
    // the merged document.
    assertEquals("[{\"id\":\"u1\",\"name\":\"ann\",\"age\":2,\"created\":false,\"found\":true,\"index\":\"upd\"}]",
        run("upd", "UPDATE", "[{\"id\":\"u1\",\"age\":2}]"));
    assertEquals(Map.of("ESEARCH_UPDATE", 1L), statistics);
    assertTrue(run("upd", "GET", "[{\"id\":\"u1\"}]").contains("\"name\":\"ann\",\"age\":2"));
    // Unlike UPSERT, UPDATE refuses an id that is not stored.
    fails("No document with id u2", () -> run("upd", "UPDATE", "[{\"id\":\"u2\",\"age\":3}]"));
  }

  @Test
  void upsert() throws Exception {
    run("ups", "INSERT", "[{\"id\":\"u1\",\"name\":\"ann\",\"age\":1}]");
    assertEquals("[{\"id\":\"u1\",\"name\":\"ann\",\"age\":5,\"created\":false,\"found\":true,\"index\":\"ups\"},"
        + "{\"id\":\"u2\",\"name\":\"bo\",\"created\":true,\"found\":false,\"index\":\"ups\"}]",
        run("ups", "UPSERT", "[{\"id\":\"u1\",\"age\":5},{\"id\":\"u2\",\"name\":\"bo\"}]"));
    // u1 was already stored and counts as an update; u2 was not and counts as an insert.
    assertEquals(Map.of("ESEARCH_INSERT", 1L, "ESEARCH_UPDATE", 1L), statistics);
    // a repeated id: one output document for each input document
    assertEquals("[{\"id\":\"u2\",\"name\":\"cy\",\"created\":false,\"found\":true,\"index\":\"ups\"},"
        + "{\"id\":\"u2\",\"name\":\"di\",\"created\":false,\"found\":true,\"index\":\"ups\"}]",
        run("ups", "UPSERT", "[{\"id\":\"u2\",\"name\":\"cy\"},{\"id\":\"u2\",\"name\":\"di\"}]"));
    assertTrue(run("ups", "GET", "[{\"id\":\"u1\"}]").contains("\"name\":\"ann\",\"age\":5"));
  }

  @Test
  void delete() throws Exception {
    run("del", "INSERT", "[{\"id\":\"d1\"}]");
    // Each input gets a reply: d1, listed twice, appears twice with found true, and the unknown d2
    // appears with found false; the count of 2 matches the found entries.
    assertEquals("[{\"id\":\"d1\",\"created\":false,\"found\":true,\"index\":\"del\"},"
        + "{\"id\":\"d2\",\"created\":false,\"found\":false,\"index\":\"del\"},"
        + "{\"id\":\"d1\",\"created\":false,\"found\":true,\"index\":\"del\"}]",
        run("del", "DELETE", "[{\"id\":\"d1\"},{\"id\":\"d2\"},{\"id\":\"d1\"}]"));
    assertEquals(Map.of("ESEARCH_DELETE", 2L), statistics);
    assertEquals("[]", run("del", "GET", "[{\"id\":\"d1\"}]"));
  }

  @Test
  void search() throws Exception {
    run("s1", "INSERT", "[{\"id\":\"a\",\"name\":\"alice\",\"age\":30},{\"id\":\"b\",\"name\":\"bob\",\"age\":40}]");
    run("s2", "INSERT", "[{\"id\":\"c\",\"name\":\"alice\",\"age\":50}]");
    // The query template names the input properties bare, as name and age, and each input document
    // fills them in, so the first input matches c in s2 and the second matches b in s1.
    String output = run("s1,s2", "SEARCH", "[{\"name\":\"alice\",\"age\":50},{\"name\":\"bob\",\"age\":40}]", "query",
        "{\"query\":{\"bool\":{\"must\":{\"match\":{\"name\":name}},\"filter\":{\"term\":{\"age\":age}}}}}");
    // All hits come back in a single output object in input order, each with its score and the
    // index it was found in.
    assertTrue(output.matches("\\[\\{\"hits\":\\[\\{\"id\":\"c\",\"name\":\"alice\",\"age\":50,\"score\":[0-9.]+,"
        + "\"index\":\"s2\"},\\{\"id\":\"b\",\"name\":\"bob\",\"age\":40,\"score\":[0-9.]+,\"index\":\"s1\"}]}]"),
        output);
    assertEquals(Map.of("ESEARCH_HIT", 2L), statistics);
  }

  @Test
  void connectWithApiKey() throws Exception {
    run("key", "INSERT", "[{\"id\":\"k\"}]", "authenticationMethod", "API Key", "apiKeyId", "kid", "apiKeySecret",
        "ksecret", "httpUser", "", "httpPassword", "");
    assertEquals(Map.of("ESEARCH_INSERT", 1L), statistics);
    // A wrong API key secret is rejected with status 401.
    fails("401", () -> run("key", "GET", "[{\"id\":\"k\"}]", "authenticationMethod", "API Key", "apiKeyId", "kid",
        "apiKeySecret", "wrong"));
    // Without overrides, run uses Basic authentication, so only the password changes here.
    fails("401", () -> run("key", "GET", "[{\"id\":\"k\"}]", "httpPassword", "wrong"));
  }

  @Test
  void connectWithHttps(@TempDir Path directory) throws Exception {
    String keystore = directory.resolve("es.p12").toString();
    // The running JDK's keytool makes a self-signed RSA key pair for localhost, valid for two
    // days; its file serves as the server key, the client truststore and the client keystore.
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
        "es", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
        "-storetype", "PKCS12", "-keystore", keystore, "-storepass", "secret").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    ElasticsearchServer https = new ElasticsearchServer(0, null, null, keystore, "secret");
    try {
      String url = "https://localhost:" + https.getPort();
      // With the server's own certificate as the truststore, the TLS handshake succeeds.
      run("tls", "INSERT", "[{\"id\":\"t\"}]", "httpUrl", url, "truststoreFilepath", keystore, "truststoreType",
          "PKCS12", "truststorePassword", "secret", "keystoreFilepath", keystore, "keystoreType", "PKCS12",
          "keystorePassword", "secret");
      assertEquals(Map.of("ESEARCH_INSERT", 1L), statistics);
      // no truststore: the self-signed certificate passes only with certificate validation off
      run("tls", "GET", "[{\"id\":\"t\"}]", "httpUrl", url, "keystoreFilepath", keystore, "keystoreType", "PKCS12",
          "keystorePassword", "secret", "enableCertificateValidation", "false");
      assertEquals(Map.of("ESEARCH_GET", 1L), statistics);
      // With validation on and no truststore, the run fails with the JDK's PKIX path error, since
      // the self-signed certificate is trusted by no default store.
      fails("PKIX", () -> run("tls", "GET", "[{\"id\":\"t\"}]", "httpUrl", url, "keystoreFilepath", keystore,
          "keystoreType", "PKCS12", "keystorePassword", "secret"));
      // no store parameter: the https URL still speaks TLS, with the default trust
      fails("PKIX", () -> run("tls", "GET", "[{\"id\":\"t\"}]", "httpUrl", url));
    } finally {
      https.stop();
    }
  }

  @Test
  void rejectsWhatTheRulesRefuse() {
    // An empty input array is enough here, since the schema itself is refused.
    fails("A schema property has no type",
        () -> run("rul", "INSERT", "[]", "jsonSchema", "{\"properties\":{\"a\":{\"description\":\"x\"}}}"));
    fails("Unknown schema type", () -> run("rul", "INSERT", "[]", "jsonSchema", "{\"properties\":{\"a\":{\"type\":\"date\"}}}"));
    fails("Field not in the schema: nick", () -> run("rul", "INSERT", "[{\"nick\":\"x\"}]"));
    fails("Value of the wrong type for the schema: age", () -> run("rul", "INSERT", "[{\"age\":\"x\"}]"));
    // Nested values are type-checked too, and the message names the nested property.
    fails("Value of the wrong type for the schema: city", () -> run("rul", "INSERT", "[{\"address\":{\"city\":1}}]"));
    fails("Unknown operator", () -> run("rul", "MERGE", "[]"));
  }
}
