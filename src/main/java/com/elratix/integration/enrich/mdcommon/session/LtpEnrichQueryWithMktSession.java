/*
 * Adds a last traded price to events that carry an ACTID, looked up from a market session HTTP
 * service and kept in a cache. process buffers events until the batch size is reached, and
 * processEvents then runs processEvent on each one. processEvent reads a JVM-wide static cache; on
 * a miss, callMktSession fetches the full tick list and, if needed, a single tick, and both fill
 * the cache before it is read again. Prices older than maxLookBackSeconds are nulled, and every
 * event, enriched or not, is passed to the listener. open or init must build the HTTP client
 * first, and only init creates the objectMapper that parsing needs; close flushes any partial
 * batch.
 */
package com.elratix.integration.enrich.mdcommon.session;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.util.concurrent.Uninterruptibles;
import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;
import com.elratix.integration.enrich.mdcommon.session.model.TickDataResponse;
import com.elratix.util.monitoring.MonitoringCounters;
import com.elratix.util.monitoring.MonitoringUtils;

import io.netty.channel.ChannelOption;
import io.netty.channel.epoll.EpollChannelOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.flink.api.common.functions.AbstractRichFunction;
import org.apache.flink.configuration.Configuration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jctools.maps.NonBlockingHashMap;

import reactor.core.scheduler.Scheduler;
import reactor.core.scheduler.Schedulers;
import reactor.netty.http.client.HttpClient;

/**
 * Class which transforms incoming data with enriched last traded price. For
 * events carrying an act id, this class calls the market session http service
 * (or its cache) and adds the last traded price to the event payload. Stale
 * prices are set to null. Every event is then passed to the subsequent
 * listener.
 */
public class LtpEnrichQueryWithMktSession extends AbstractRichFunction implements DataEventProcessor, Serializable {
	private final static Logger LOGGER = LogManager.getLogger(LtpEnrichQueryWithMktSession.class);
	/**
	 * Static, so one map is shared by every instance in the JVM and keyed by act id. Entries are
	 * only added or replaced here and never removed, so once an act is cached its price is reused
	 * without any further HTTP call.
	 */
	private static final NonBlockingHashMap<String, TickDataResponse> actToTickDataResponse = new NonBlockingHashMap<>(
			1000000);
	/**
	 * Jackson type for List<TickDataResponse>, used to parse the tick-list body in one readValue
	 * call.
	 */
	final CollectionType typeReference = TypeFactory.defaultInstance().constructCollectionType(List.class,
			TickDataResponse.class);
	/**
	 * Events received since the last flush; process fills it and processEvents empties it.
	 */
	private List<DataEvent> dataEvents = new ArrayList<>();
	/**
	 * Staleness checking runs only when this is above zero, so the default -1 keeps every price.
	 */
	private long maxLookBackSeconds = -1;
	private int maxRetryForMktSession = 2;
	private int sleepTimeBetweenRetryForMktSession = 100;
	private String mktSessionBaseUrl;
	private String mktSessionSingleTickUrl;
	private boolean coerceToString;
	private DataEventProcessor listener;
	private ObjectMapper objectMapper;
	/**
	 * Transient fields are not carried through serialization, so they are null after
	 * deserialization until open, init or callMktSession rebuilds them.
	 */
	private transient HttpClient mktSessionHttpClient;
	private transient Scheduler scheduler;
	private int batchSize;

	/**
	 * The URLs are copied once as strings; if the SessionConductor later renews its session, this
	 * instance keeps the old URLs unless the setters are called.
	 */
	public LtpEnrichQueryWithMktSession(SessionConductor sessionConductor) {
		this.mktSessionBaseUrl = sessionConductor.getMktSessionUrl();
		this.mktSessionSingleTickUrl = sessionConductor.getMktSessionSingleTickUrl();
	}

