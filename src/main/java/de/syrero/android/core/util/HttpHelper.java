/*
 * Sends HTTP POST, GET and HEAD requests over HttpURLConnection wrapped by Firebase Performance,
 * and checks the installed app version against a remote version list. postWithRetries adds device
 * and app fields to the form body, then makes up to a given number of attempts. Each failed
 * attempt goes to handleError, which logs the server's error body and throws HttpIOException only
 * on the last attempt. When a plain-http host cannot be resolved, it is looked up with a
 * DNS-over-HTTPS query sent through get, and the chosen address is kept in a shared cache guarded
 * by its own lock. Each request method passes its URL through toServer, and isFatal separates
 * transient network failures from others.
 */
package de.syrero.android.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * Shared by all callers; resolveHost uses it only to pick one of several DNS answers.
     */
    static final Random random = new Random();
    /**
     * Maps a host name to its last resolved address; every read and write happens inside
     * synchronized (dnsCache) in resolveHost.
     */
    static final HashMap<String, DnsCacheEntry> dnsCache = new HashMap<>();

    public static HttpResponse post(String uri, Context context,
                                    StringBuilder data, String usedPackageVersion, String seed) throws HttpIOException {
        // Two attempts, so one failure is retried after the 15 second pause in postWithRetries.
        return postWithRetries(uri, context, data, usedPackageVersion, seed, 2);
    }

    /**
     * Returns the first response whose status is not -1. It throws HttpIOException when the last
     * attempt fails with an IOException. It returns null when every attempt yields status -1, when
     * the wait is interrupted, or when the last attempt ends in a host switch.
     */
    public static HttpResponse postWithRetries(String url, Context context, StringBuilder data, String usedPackageVersion, String seed, int retries) throws HttpIOException {
        if (retries <= 0) {
            // Zero or negative counts still make one attempt.
            retries = 1;
        }
        HttpURLConnection urlConnection;
        OutputStream out;
        int responseCode;
        InputStream in;
        String packageName = context.getPackageName();
        byte[] post;
        String appVersion;
        // The fields are appended to the caller's builder itself, so passing the same builder
        // twice sends package, version, android and model twice.
        try {
            data.append("&package=");
            data.append(URLEncoder.encode(packageName, "UTF-8"));
            data.append("&version=");
            try {
                // The version is looked up for usedPackageVersion rather than the calling package,
                // so a name that is not installed falls back to "unknown".
                appVersion = context.getPackageManager().getPackageInfo(
                        usedPackageVersion, 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                appVersion = "unknown";
            }
            data.append(URLEncoder.encode(appVersion, "UTF-8"));
            data.append("&android=");
            data.append(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
            data.append("&model=");
            data.append(URLEncoder.encode(Build.MODEL, "UTF-8"));
            if (seed != null) {
                data.append("&seed=");
                data.append(URLEncoder.encode(seed, "UTF-8"));
            }
            // The body is encoded once before the loop, so every attempt sends the same bytes and
            // the same Content-Length.
            post = data.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            //cannot happen
            throw new IllegalStateException(e);
        }
        URL u;
        try {
            // An invalid URL fails at once with code 0, before any attempt is made.
            u = toServer(new URL(url));
        } catch (MalformedURLException e) {
            throw new HttpIOException(null, e, 0);
        }
        // u may change inside the loop after a DNS fallback, and later attempts then use the
        // resolved address.
        for (int i = 0; i < retries; i++) {
            // Waits 15 seconds between attempts but not before the first. An interrupt ends the
            // whole call with null and restores the interrupt flag.
            if (i > 0) {
                try {
                    Thread.sleep(15 * 1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            // These are reset on each pass so the finally block only closes what this attempt
            // opened.
            urlConnection = null;
            out = null;
            in = null;
            try {
                boolean mobile = DeviceInfo.isOnMobileNetwork(context);
                // The scheme test reads the caller's string rather than u, so it still applies
                // after toServer changes the URL.
                if (mobile && url.startsWith("https")) {
                    // https on mobile networks bypasses the proxy
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection(Proxy.NO_PROXY));
                } else {
                    urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
                }
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(10000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty(
                        "Content-Type", "application/x-www-form-urlencoded");
                // post.length counts UTF-8 bytes, not characters, so a body with multi-byte
                // characters reports its real size.
                urlConnection.setRequestProperty("Content-Length",
                        Integer.toString(post.length));
                urlConnection.setRequestProperty("Connection",
                        "close");
                urlConnection.setRequestProperty("AppVersion", appVersion);
                urlConnection.setUseCaches(false);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(post);
                out.flush();
                out.close();
                // Clearing out after a successful close keeps the finally block from closing the
                // stream a second time.
                out = null;
                in = urlConnection.getInputStream();
                // For a 4xx or 5xx status, getInputStream throws, so error bodies reach the caller
                // only through handleError and HttpIOException.
                byte[] content = readStream(urlConnection, in);
                responseCode = urlConnection.getResponseCode();
                // A status of -1 means the reply was not valid HTTP; the loop then tries again
                // without raising an error.
                if (responseCode != -1) {
                    return new HttpResponse(responseCode, new String(content, "UTF-8"), urlConnection.getHeaderFields());
                }
            } catch (UnknownHostException e) {
                // resolveHost returns u unchanged for https URLs and when the lookup fails; only a
                // new address skips handleError and moves on to the next attempt.
                URL tmp = resolveHost(context, u);
                if (!tmp.equals(u)) {
                    u = tmp;
                    // The switch still uses up one attempt, including the 15 second wait; if this
                    // was the last attempt, the loop ends and null is returned.
                    continue;
                }
                // last is true only on the final pass; with retries 2, the first failure is only
                // logged and the second one throws.
                handleError(urlConnection, e, i + 1 >= retries);
            } catch (IOException e) {
                handleError(urlConnection, e, i + 1 >= retries);
            } catch (Throwable e) {
                // Any non-IO failure, such as a runtime exception from the connection, ends all
                // attempts at once with code 0.
                throw new HttpIOException(null, e, 0);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
//  		        		error status can be ignored here
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
//  		        		error status can be ignored here
                    }
                }
                if (urlConnection != null) {
                    // Disconnecting after every attempt matches the Connection: close header, so
                    // no socket is reused between attempts.
                    urlConnection.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * Makes a single attempt. Any IOException is passed to handleError as the last attempt, so it
     * always throws HttpIOException. null is returned only for status -1.
     */
    public static HttpResponse get(String url, Context context, boolean close) throws HttpIOException {
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        byte[] body;
        int responseCode;
        try {
            boolean mobile = DeviceInfo.isOnMobileNetwork(context);
            // new URL is built before the connection, so a malformed string fails as an
            // IOException and goes through handleError with no connection.
            URL u = toServer(new URL(url));
            if (mobile && url.startsWith("https")) {
                // https on mobile networks bypasses the proxy
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection(Proxy.NO_PROXY));
            } else {
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(u.openConnection());
            }
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            // resolveHost passes true here, so each DNS query closes its socket.
            if (close) {
                urlConnection.setRequestProperty("Connection",
                        "close");
            }
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            in = urlConnection.getInputStream();
            body = readStream(urlConnection, in);
            responseCode = urlConnection.getResponseCode();
            if (responseCode != -1) {
                return new HttpResponse(responseCode, new String(body, "UTF-8"), urlConnection.getHeaderFields());
            }
        } catch (IOException e) {
            handleError(urlConnection, e, true);
        } catch (Throwable e) {
            throw new HttpIOException(null, e, 0);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
//  		        		error status can be ignored here
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * The body is never read, so the response carries only the status and headers, with a null
     * body.
     */
    public static HttpResponse head(URL url, Map<String, String> extraHeaders, boolean close) throws HttpIOException {
        HttpURLConnection urlConnection = null;
        try {
            // Unlike get and post, this request never bypasses the proxy on mobile networks.
            urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(toServer(url).openConnection());
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(15000);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("HEAD");
            if (close) {
                urlConnection.setRequestProperty("Connection",
                        "close");
            }
            urlConnection.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Accept", "*/*");
            // Extra headers are set after the defaults, so a key such as user-agent or Accept
            // replaces the built-in value.
            if (extraHeaders != null) {
                for (String header : extraHeaders.keySet()) {
                    urlConnection.setRequestProperty(header, extraHeaders.get(header));
                }
            }
            // Redirects are not followed, so a 3xx status and its Location header reach the caller
            // as they are.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            return new HttpResponse(responseCode, null, urlConnection.getHeaderFields());
        } catch (IOException e) {
            handleError(urlConnection, e, true);
        } finally {
            // When close is false the connection is not disconnected here.
            if (close && urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Only plain-http URLs are rewritten; https URLs come back unchanged. The lock is held across
     * the DNS request, so callers for any host wait while one lookup runs. Any failure returns u
     * as it was.
     */
    public static URL resolveHost(Context context, URL u) {
        try {
            String scheme = u.getProtocol();
            String host = u.getHost();
            if (!scheme.equals("https")) {
                long now = System.currentTimeMillis();
                synchronized (dnsCache) {
                    DnsCacheEntry entry = dnsCache.get(host);
                    // An entry is reused until its expiry time has passed. With a TTL of 0, the
                    // expiry equals the fetch time, so the next call in a later millisecond
                    // fetches again.
                    if (entry == null || entry.expiresAt < now) {
                        HttpResponse response = get("https://dns.google.com/resolve?name=" + host, context, true);
                        // A null response from get or a missing body becomes an IOException, which
                        // is caught below and leaves u unchanged.
                        if (response == null || response.body == null) {
                            throw new IOException("invalid response");
                        }
                        JSONObject json = new JSONObject(response.body);
                        JSONArray answers = json.getJSONArray("Answer");
                        int length = answers.length();
                        if (length == 0) {
                            throw new IOException("length == 0");
                        }
                        // With several answers one is picked at random, which spreads requests
                        // across addresses; a single answer always uses index 0.
                        int index = length > 1 ? random.nextInt(length) : 0;
                        String address = answers.getJSONObject(index).getString("data");
                        // TTL is in seconds: a TTL of 300 fetched at time t gives an expiry of t +
                        // 300000 ms.
                        long expiresAt = now + answers.getJSONObject(index).optLong("TTL", 0) * 1000;
                        dnsCache.put(host, new DnsCacheEntry(address, expiresAt));
                        // Port and file, meaning path plus query, are kept; only the host is
                        // replaced by the address, and a port of -1 still means the default port.
                        return new URL(u.getProtocol(), address, u.getPort(), u.getFile());
                    } else {
                        return new URL(u.getProtocol(), entry.address, u.getPort(), u.getFile());
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed or missing Answer array is reported to Crashlytics; IO failures are
            // dropped without a report.
            Crashlytics.logException(e);
        } catch (IOException e) {
            //ignore
        }
        return u;
    }

    /**
     * Logs the server's error body under the tag HttpCore. It throws HttpIOException carrying that
     * body, the status and the cause only when last is true; otherwise it returns so the caller's
     * loop can try again.
     */
    private static void handleError(HttpURLConnection urlConnection, IOException e,
                                    boolean last) throws HttpIOException {
        InputStream err = null;
        String msg = null;
        int responseCode = -1;
        try {
            if (urlConnection != null) {
                // getResponseCode may itself throw when no reply arrived; the catch below then
                // leaves responseCode at -1 and msg at null.
                responseCode = urlConnection.getResponseCode();
                err = urlConnection.getErrorStream();
                if (err != null) {
                    err = new BufferedInputStream(err);
                    byte[] data = new byte[0];
                    byte[] buffer = new byte[8192];
                    int cnt;
                    // Each chunk grows the array by copying: after reads of 8192 and 100 bytes,
                    // data holds 8292 bytes.
                    while ((cnt = err.read(buffer)) >= 0) {
                        byte[] tmp = new byte[data.length + cnt];
                        System.arraycopy(data, 0, tmp, 0, data.length);
                        System.arraycopy(buffer, 0, tmp, data.length, cnt);
                        data = tmp;
                    }
                    // The error body is decoded with the platform default charset, not UTF-8 as in
                    // the success path.
                    msg = new String(data);
                    Log.w("HttpCore", "HTTP error " + responseCode + " " + msg);
                }
            }
        } catch (IOException err1) {
            // can be ignored here
        } finally {
            try {
                if (err != null) {
                    err.close();
                }
            } catch (IOException err1) {
                // can be ignored here
            }
        }
        if (last) {
            throw new HttpIOException(msg, e, responseCode);
        }
    }

    /**
     * Answers true whenever the check cannot finish: on a non-200 status, an IO or JSON error, or
     * an unknown package. It answers false only when the list names a higher version for the
     * matching API level.
     */
    public static boolean isUpToDate(Context context, String tag) {
        InputStream input = null;
        boolean upToDate = true;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(toServer(new URL("https://app.vendor.example/versions.json")).openConnection());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("user-agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.115 Safari/537.36");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Accept", "*/*");
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.connect();
            // Redirects are off, so a 3xx reply counts as not 200 and the method returns true.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                input = connection.getInputStream();
                byte[] bytes = readStream(connection, input);
                String pkg = context.getPackageName();
                int currentAppVersion = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
                int currentApiVersion = android.os.Build.VERSION.SDK_INT;
                String json = new String(bytes, "UTF-8");

                try {
                    JSONObject list = new JSONObject(json);
                    // The list is keyed by package name, and each entry has an api level and the
                    // minimum version for it.
                    JSONArray array = list.getJSONArray(pkg);
                    List<ApiVersion> apiV = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        int api = obj.getInt("api");
                        int version = obj.getInt("version");
                        // An exact API match decides at once, even before later entries are read:
                        // with API 23, entry api 23 version 11 and versionCode 10, the result is
                        // false.
                        if (currentApiVersion == api) {
                            if (currentAppVersion < version) {
                                return false;
                            } else {
                                return true;
                            }
                        } else {
                            // Entries for other API levels are kept for the fallback below.
                            apiV.add(new ApiVersion(api, version));
                        }
                    }
                    // Sorting is by API level only, highest first, because compareTo compares api
                    // alone.
                    Collections.sort(apiV, Collections.<ApiVersion>reverseOrder());
                    for (ApiVersion version : apiV) {
                        // The highest API level not above the device's decides. On API 23 with
                        // entries 26/12 and 21/10, 26 is skipped and 21 needs versionCode 10 or
                        // more.
                        if (version.getApi() <= currentApiVersion) {
                            if (currentAppVersion < version.getVersion()) {
                                upToDate = false;
                                break;
                            } else {
                                return true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.w(tag, "Exception occurred when getting versions", e);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(tag, "Exception occurred when reading versions JSON", e);
            return true;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    //ignore
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reaching here with upToDate still true means no entry had an API level at or below the
        // device's.
        return upToDate;
    }

    /**
     * Walks to the root cause and tracks a reference exception whose message is tested. It returns
     * false for timeouts, interrupts, unreachable hosts, resets and the listed message patterns,
     * and true for anything else.
     */
    public static boolean isFatal(Throwable e) {
        Throwable parent = e;
        // parent moves along wrapped errors: for RuntimeException → HttpIOException →
        // SocketTimeoutException, parent and e both end at the SocketTimeoutException. For
        // HttpIOException → IOException → SocketException, parent stops at the IOException while e
        // reaches the SocketException.
        while (e.getCause() != null) {
            e = e.getCause();
            if ((e instanceof HttpIOException) || (parent instanceof HttpIOException)) {
                // move the reference point along wrapped HTTP errors
                parent = e;
            }
        }
        // The message comes from parent, not the root cause, so wrapper messages can match the
        // tests below.
        String msg = parent.getMessage();
        if (e instanceof UnknownHostException || parent instanceof UnknownHostException) {
            return false;
        }
        if (e instanceof InterruptedIOException || parent instanceof InterruptedIOException) {
            return false;
        }
        if (e instanceof InterruptedException || parent instanceof InterruptedException) {
            return false;
        }
        if (e instanceof SocketTimeoutException || parent instanceof SocketTimeoutException) {
            return false;
        }
        if (e instanceof NoRouteToHostException || parent instanceof NoRouteToHostException) {
            return false;
        }
        // readStream throws EOFException when a body ends before its Content-Length, so short
        // bodies count as non-fatal.
        if (e instanceof EOFException || parent instanceof EOFException) {
            return false;
        }
        if (msg != null && (msg.indexOf("ETIMEDOUT") >= 0 || msg.indexOf("after 15000ms") >= 0)) {
            return false;
        }
        if ((e instanceof ConnectException || parent instanceof ConnectException) && msg != null
                && msg.indexOf("Network is unreachable") >= 0) {
            return false;
        }
        // A missing resource counts as non-fatal only for the image host or a .png path; other
        // 404s stay fatal.
        if ((e instanceof FileNotFoundException || parent instanceof FileNotFoundException) && msg != null
                && (msg.indexOf("images.vendor.example") >= 0 || msg.endsWith(".png"))) {
            return false;
        }
        if ((e instanceof ProtocolException || parent instanceof ProtocolException) && msg != null
                && (msg.indexOf("HTTP/1.1 401.3 Unauthorized") >= 0 || msg.indexOf("unexpected end of stream") >= 0)) {
            return false;
        }
        if ((e instanceof SocketException || parent instanceof SocketException) && msg != null
                && (msg.indexOf("Connection reset") >= 0 || msg.indexOf("Software caused connection abort") >= 0
                || msg.indexOf("Network is unreachable") >= 0 || msg.indexOf("Connection timed out") >= 0)) {
            return false;
        }
        return true;
    }

    /**
     * A Content-Length of 0 yields an empty array without reading. A positive length reads exactly
     * that many bytes. A length of -1 reads until end of stream.
     */
    private static byte[] readStream(HttpURLConnection urlConnection,
                                     InputStream in) throws IOException {
        int lenH = urlConnection.getContentLength();
        byte[] content;
        int pos = 0;
        if (lenH != 0) {
            if (lenH > 0) {
                content = new byte[lenH];
                int len = lenH;
                int cnt;
                do {
                    // read may return fewer bytes than asked: for a length of 1200 and reads of
                    // 800 then 400, pos ends at 1200.
                    cnt = in.read(content, pos, len);
                    if (cnt < 0) {
                        // A stream that ends before the declared length fails instead of returning
                        // a partly filled array.
                        throw new EOFException();
                    }
                    pos += cnt;
                    len -= cnt;
                } while (len > 0);
            } else {
                content = new byte[0];
                byte[] buffer = new byte[4096];
                // lenH is reused here as the size of each chunk; the header value is no longer
                // needed.
                while ((lenH = in.read(buffer)) >= 0) {
                    byte[] tmp = new byte[content.length + lenH];
                    System.arraycopy(content, 0, tmp, 0, content.length);
                    System.arraycopy(buffer, 0, tmp, content.length, lenH);
                    content = tmp;
                }
            }
        } else {
            content = new byte[0];
        }
        return content;
    }

    /**
     * Turns an HttpIOException into null, so callers cannot tell a failure from a status -1 result
     * or an interrupted retry.
     */
    public static HttpResponse tryPost(String uri, Context context,
                                       StringBuilder data, String usedPackageVersion, String seed) {
        try {
            return post(uri, context, data, usedPackageVersion, seed);
        } catch (HttpIOException e) {
            return null;
        }
    }

    /**
     * Same as tryPost but with a caller-chosen number of attempts.
     */
    public static HttpResponse tryPostWithRetries(String uri, Context context,
                                                  StringBuilder data, String usedPackageVersion, String seed, int retries) {
        try {
            return postWithRetries(uri, context, data, usedPackageVersion, seed, retries);
        } catch (HttpIOException e) {
            return null;
        }
    }

    /**
     * Orders entries by API level alone, so two entries with the same level compare as equal
     * whatever their versions.
     */
    static class ApiVersion implements Comparable {

        private final int api;
        private final int version;

        public ApiVersion(int api, int version) {
            this.api = api;
            this.version = version;
        }

        /**
         * @return the api
         */
        public int getApi() {
            return api;
        }

        public int compareApi(ApiVersion a) {
            if (getApi() > a.getApi()) {
                return 1;
            }
            if (getApi() < a.getApi()) {
                return -1;
            }
            return 0;
        }

        /**
         * @return the version
         */
        public int getVersion() {
            return version;
        }

        @Override
        public int compareTo(Object other) {
            // The cast means comparing with anything other than ApiVersion throws
            // ClassCastException.
            return compareApi((ApiVersion) other);
        }

    }

    /**
     * Points the URL at the server named by the system property rain.server (scheme, host and
     * port, e.g. http://127.0.0.1:8080) when it is set; path and query stay. Unset, the URL is
     * returned as it is.
     */
    public static URL toServer(URL url) throws MalformedURLException {
        // post, get, head and isUpToDate all pass their URLs through here, so setting the property
        // redirects every request, including the DNS lookup made through get.
        String server = System.getProperty("rain.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        // getFile holds path and query but no fragment, so a fragment in the original URL is
        // dropped.
        return new URL(server + url.getFile());
    }

    /**
     * Created only inside this class. For a HEAD request the body is null, and headers is the map
     * the connection returned.
     */
    public static class HttpResponse {

        private int statusCode;
        private String body;
        private Map<String, List<String>> headers;

        HttpResponse(int statusCode, String body, Map<String, List<String>> headers) {
            this.statusCode = statusCode;
            this.body = body;
            this.headers = headers;
        }

        /**
         * @return the statusCode
         */
        public int getStatusCode() {
            return statusCode;
        }

        /**
         * @return the response
         */
        public String getBody() {
            return body;
        }

        /**
         * @return the headers
         */
        public Map<String, List<String>> getHeaders() {
            return headers;
        }

    }

    /**
     * address replaces the host in rewritten URLs; expiresAt is epoch milliseconds compared
     * against System.currentTimeMillis in resolveHost.
     */
    static class DnsCacheEntry {

        public String address;
        public long expiresAt;

        public DnsCacheEntry(String address, long expiresAt) {
            this.address = address;
            this.expiresAt = expiresAt;
        }

    }

}
