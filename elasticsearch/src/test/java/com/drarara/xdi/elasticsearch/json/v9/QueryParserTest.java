/*
 * Checks how QueryParser turns an Elasticsearch search body into a Spring Data query. It covers
 * timeout strings in each supported unit, a rescore with script fields that carry typed
 * parameters, and from/size paging.
 */
package com.drarara.xdi.elasticsearch.json.v9;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.xdi.elasticsearch.core.common.ElasticSearchException;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Pageable;
import org.springframework.data.elasticsearch.client.elc.NativeQuery;

class QueryParserTest {

  @Test
  void durationUnits() throws Exception {
    Map<String, Duration> durations = Map.of("2d", Duration.ofDays(2), "3h", Duration.ofHours(3), "4m",
        Duration.ofMinutes(4), "500ms", Duration.ofMillis(500), "7micros", Duration.ofNanos(7000), "9nanos",
        Duration.ofNanos(9), "30s", Duration.ofSeconds(30));
    for (Map.Entry<String, Duration> duration : durations.entrySet()) {
      String request = "{\"timeout\":\"" + duration.getKey() + "\"}";
      // The key is passed as the assertion message, so a failure names the unit at fault.
      assertEquals(duration.getValue(), new QueryParser(request).getQuery().getTimeout(), duration.getKey());
    }
    // A unit outside the tested set, here y, is refused with exactly this message.
    assertEquals("Inconsistent time unit",
        assertThrows(ElasticSearchException.class, () -> new QueryParser("{\"timeout\":\"10y\"}")).getMessage());
  }

  @Test
  void rescoreQueryAndScriptParameters() throws Exception {
    NativeQuery query = (NativeQuery) new QueryParser("{\"query\":{\"match\":{\"name\":\"alice\"}},\"rescore\":"
        + "[{\"window_size\":50,\"query\":{\"rescore_query\":{\"match\":{\"name\":\"bob\"}}}}],\"script_fields\":"
        + "{\"f\":{\"script\":{\"source\":\"doc.x*params.k\",\"params\":{\"k\":1.5,\"n\":2}}}}}").getQuery();
    NativeQuery rescore = (NativeQuery) query.getRescorerQueries().get(0).getQuery();
    assertEquals("bob", rescore.getQuery().match().query().stringValue());
    assertEquals(50, query.getRescorerQueries().get(0).getWindowSize());
    // Map.equals compares boxed values, so this also requires k to come back as a Double 1.5 and n
    // as an Integer 2.
    assertEquals(Map.of("k", 1.5, "n", 2), query.getScriptedFields().get(0).getScriptData().params());
  }

  @Test
  void fromIsADocumentOffset() throws Exception {
    Pageable pageable = new QueryParser("{\"from\":20,\"size\":10}").getQuery().getPageable();
    // from counts documents: from 20 with size 10 gives offset 20, where a page number of 20 would
    // give offset 200.
    assertEquals(20, pageable.getOffset());
    assertEquals(10, pageable.getPageSize());
  }
}