	public void init() {
		// Keepalive probes start after 300 s idle, repeat every 60 s and give up after 8
		// unanswered probes; the Epoll options apply only when Netty uses the epoll transport.
		mktSessionHttpClient = HttpClient.create().keepAlive(true)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10_000)
				.option(ChannelOption.SO_KEEPALIVE, true)
				.option(EpollChannelOption.TCP_KEEPIDLE, 300)
				.option(EpollChannelOption.TCP_KEEPINTVL, 60)
				.option(EpollChannelOption.TCP_KEEPCNT, 8)
				.headers(LtpEnrichMktSessionCommon.JSON_HEADER)
				.keepAlive(true);
		objectMapper = LtpEnrichMktSessionCommon.createDefaultObjectMapper();
		// Blocks until Netty's resources are loaded, so the first real request does not pay that
		// cost.
		mktSessionHttpClient.warmup().block();
	}

	@Override
	public boolean process(DataEvent payload) throws Exception {
		dataEvents.add(payload);
		// The flush fires only when the size equals batchSize exactly. The size is at least 1
		// after add, so with batchSize left at 0 or set negative, events wait until close.
		if (dataEvents.size() == batchSize) {
			return processEvents();
		}
		return true;
	}

	private boolean processEvents() throws Exception {
		try {
			for (int i = 0 ;i < dataEvents.size(); i++) {
				DataEvent payload = dataEvents.get(i);
				processEvent(payload);
			}
		} finally {
			// Clearing in finally drops the rest of the batch when processEvent throws. For
			// example, in a batch of 3 where the second event fails, the third never reaches the
			// listener and the exception goes to process's caller.
			dataEvents.clear();
		}
		return true;
	}

	public boolean processEvent(DataEvent payload) throws Exception {
		final String actId = (String) payload.getDataField("ACTID");
		String requestTimestamp = (String) payload.getDataField("TICKREQTS");
		// Sanity checks.
		if (LtpEnrichMktSessionCommon.isNullOrEmpty(actId) ||
				LtpEnrichMktSessionCommon.isActIdInValid(actId) ||
				LtpEnrichMktSessionCommon.isNullOrEmpty(requestTimestamp)) {
			// Do nothing.
		} else {
			TickDataResponse response = null;
			int attempts = 0;
			// callMktSession returns nothing and only fills the cache, so after a miss the cache
			// is read a second time.
			response = actToTickDataResponse.get(actId);
			if (response != null) {
				LOGGER.info("LTP Response data received from cache for ACT: " + actId);
			} else {
				callMktSession(requestTimestamp, actId);
				response = actToTickDataResponse.get(actId);
			}
			// If still getting null response then increment counter
			// and proceed without it.
			if (response != null) {
				MonitoringUtils.incrementCounter(MonitoringCounters.LTP_MKT_SESSION_QUERY_SUCCESS_COUNT);
				boolean ignorePrice = false;
				double price = response.getPrice();
				long priceTimestamp = response.getPriceTimestamp();
				long asOfTime = response.getTimestamp();
				if (maxLookBackSeconds > 0) {
					ignorePrice = chekIfPriceInValid(asOfTime, priceTimestamp);
				}
				LOGGER.info("Received price for ACT: " + actId + " Price: " + price
						+ " ignorePrice: " + ignorePrice);
				//Nullify price if we have to ignore.
				if (ignorePrice) {
					payload.setDataField("LASTTRADEDPRICE", null);
				} else if (coerceToString) {
					payload.setDataField("LASTTRADEDPRICE", String.valueOf(price));
					payload.setDataField("LASTTRADEDTIMESTAMP,", String.valueOf(priceTimestamp));
				} else {
					payload.setDataField("LASTTRADEDPRICE", price);
					payload.setDataField("LASTTRADEDTIMESTAMP,", priceTimestamp);
				}
			} else {
				LOGGER.warn("Not able to get tick data, proceeding without it for act id: " + actId);
				MonitoringUtils.incrementCounter(MonitoringCounters.LTP_MKT_SESSION_QUERY_FAILURE_COUNT);
			}
		}
		if (listener != null) {
			// Listener exceptions are printed and swallowed, so the rest of the batch still runs
			// and the result stays true.
			try {
				listener.process(payload);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * asOfTime is taken as milliseconds and cut to whole seconds, and priceTimestamp as seconds; a
	 * price is stale only when the gap is strictly greater than the limit. Example with a limit of
	 * 30: asOfTime 125000 gives 125; a priceTimestamp of 60 gives a gap of 65 and is ignored,
	 * while 95 gives a gap of 30 and is kept.
	 */
	private boolean chekIfPriceInValid(long asOfTime, long priceTimestamp) {
		boolean ignorePrice = false;
		long asOfTimeInSecond = asOfTime / 1000;
		//Is this price observation stale? If so we have to ignore it.
		long observationTimeDifference = asOfTimeInSecond - priceTimestamp;
		if (observationTimeDifference > maxLookBackSeconds) {
			LOGGER.info("Ignoring last trade price, trade/exec time: " + asOfTimeInSecond +
					", last observation time: " + priceTimestamp);
			ignorePrice = true;
		}
		return ignorePrice;
	}

	/**
	 * Set maximum retries if request to market session fails. Default is 2.
	 *
	 * @param maxRetryForMktSession
	 */
	public void setMaxRetryForMktSession(int maxRetryForMktSession) {
		this.maxRetryForMktSession = maxRetryForMktSession;
	}

	/**
	 * Set sleep time in milliseconds when request to market session fails.
	 * Default is 100.
	 *
	 * @param sleepTimeBetweenRetryForMktSession
	 */
	public void setSleepTimeBetweenRetryForMktSession(int sleepTimeBetweenRetryForMktSession) {
		this.sleepTimeBetweenRetryForMktSession = sleepTimeBetweenRetryForMktSession;
	}

	private void updateTickCache(TickDataResponse t) {
		// Keyed by the act in the response, not by the requested id, and it replaces any earlier
		// entry for that act.
		actToTickDataResponse.put(t.getAct(), t);
	}

	public void setListener(DataEventProcessor listener) {
		this.listener = listener;
	}

	public void setMktSessionBaseUrl(String mktSessionBaseUrl) {
		this.mktSessionBaseUrl = mktSessionBaseUrl;
	}

	public void setMktSessionSingleTickUrl(String mktSessionSingleTickUrl) {
		this.mktSessionSingleTickUrl = mktSessionSingleTickUrl;
	}


	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setMaxLookBackSeconds(long maxLookBackSeconds) {
		this.maxLookBackSeconds = maxLookBackSeconds;
	}

	public void setCoerceToString(boolean coerceToString) {
		this.coerceToString = coerceToString;
	}

	private String requestMktSessionUrl(String url) {
		LOGGER.info("Going to query URL: " + url);
		// Blocks the calling thread until the whole body is collected. Network errors thrown from
		// block are not caught by callMktSession, so they propagate out of processEvent.
		String response = mktSessionHttpClient
				.baseUrl(url)
				.get()
				.responseContent()
				.aggregate()
				.asString()
				.block();
		return response;
	}
	
	private void callMktSession(String requestTimestamp, final String actId) {
		boolean found = false;
		int attempts = 0;
		// Rebuilt lazily with the same options as init but without warmup, for example after
		// deserialization when neither init nor open ran.
		if (mktSessionHttpClient == null) {
			LOGGER.info("Initializing http client2");
			mktSessionHttpClient = HttpClient.create().keepAlive(true)
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10_000)
					.option(ChannelOption.SO_KEEPALIVE, true)
					.option(EpollChannelOption.TCP_KEEPIDLE, 300)
					.option(EpollChannelOption.TCP_KEEPINTVL, 60)
					.option(EpollChannelOption.TCP_KEEPCNT, 8)
					.headers(LtpEnrichMktSessionCommon.JSON_HEADER)
					.keepAlive(true);
		}
		if (scheduler == null) {
			scheduler = Schedulers.parallel();
		}

		// The full tick list comes first, and every entry in it is cached, not only the requested
		// act, so later events for other acts hit the cache.
		final String json = requestMktSessionUrl(mktSessionBaseUrl);
		try {
			if (!LtpEnrichMktSessionCommon.isNullOrEmpty(json)) {
				List<TickDataResponse> tickResponses = objectMapper.readValue(json, typeReference);
				LOGGER.info("Received data for No. of  ticks: " + tickResponses.size());
				for (TickDataResponse tickResponse : tickResponses) {
					if (tickResponse.getAct().equals(actId)) {
						found = true;
					}
					updateTickCache(tickResponse);
				}
			}
			// Fallback that asks for this one act by appending actId to the single-tick URL
			// prefix.
			if (!found) {
				String url = mktSessionSingleTickUrl + actId;
				String singlResponseJson = requestMktSessionUrl(url);
				if (LtpEnrichMktSessionCommon.isNullOrEmpty(singlResponseJson)) {
					// Only empty responses are retried, for at most 1 + maxRetryForMktSession
					// requests in total. With the defaults of 2 and 100 ms that is up to 3
					// requests and 200 ms of sleep; an interrupt does not cut the sleep short.
					while (LtpEnrichMktSessionCommon.isNullOrEmpty(singlResponseJson) &&
							attempts < maxRetryForMktSession) {
						Uninterruptibles.sleepUninterruptibly(sleepTimeBetweenRetryForMktSession, TimeUnit.MILLISECONDS);
						MonitoringUtils.incrementCounter(MonitoringCounters.LTP_MKT_SESSION_QUERY_RETRY_COUNT);
						LOGGER.warn("Retrying for the LTP data... Attempt: " + attempts + " ACT: " + actId);
						attempts++;
						singlResponseJson = requestMktSessionUrl(url);
					}
				}
				if (!LtpEnrichMktSessionCommon.isNullOrEmpty(singlResponseJson)) {
					final TickDataResponse tickResponse = objectMapper.readValue(singlResponseJson, TickDataResponse.class);
					if (tickResponse != null) {
						updateTickCache(tickResponse);
					}
				}
			}
			
		} catch (JsonProcessingException e) {
			LOGGER.warn("JsonProcessingException exception thrown: " + e);
		}
	}

	@Override
	public void open(Configuration parameters) throws Exception {
		// Runs on each Flink open and builds the client only: no warmup and no objectMapper.
		mktSessionHttpClient = HttpClient.create().keepAlive(true)
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10_000)
				.option(ChannelOption.SO_KEEPALIVE, true)
				.option(EpollChannelOption.TCP_KEEPIDLE, 300)
				.option(EpollChannelOption.TCP_KEEPINTVL, 60)
				.option(EpollChannelOption.TCP_KEEPCNT, 8)
				.headers(LtpEnrichMktSessionCommon.JSON_HEADER)
				.keepAlive(true);
	}

	@Override
	public void close() throws Exception {
		// Flushes a partial batch so buffered events still reach the listener before shutdown.
		if (!dataEvents.isEmpty()) {
			processEvents();
		}
		super.close();
	}
}
