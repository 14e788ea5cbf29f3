/*
 * Keeps one process-wide DbxClientV2 in static fields. init must run before getClient, which
 * returns null until then, and init builds a new client only when the token or the dropbox.host
 * property differs from those of the current client. With the property set, every request the SDK
 * makes goes through HostRequestor, which swaps the scheme and host of the URL for http and the
 * configured host:port, then passes the call on unchanged to the SDK's standard requestor.
 */
package app.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

/**
 * Holds the one Dropbox client that the Dropbox screens and the sync helpers use, made from the
 * stored access token.
 *
 * The system property "dropbox.host" (host:port, e.g. 127.0.0.1:8080) sends every call to that
 * machine over plain http instead of Dropbox's hosts; unset, the client talks to Dropbox. The SDK
 * always builds https URLs (a DbxHost only names hosts), so the setting is applied by a requestor
 * that rewrites the start of each URL.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;
    /**
     * Token and host the current client was built from, joined as token@host; an unset property
     * enters the text as "null".
     */
    private static String sKey;

    /** Builds the client once per token and setting; a new token (after linking again) gets a new client. */
    public static synchronized void init(String accessToken) {
        String host = System.getProperty("dropbox.host");
        String key = accessToken + "@" + host;
        if (sDbxClient == null || !key.equals(sKey)) {
            DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("ExpenseManager");
            // An empty property counts as unset and installs no requestor, but its key still
            // differs from an unset one, so it forces one rebuild.
            if (host != null && !host.isEmpty()) {
                config.withHttpRequestor(new HostRequestor(host));
            }
            sDbxClient = new DbxClientV2(config.build(), accessToken);
            sKey = key;
        }
    }

    public static DbxClientV2 getClient() {
        return sDbxClient;
    }

    /** Sends the SDK's requests to http://host instead of https://<dropbox host>. */
    private static class HostRequestor extends HttpRequestor {
        private final String base;

        HostRequestor(String host) {
            base = "http://" + host;
        }

        private String local(String url) {
            return base + url.substring(url.indexOf('/', url.indexOf("://") + 3));
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            // Each override only rewrites the URL; headers, the upload body and the response are
            // left to StandardHttpRequestor.INSTANCE.
            return StandardHttpRequestor.INSTANCE.doGet(local(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPost(local(url), headers);
        }

        @Override
        public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPostInStreamingMode(local(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPut(local(url), headers);
        }
    }
}
