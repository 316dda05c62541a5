/*
 * Gets a session id from a session service over HTTP and builds the tick-list and single-tick URLs
 * from it. The constructor fetches an id right away; getSessionId returns the held id or, under
 * the object lock, requests a new one and rebuilds the URLs. The id and URLs are volatile, so
 * threads that read them without the lock still see updates.
 */
package com.elratix.integration.enrich.mdcommon.session;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import reactor.netty.http.client.HttpClient;

public class SessionConductor implements Serializable {
	private static final Logger LOGGER = LogManager.getLogger(SessionConductor.class);
	/**
	 * Volatile because getSessionId reads it on its lock-free fast path.
	 */
	private volatile String sessionId = null;
	private AtomicBoolean isSessionStartInFlight = new AtomicBoolean();
	private int maxRetryForSessionRequest = 3;
	private String sessionServiceUrl;
	private String baseUrl;
	private volatile String mktSessionUrl;
	private volatile String mktSessionSingleTickUrl;

	public SessionConductor(String sessionServiceUrl, String baseUrl) {
		this.sessionServiceUrl = sessionServiceUrl;
		this.baseUrl = baseUrl;
		requestSessionId(sessionServiceUrl);
		isSessionStartInFlight.getAndSet(false);
		// If every attempt failed, sessionId is null and string concatenation puts the literal
		// text null into both URLs.
		this.mktSessionUrl = baseUrl + "/" + sessionId + "/ticks";
		this.mktSessionSingleTickUrl = baseUrl + "/" + sessionId + "/tick/";
	}

	public String getSessionId() {
		if (!LtpEnrichMktSessionCommon.isNullOrEmpty(sessionId)) {
			return sessionId;
		} else {
			synchronized (this) {
				int retries = 0;
				if (isSessionStartInFlight.get()) {
					// Wait for the in-flight request; give up if it ends or retries run out.
					do {
						if (!isSessionStartInFlight.get() || retries > maxRetryForSessionRequest) {
							return null;
						}
						Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
						retries++;
					} while (LtpEnrichMktSessionCommon.isNullOrEmpty(sessionId));
					return sessionId;
				}
				isSessionStartInFlight.getAndSet(true);
				requestSessionId(sessionServiceUrl);
				this.mktSessionUrl = baseUrl + "/" + sessionId + "/ticks";
				this.mktSessionSingleTickUrl = baseUrl + "/" + sessionId + "/tick/";
				isSessionStartInFlight.getAndSet(false);
				if (!LtpEnrichMktSessionCommon.isNullOrEmpty(sessionId)) {
					return sessionId;
				} else {
					return null;
				}
			}
		}
	}

	private void requestSessionId(String sessionServiceUrl) {
		int retryCount = 0;
		String newSessionId = null;
		// Stops at the first non-empty response.
		while (retryCount < maxRetryForSessionRequest && LtpEnrichMktSessionCommon.isNullOrEmpty(newSessionId)) {
			try {
				newSessionId = callMktSession();
			} catch (RuntimeException e) {
				LOGGER.warn("Session request to mkt session service failed", e);
			}
			retryCount++;
		}
		this.mktSessionUrl = baseUrl + "/" + newSessionId + "/ticks";
		this.mktSessionSingleTickUrl = baseUrl + "/" + newSessionId + "/tick/";
		// The URLs are written before the volatile sessionId, so a thread that reads the new id
		// also sees the URLs that match it.
		sessionId = newSessionId;
		LOGGER.info("Created a new session with mkt session service: " + sessionId);
	}

	private String callMktSession() {
		// A new client is built for each call, and the whole response body is used as the session
		// id.
		final HttpClient mktSessionHttpClient = HttpClient.create().headers(LtpEnrichMktSessionCommon.JSON_HEADER);
		mktSessionHttpClient.warmup().block();
		String response = mktSessionHttpClient
				.baseUrl(sessionServiceUrl)
				.get()
				.responseContent()
				.aggregate()
				.asString()
				.block();
		return response;
	}

	public String getSessionServiceUrl() {
		return sessionServiceUrl;
	}

	public void setSessionServiceUrl(String sessionServiceUrl) {
		this.sessionServiceUrl = sessionServiceUrl;
	}

	public String getMktSessionUrl() {
		return mktSessionUrl;
	}

	public String getMktSessionSingleTickUrl() {
		return mktSessionSingleTickUrl;
	}

}
