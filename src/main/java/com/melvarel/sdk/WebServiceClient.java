/*
 * Makes HTTP calls to the platform. execute runs sendRequest on one shared background thread, so
 * requests run one at a time in submission order, then posts handleResponse to the main thread.
 * sendRequest builds the URL from SMManager.WEB_SERVICE_URL and adds either SDK identification
 * headers with the API key or a signed bearer token. It sends the JSON body and gathers the
 * status, body and any exception into a WebServiceResponse. handleResponse turns the status into a
 * log message and calls onError when an exception was recorded, or onSuccess otherwise.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

class WebServiceClient {
    /**
     * Static and single-threaded, so all instances share one queue and calls never overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Runs sendRequest off the main thread, then handleResponse on the main thread.
     */
    void execute(String path, String method, String body, String callName, String trailingPath, String urlQuery, Context context, SMCallback callback) {
        executor.execute(() -> {
            WebServiceResponse response = sendRequest(path, method, body, callName, trailingPath, urlQuery, context);
            new Handler(Looper.getMainLooper()).post(() -> handleResponse(response, callback));
        });
    }

    /**
     * Never throws: every failure is stored in response.exception, and the status and call name
     * are filled in the finally block.
     */
    protected WebServiceResponse sendRequest(String uri, String method, String data, String callName, String trailingPath, String urlQuery, Context appContext) {

        WebServiceResponse response = new WebServiceResponse();
        HttpURLConnection urlConnection = null;

        try {
            // Runs before the headers are set, because the User-Agent header reads
            // SMManager.userAgent.
            initUserAgent(appContext);

            urlConnection = openConnection(uri, trailingPath, urlQuery);

            SMLogger.debug("SM_SDK", "Method: " + method);

            // An output stream is enabled for every method except GET.
            urlConnection.setDoOutput(!method.equals("GET"));
            urlConnection.setRequestMethod(method);
            urlConnection.setRequestProperty("x-melvarel-sdk-version", SMManager.VERSION_LIB);

            if (SMManager.useSDC) {
                urlConnection.setRequestProperty("x-melvarel-sdk-type", "android_library");
                urlConnection.setRequestProperty("x-melvarel-sdk-os", "android");
                urlConnection.setRequestProperty("x-melvarel-sdk-api-key", SMManager.SECURITY_API_KEY);

                if (SMManager.isEmulator) {
                    urlConnection.setRequestProperty("x-melvarel-sdk-simulator", "1");
                }
            } else {
                // The token is signed over the same URL string that openConnection builds (base,
                // uri, query, then trailing path) plus the method; e.g. "/events", "?a=1" and ""
                // give base + "/events?a=1".
                String signature = createSignatureGenerator().generateToken(SMManager.SECURITY_PRIVATE_KEY, SMManager.APP_ID, SMManager.WEB_SERVICE_URL + uri + urlQuery + trailingPath, method);

                urlConnection.setRequestProperty("Authorization", "bearer " + signature);
            }

            urlConnection.setRequestProperty("User-Agent", SMManager.userAgent);
            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            // A null or empty body sends nothing; the fixed length is the UTF-8 byte count, not
            // the character count, so "é" counts as 2.
            if (data != null && !data.equals("")) {
                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);

                urlConnection.setFixedLengthStreamingMode(bytes.length);

                BufferedOutputStream wr = createBufferedStream(urlConnection.getOutputStream());

                wr.write(bytes);
                wr.flush();
                wr.close();
            }

            // HttpURLConnection throws here for error statuses (400 and up): the exception is
            // recorded and the body is read from the error stream, when there is one.
            InputStream in;
            try {
                in = urlConnection.getInputStream();
            } catch (IOException e) {
                response.exception = e;
                in = urlConnection.getErrorStream();
                if (in == null) throw e;
            }

            BufferedReader rd = new BufferedReader(new InputStreamReader(in));

            StringBuilder json = new StringBuilder();

            String line;

            // readLine drops line breaks, so a multi-line body is stored as its lines joined
            // together.
            while ((line = rd.readLine()) != null) {
                json.append(line);
            }

            rd.close();

            response.body = json.toString();
        } catch (Exception ex) {
            response.exception = ex;
        } finally {
            response.callName = callName;

            // If the connection never produced a status, the failure is logged and statusCode
            // stays 0.
            if (urlConnection != null) {
                try {
                    response.statusCode = urlConnection.getResponseCode();
                } catch (Exception e) {
                    SMLogger.error("SM_SDK", "Could not retrieve response code", e);
                }

                try {
                    urlConnection.disconnect();
                } catch (Exception ex) {
                    SMLogger.error("SM_SDK", "Error while disconnecting", ex);
                }
            }
        }

        return response;
    }

    BufferedOutputStream createBufferedStream(OutputStream outputStream) {
        return new BufferedOutputStream(outputStream);
    }

    HttpURLConnection openConnection(String uri, String trailingPath, String urlQuery) throws IOException {
        String urlString = SMManager.WEB_SERVICE_URL + uri + urlQuery + trailingPath;

        URL url = createUrl(urlString);

        SMLogger.debug("SM_SDK", "Contacting: " + url.toString());

        URLConnection con = url.openConnection();

        // The connection is wrapped by Firebase Performance Monitoring before use; the cast to
        // HttpURLConnection relies on the URL being http or https.
        con = (URLConnection) FirebasePerfUrlConnection.instrument(con);

        return (HttpURLConnection) con;
    }

    SignatureGenerator createSignatureGenerator() {
        return new SignatureGenerator();
    }

    DeviceInfo createVersionInfo() {
        return new DeviceInfo();
    }

    URL createUrl(String urlString) throws IOException {
        return new URL(urlString);
    }

    JSONObject parseJson(String jsonData) throws Exception {
        return new JSONObject(jsonData);
    }

    /**
     * Returns the JSON "description" field, or "" when data is null or empty, has no such field,
     * or cannot be parsed.
     */
    String parseErrorDescription(String data) {
        String desc = "";

        if (data != null && !data.equals("")) {
            try {
                JSONObject jsonResponse = parseJson(data);

                if (jsonResponse.has("description")) {
                    desc = jsonResponse.getString("description");
                }
            } catch (Exception ex) {
                SMLogger.error("SM_SDK", "Error parsing JSON", ex);
            }
        }

        return desc;
    }

    void initUserAgent(Context context) {
        // Filled only once. On API 18 and above, the WebView default is used; on failure it is set
        // to "" so the next call tries again, and below 18 it is left as it was.
        if (SMManager.userAgent == null || SMManager.userAgent.isEmpty()) {
            if (createVersionInfo().getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    SMManager.userAgent = WebSettings.getDefaultUserAgent(context);
                } catch (Exception e) {
                    SMLogger.error("SM_SDK", "An error occurred while trying to retrieve the user agent", e);

                    SMManager.userAgent = "";
                }
            }
        }
    }

    protected void handleResponse(WebServiceResponse response, SMCallback callback) {
        String responseData = "";
        // Every log message starts with the status, e.g. "(200) ".
        String message = "(" + response.statusCode + ") ";

        // The body of the security key call is kept out of the log
        if (response.body != null && !response.body.equals("") && response.statusCode < 400)
            message += "Data received" + (response.callName != null && !response.callName.equals("Get security key") ? " (" + response.body + ")" : "") + "\n";

        // responseData stays "" for 204, 400, 401, 404, 406 and 500, so onSuccess receives "" for
        // those statuses.
        switch (response.statusCode) {
            case HttpURLConnection.HTTP_OK:
                responseData = response.body;
                break;
            case HttpURLConnection.HTTP_CREATED:
                message += "Event treated by the platform";
                responseData = response.body;
                break;
            case HttpURLConnection.HTTP_ACCEPTED:
                message += "Event accepted by the platform";
                responseData = response.body;
                break;
            case HttpURLConnection.HTTP_NO_CONTENT:
                message += "No content";
                break;
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                message += "Wrong API version";
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_BAD_REQUEST:
                message += parseErrorDescription(response.body);
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                message += "Security problem";
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                if (response.body == null || response.body.equals("")) {
                    message += "Internal error";
                } else {
                    message += parseErrorDescription(response.body);
                }
                break;
            // Reached for any other status, including 0 when no response code was read; the body
            // is appended even when it is null.
            default:
                message += response.body;
                responseData = response.body;
        }

        // Success or error depends on whether an exception was recorded, not on the status; a 404
        // sets one when getInputStream fails and goes to onError.
        if (response.exception != null) {
            SMLogger.error("SM_SDK", String.format(Locale.ENGLISH, "Web service call (%s) error %d: %s", response.callName, response.statusCode, message), response.exception);

            if (callback != null) callback.onError(response.statusCode, response.exception);
        } else {
            SMLogger.debug("SM_SDK", String.format("%s: %s", response.callName, message));

            if (callback != null) callback.onSuccess(responseData);
        }
    }
}
