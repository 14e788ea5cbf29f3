/*
 * Stand-in for the exchange-rate quote hosts that app.ui.ExchangeRateFetcher asks (Yahoo Finance,
 * IEX Cloud, Stooq, Alpha Vantage), for tests and local runs, which can't reach them. It answers, on
 * loopback, the Yahoo chart request that the fetcher tries first:
 *   GET /v7/finance/chart/{FROM}{TO}=X  ->  {"chart":{"result":[{"meta":{"currency":"TO","symbol":"FROMTO=X",
 *       "regularMarketPrice":rate}}],"error":null}}
 * with the rate worked out from a rates file (lines "CODE,units for 1 USD", # for comments): rate =
 * units(TO) / units(FROM). Unknown pairs and other paths get 404, with Yahoo's error object.
 */
package stubs.rates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RatesReplacementServer {

    private static final Pattern CHART = Pattern.compile("/v7/finance/chart/([A-Za-z]{3})([A-Za-z]{3})=X");

    private final Map<String, Double> perUsd = new HashMap<>();
    private final HttpServer server;

    /** Serves the rates in ratesFile on 127.0.0.1:port (0 = a free port). */
    public RatesReplacementServer(File ratesFile, int port) throws IOException {
        for (String line : Files.readAllLines(ratesFile.toPath(), StandardCharsets.UTF_8)) {
            String[] cells = line.trim().split("\\s*,\\s*");
            if (cells.length == 2 && !cells[0].startsWith("#")) {
                perUsd.put(cells[0].toUpperCase(Locale.ROOT), Double.parseDouble(cells[1]));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // Only the path is matched, so query parameters such as range or interval are ignored,
            // unlike Yahoo.
            Matcher m = CHART.matcher(ex.getRequestURI().getPath());
            Double from = m.matches() ? perUsd.get(m.group(1).toUpperCase(Locale.ROOT)) : null;
            Double to = m.matches() ? perUsd.get(m.group(2).toUpperCase(Locale.ROOT)) : null;
            JSONObject chart;
            int status;
            if (from == null || to == null) {
                status = 404;
                chart = new JSONObject().put("result", JSONObject.NULL).put("error", new JSONObject()
                        .put("code", "Not Found").put("description", "No data found, symbol may be delisted"));
            } else {
                status = 200;
                String symbol = (m.group(1) + m.group(2)).toUpperCase(Locale.ROOT) + "=X";
                JSONObject meta = new JSONObject().put("currency", m.group(2).toUpperCase(Locale.ROOT))
                        .put("symbol", symbol).put("regularMarketPrice", to / from);
                chart = new JSONObject().put("result", new JSONArray().put(new JSONObject().put("meta", meta)))
                        .put("error", JSONObject.NULL);
            }
            byte[] data = new JSONObject().put("chart", chart).toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        } catch (JSONException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }
}
