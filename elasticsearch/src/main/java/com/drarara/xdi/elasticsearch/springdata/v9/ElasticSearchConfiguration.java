/*
 * Builds a chain of Elasticsearch clients from one URL, an authentication setting and an optional
 * SSLContext: a low-level RestClient, a Jackson-backed transport over it, the typed
 * ElasticsearchClient over that transport, and a Spring Data template over the client. The
 * constructor works out the credentials first. It then hands them, with the SSLContext, to the
 * HTTP client callback that the builder runs when it creates the client. Searches go through the
 * template one index at a time, and close releases the transport or, when that is absent, the REST
 * client.
 */
package com.drarara.xdi.elasticsearch.springdata.v9;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.drarara.xdi.elasticsearch.core.common.Authentication;
import com.drarara.xdi.elasticsearch.core.common.ElasticSearchException;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.message.BasicHeader;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.springframework.data.elasticsearch.client.elc.ElasticsearchTemplate;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.SearchHits;
import org.springframework.data.elasticsearch.core.mapping.IndexCoordinates;
import org.springframework.data.elasticsearch.core.query.Query;

public class ElasticSearchConfiguration implements AutoCloseable {

  public static final String HOST_PORT_SEPARATOR = ":";

  public static final String HTTP = "http";
  public static final String HTTPS = "https";

  private static final String CREDENTIAL_SEPARATOR = ":";
  private static final String API_KEY_PREFIX = "ApiKey ";
  private static final String CREDENTIAL_HEADER = "Authorization";

  /**
   * The constructor sets each of these once, and each wraps the one listed below it, so every
   * request ends up going through the single restClient.
   */
  private ElasticsearchOperations elasticsearchOperations;
  private ElasticsearchClient elasticsearchClient;
  private RestClient restClient;
  private ElasticsearchTransport elasticsearchTransport;

  public ElasticSearchConfiguration(String httpUrl, Authentication authentication, SSLContext sslContext)
      throws ElasticSearchException {
    try {
      URL url = new URL(httpUrl);

      String host = url.getHost();
      // URL.getPort returns -1 when the URL names no port, and that value is passed to HttpHost
      // unchanged.
      int port = url.getPort();
      String path = url.getPath();

      Set<Header> defaultHeaders = new HashSet<>();
      CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
      boolean useApiKey = setAuthentication(authentication, defaultHeaders, credentialsProvider);

      // An SSLContext turns https on; without one, the scheme follows the URL protocol, so an https
      // URL with a null context is reached over https with the default trust.
      HttpHost httpHost = new HttpHost(host, port, sslContext == null ? url.getProtocol() : HTTPS);
      RestClientBuilder restClientBuilder = RestClient.builder(httpHost);
      // The callback runs while build() creates the HTTP client, so it sees the headers and
      // credentials that setAuthentication filled in just above.
      restClientBuilder.setHttpClientConfigCallback(httpClientBuilder -> {
        return setHttpClientConfigCallback(httpClientBuilder, sslContext, authentication, useApiKey,
            defaultHeaders, credentialsProvider);
      });
      // A URL whose path is /es makes /es a prefix on every request, while a URL with no path
      // gives an empty string and no prefix.
      if (!path.isEmpty()) {
        restClientBuilder = restClientBuilder.setPathPrefix(path);
      }
      restClient = restClientBuilder.build();
      elasticsearchTransport = new RestClientTransport(restClient, new JacksonJsonpMapper());
      elasticsearchClient = new ElasticsearchClient(elasticsearchTransport);

      elasticsearchOperations = new ElasticsearchTemplate(elasticsearchClient);
    } catch (Exception e) {
      // Every failure, including a malformed URL, is rethrown wrapped in ElasticSearchException.
      throw new ElasticSearchException(e);
    }
  }

  /**
   * Fills only one of the two carriers, chosen by the mode. API key mode adds an Authorization
   * header to defaultHeaders; otherwise id and secret go into the credentials provider for any
   * scope. The mode is returned so the client callback knows which carrier to install, and a null
   * authentication returns false and leaves both carriers empty.
   */
  private static boolean setAuthentication(Authentication authentication, Set<Header> defaultHeaders,
      CredentialsProvider credentialsProvider) {
    boolean useApiKey;

    if (authentication != null) {
      useApiKey = authentication.useApiKey();

      String id = authentication.id();
      String secret = authentication.secret();

      if (useApiKey) {
        // Joins id and secret with a colon and Base64-encodes the UTF-8 bytes, so id a and secret
        // b give a:b, which encodes to YTpi, and the header value becomes ApiKey YTpi.
        String credential = new StringBuilder(id)
            .append(CREDENTIAL_SEPARATOR)
            .append(secret)
            .toString();
        String apiKeyAuth = Base64.getEncoder().encodeToString(
            credential.getBytes(StandardCharsets.UTF_8));
        String headerValue = API_KEY_PREFIX + apiKeyAuth;
        defaultHeaders.add(new BasicHeader(CREDENTIAL_HEADER, headerValue));
      } else {
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(id, secret));
      }
    } else {
      useApiKey = false;
    }
    return useApiKey;
  }

  /**
   * Applies the SSLContext when one is given, then installs either the default headers or the
   * credentials provider, never both. With a null authentication neither is installed, and
   * requests carry no credentials.
   */
  private static HttpAsyncClientBuilder setHttpClientConfigCallback(HttpAsyncClientBuilder httpClientBuilder,
      SSLContext sslContext, Authentication authentication, boolean useApiKey, Set<Header> defaultHeaders,
      CredentialsProvider credentialsProvider) {
    if (sslContext != null) {
      httpClientBuilder = httpClientBuilder.setSSLContext(sslContext);
    }
    if (authentication != null) {
      if (useApiKey) {
        httpClientBuilder = httpClientBuilder.setDefaultHeaders(defaultHeaders);
      } else {
        httpClientBuilder = httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      }
    }
    return httpClientBuilder;
  }

  public ElasticsearchClient getElasticsearchClient() {
    return elasticsearchClient;
  }

  /**
   * Returns null when the query, the association map or the index names are null, but an empty
   * list when indexNames is merely empty.
   */
  @SuppressWarnings("unchecked")
  public Iterable<SearchHit<SpringDataDocumentModel>> search(Query query,
      Map<String, Class<? extends SpringDataDocumentModel>> indexDocumentAssociation, Iterable<String> indexNames) {
    List<SearchHit<SpringDataDocumentModel>> results = null;
    if (query != null && indexDocumentAssociation != null && indexNames != null) {
      results = new ArrayList<SearchHit<SpringDataDocumentModel>>();
      // Runs one search per named index and appends the hits in the order the indexNames iterator
      // yields them.
      for (String indexName : indexNames) {
        // The document class is looked up by this index name, and the unchecked cast lets hits of
        // different subtypes be gathered into one list of the base type.
        Class<SpringDataDocumentModel> documentClass =
            (Class<SpringDataDocumentModel>) indexDocumentAssociation.get(indexName);
        SearchHits<SpringDataDocumentModel> searchHits = elasticsearchOperations.search(query, documentClass,
            IndexCoordinates.of(indexName));
        results.addAll(searchHits.getSearchHits());
      }

    }
    return results;
  }

  /**
   * Closes only one object: the transport when it is set, otherwise the REST client; any failure
   * is rethrown as ElasticSearchException.
   */
  @Override
  public void close() throws ElasticSearchException {
    try {
      if (elasticsearchTransport != null) {
        elasticsearchTransport.close();
      } else if (restClient != null) {
        restClient.close();
      }
    } catch (Exception e) {
      throw new ElasticSearchException(e);
    }
  }

}
