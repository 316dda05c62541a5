/*
 * Stand-in for the HTTP market-session service (not available): a small JSON-over-HTTP server on
 * 127.0.0.1 that hands out session ids and prices tick requests from the local market-data store.
 *   GET  /session[/]                   -> a new session id (plain body)
 *   POST /mkt/{sid}/ticks[/]           <- [{"instrumentID":1001,"timestamp":<ms>,"requestTimestamp":<ms>,...}]
 *                                      -> {"accepted":<count>}; each tick is priced at once with the
 *                                         last trade at or before timestamp, under the act
 *                                         "<instrumentID>-<timestamp>" (no trade: no price)
 *   GET  /mkt/{sid}/ticks[/]           -> the prices of the session not fetched this way before, as
 *                                         [{"act":..,"price":..,"priceTimestamp":<trade s>,"requestTimestamp":..,"timestamp":..}]
 *   GET  /mkt/{sid}/tick/{act}[/]      -> that one price, or an empty body while there is none
 * An unknown session gets 404.
 */
package client.mktsession;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nice.cts.mdservices.centralmdservice.LocalMarketDataStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class MarketSessionHttpServer {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicLong sessionCounter = new AtomicLong();
    private LocalMarketDataStore store;
    private int port;
    private HttpServer server;
    private ExecutorService executor;

    private static final class Session {
        final Map<String, Map<String, Object>> pricesByAct = new ConcurrentHashMap<>();
        final List<Map<String, Object>> unfetched = new ArrayList<>();
    }

    public void setStore(LocalMarketDataStore store) {
        this.store = store;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/session", this::session);
        server.createContext("/mkt/", this::market);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "market-session-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void session(HttpExchange exchange) throws IOException {
        String id = "S" + sessionCounter.incrementAndGet();
        sessions.put(id, new Session());
        reply(exchange, 200, id);
    }

    private void market(HttpExchange exchange) throws IOException {
        try {
            // /mkt/{sid}/ticks or /mkt/{sid}/tick/{act}, with or without a trailing slash
            String[] parts = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
            Session session = parts.length >= 4 ? sessions.get(parts[2]) : null;
            if (session == null) {
                reply(exchange, 404, "");
            } else if (parts.length == 4 && parts[3].equals("ticks") && exchange.getRequestMethod().equals("POST")) {
                List<Map<String, Object>> ticks = JSON.readValue(exchange.getRequestBody(), new TypeReference<List<Map<String, Object>>>() { });
                for (Map<String, Object> tick : ticks) {
                    price(session, tick);
                }
                reply(exchange, 200, "{\"accepted\":" + ticks.size() + "}");
            } else if (parts.length == 4 && parts[3].equals("ticks")) {
                List<Map<String, Object>> fetched;
                synchronized (session.unfetched) {
                    fetched = new ArrayList<>(session.unfetched);
                    session.unfetched.clear();
                }
                reply(exchange, 200, JSON.writeValueAsString(fetched));
            } else if (parts.length == 5 && parts[3].equals("tick")) {
                Map<String, Object> price = session.pricesByAct.get(parts[4]);
                reply(exchange, 200, price == null ? "" : JSON.writeValueAsString(price));
            } else {
                reply(exchange, 404, "");
            }
        } catch (RuntimeException | IOException e) {
            reply(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private void price(Session session, Map<String, Object> tick) {
        long instrumentId = ((Number) tick.get("instrumentID")).longValue();
        long timestamp = ((Number) tick.get("timestamp")).longValue();
        LocalMarketDataStore.TradeRow trade = store.lastTrade(instrumentId, timestamp);
        if (trade == null || trade.price == null) {
            return;
        }
        String act = instrumentId + "-" + timestamp;
        Map<String, Object> price = new LinkedHashMap<>();
        price.put("act", act);
        price.put("price", trade.price);
        price.put("priceTimestamp", trade.epochMs / 1000);
        price.put("requestTimestamp", tick.get("requestTimestamp"));
        price.put("timestamp", timestamp);
        session.pricesByAct.put(act, price);
        synchronized (session.unfetched) {
            session.unfetched.add(price);
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server on its own: arguments port and market-data file. */
    public static void main(String[] args) throws IOException {
        LocalMarketDataStore store = new LocalMarketDataStore();
        store.setFile(args[1]);
        MarketSessionHttpServer server = new MarketSessionHttpServer();
        server.setStore(store);
        server.setPort(Integer.parseInt(args[0]));
        server.start();
        System.out.println("market-session stand-in listening on 127.0.0.1:" + args[0]);
    }
}
