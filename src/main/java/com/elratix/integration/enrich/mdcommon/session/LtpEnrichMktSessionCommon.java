/*
 * Holds the shared settings for the market-session enrichment: a header customizer that makes HTTP
 * requests declare JSON in both directions, the event field names and ACTID marker values, small
 * string and ACTID checks, and a factory for a lenient Jackson mapper.
 */
package com.elratix.integration.enrich.mdcommon.session;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.util.AsciiString;

import java.util.function.Consumer;

public class LtpEnrichMktSessionCommon {

  /**
   * Passed to the reactor-netty client's headers(...), so every request built from that client
   * carries Content-Type and Accept of application/json.
   */
  public static final Consumer<HttpHeaders> JSON_HEADER =
      headers -> {
        headers.set(HttpHeaderNames.CONTENT_TYPE, HttpHeaderValues.APPLICATION_JSON);
        headers.set(HttpHeaderNames.ACCEPT, AsciiString.cached("application/json"));
      };

  public static final String SECURITYTYPE = "SECURITYTYPE";
  public static final String SECURITYTYPE_FX = "FX";
  public static final String SECURITYTYPE_FI = "FI";
  public static final String REQUEST_TIMESTAMP = "TICKREQTS";
  public static final String ACTID = "ACTID";
  /**
   * Marker values stored under ACTID in place of the normal instrumentId-timestamp act string.
   */
  public static final String ACTID_ABORT = "ABORTED";
  public static final String ACTID_IGNORE_PRICE = "IGNORE";
  public static String SESSIONID = "";

  /**
   * Only null and "" count as empty; a string of spaces does not.
   */
  public static boolean isNullOrEmpty(String str) {
    if (str == null || str.equals(""))
      return true;
    return false;
  }

  /**
   * A null actId returns false because equals is called on the constants.
   */
  public static boolean isActIdInValid(String actId) {
    return ACTID_IGNORE_PRICE.equals(actId) || ACTID_ABORT.equals(actId);
  }

  public static ObjectMapper createDefaultObjectMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    objectMapper.enable(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT);
    objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    objectMapper.disable(MapperFeature.DEFAULT_VIEW_INCLUSION);
    return objectMapper;
  }

}
