/*
 * Runs HTTP calls to the app's server off the main thread and hands each result back on the main
 * thread. sendRequest picks a task by method constant for parameter-map requests, while postJson,
 * putJson and deleteJson send a JSON body through one shared task. Every task adds the stored
 * login token, locale and build headers. It reads the whole answer, from the error stream when
 * there is one, and judges it with isSuccessResponse. The outcome becomes an ApiResponse with code
 * 100 or -100, given first to the callback's onResponse and then to its showErrors.
 */
package ai.brilevik.home.app.api;

import ai.brilevik.home.app.R;

import ai.brilevik.home.app.utils.AppLogger;
import ai.brilevik.home.app.utils.AppPreferences;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for run api request in background thread
 **/
public class ApiClient {

    /**
     * Method codes for sendRequest and JsonRequestTask; the int parameters are compared against
     * them after unboxing.
     */
    public static final Integer METHOD_POST = 1;
    public static final Integer METHOD_GET = 2;
    public static final Integer METHOD_DELETE = 3;
    public static final Integer METHOD_PUT = 4;

    /**
     * Created on the first getInstance call; the first caller's context is kept and contexts
     * passed later are ignored.
     */
    public static ApiClient instance;
    private Handler mainHandler;
    private Context context;

    /**
     * These URLs stay null until the first getInstance call, because only the constructor assigns
     * them; code that reads them must run after that call.
     */
    public static String baseUrl;
    public static String acceptTncUrl;
    public static String forgotPasswordUrl;
    public static String authenticateUrl;


    /**
     * Private constructor to prevent instantiation
     */
    private ApiClient(Context context) {
        this.context = context;
        mainHandler = new Handler(context.getMainLooper());
        // The system property brilevik.server, when set, points the client at the stand-in server
        String server = System.getProperty("brilevik.server");
        // Each URL is built the same way: with the property set to a root R, the fixed path is
        // appended, so authenticateUrl becomes R/api/authenticate; without it the built-in hosts
        // are used.
        baseUrl = server != null ? server + "/api/v2" : "https://api.smarthome.example/api/v2";
        authenticateUrl = server != null ? server + "/api/authenticate" : "https://api.smarthome.example/api/authenticate";
        acceptTncUrl = server != null ? server + "/api/accept-tnc" : "https://api.smarthome.example/api/accept-tnc";
        forgotPasswordUrl = server != null ? server + "/forgot" : "https://auth.smarthome.example/forgot";
    }


    /**
     * Retrieve {@code ApiClient} singleton instance
     *
     * @param context
     * @return {@code ApiClient instance}
     */
    public static ApiClient getInstance(Context context) {

        if (instance == null) {
            instance = new ApiClient(context);
        }

        return instance;
    }


    /**
     * Sends asynchronous request with the given http method to given api url and returns response to callback specified
     *
     * @param apiUrl     - Base api url
     * @param params     - Request parameters, may be null
     * @param httpMethod - One of METHOD_POST, METHOD_GET or METHOD_DELETE
     * @param callback   - Callback which handles the response
     */
    public synchronized void sendRequest(String apiUrl, HashMap<String, String> params, int httpMethod, ResponseCallback callback) {
        // Only POST, GET and DELETE are routed here; any other value, METHOD_PUT included, starts
        // no task and the callback is never called, so PUT goes through putJson.
        if (httpMethod == ApiClient.METHOD_POST) {
            FormRequestTask formRequestTask = new FormRequestTask(apiUrl, params, callback);
            // execute queues the task and returns at once; the result arrives later through the
            // callback on the main thread.
            formRequestTask.execute();
        } else if (httpMethod == ApiClient.METHOD_GET) {
            GetRequestTask getRequestTask = new GetRequestTask(apiUrl, params, callback);
            getRequestTask.execute();
        } else if (httpMethod == ApiClient.METHOD_DELETE) {
            DeleteRequestTask deleteRequestTask = new DeleteRequestTask(apiUrl, params, callback);
            deleteRequestTask.execute();
        }
    }


    /**
     * Sends the json body as a POST request
     */
    public synchronized void postJson(String url, JSONObject jsonBody, ResponseCallback callback) {
        JsonRequestTask jsonPostRequestTask = new JsonRequestTask(url, jsonBody, METHOD_POST, callback);
        jsonPostRequestTask.execute();
    }

    /**
     * Sends the json body as a PUT request
     */
    public synchronized void putJson(String url, JSONObject jsonBody, ResponseCallback callback) {
        JsonRequestTask jsonPutRequestTask = new JsonRequestTask(url, jsonBody, METHOD_PUT, callback);
        jsonPutRequestTask.execute();
    }

    public synchronized void deleteJson(String url, JSONObject jsonBody, ResponseCallback callback) {
        JsonRequestTask task = new JsonRequestTask(url, jsonBody, METHOD_DELETE, callback);
        task.execute();
    }

    /**
     * Checks response string for success status
     *
     * @param responseStr - Response string
     * @return <code>true</code> - If success else <code>false</code>
     */
    private boolean isSuccessResponse(String responseStr) {
        // An error key wins over success: {"success":true,"error":"x"} gives false. A body that is
        // not a JSON object, such as an HTML page or an empty answer, throws JSONException and
        // falls through to false, as does an object with none of the three keys.
        JSONObject object = null;
        try {
            object = new JSONObject(responseStr);
            if (object.has("error") || object.has("errors")) {
                return false;
            } else if (object.has("success")) {
                // org.json's getBoolean also accepts the strings "true" and "false"; any other
                // value throws and ends in false.
                return object.getBoolean("success");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Sends the params as a query string on a GET; a null map becomes empty so the query loop runs
     * zero times.
     */
    private class GetRequestTask extends AsyncTask<Void, Void, ApiResponse> {
        String url;
        HashMap<String, String> params;
        ResponseCallback callback;

        public GetRequestTask(String url, HashMap<String, String> params, ResponseCallback callback) {
            this.url = url;

            if (params != null) {
                this.params = params;
            } else {
                this.params = new HashMap<>();
            }

            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {

            // Replaces the process-wide default CookieHandler, on every GET, with a new empty
            // manager that accepts all cookies.
            CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(manager);

            StringBuilder paramStr = new StringBuilder();

            String[] keys = new String[params.size()];
            params.keySet().toArray(keys);

            try {

                paramStr.append(url);
                paramStr.append("?");
                // Keys follow HashMap order and are not encoded; only values are. Example: {q: "a
                // b", n: "1"} may give url?q=a+b&n=1 or url?n=1&q=a+b. With no params the URL ends
                // in a bare "?". A null value makes encode throw, which ends in the network error
                // result.
                for (int i = 0; i < keys.length; i++) {
                    paramStr.append(keys[i] + "=" + URLEncoder.encode(params.get(keys[i]), "UTF-8"));
                    // keys.length equals params.size(), so "&" follows every pair but the last.
                    if (i < params.size() - 1) {
                        paramStr.append("&");
                    }
                }

                URL requestUrl = new URL(paramStr.toString());

                AppLogger.log("url : " + requestUrl);
                HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(5000 /* milliseconds */);
                connection.setReadTimeout(5000 /* milliseconds */);

                connection.setRequestMethod("GET");
                connection.setRequestProperty("Content-Type", "application/json");
                // Header set shared by the tasks: the stored token, the locale, and a fixed build
                // name and number.
                connection.addRequestProperty("Authorization", AppPreferences.getInstance().getLoginToken());
                connection.addRequestProperty("Locale", AppPreferences.getInstance().getLocale());
                connection.addRequestProperty("X-BUILD-NAME", "Android 2.18.07");
                connection.addRequestProperty("X-BUILD-NUMBER", String.valueOf(21807));
                AppLogger.log("Version code : 21807,Version name : 2.18.07");

                int responseCode = connection.getResponseCode();
                System.out.println("GET Response Code :: " + responseCode);

                // After getResponseCode, getErrorStream returns the body of a 4xx or 5xx answer
                // and null otherwise, so error bodies are read and judged like any other.
                InputStream is = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String inputLine;
                StringBuffer response = new StringBuffer();

                // readLine drops line breaks, so a multi-line body is joined into one line; this
                // does not change how the JSON parses.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                AppLogger.log("Got Response for URL[" + requestUrl + "] (code=" + responseCode + ")");
                AppLogger.debug(response.toString());

                boolean isSuccess = isSuccessResponse(response.toString());
                if (isSuccess == true) {
                    return new ApiResponse(100, response.toString(), "");
                } else {
                    AppLogger.log("Got Response for URL[" + requestUrl + "] checkResponseForSuccess() returned false (FAILURE).");

                }
                // Reached whenever isSuccessResponse is false, for an error status or for a 200
                // whose body lacks "success": true.
                return new ApiResponse(-100, response.toString(), "");
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, from a bad URL to a 5 second timeout, yields -100 with the
                // localized network message as body; that text is not JSON, so showErrors raises
                // no toast for it.
                return new ApiResponse(-100, context.getString(R.string.network_error_message), "");
            }
        }


        @Override
        protected void onPostExecute(ApiResponse result) {
            super.onPostExecute(result);
            deliverResult(result);
        }

        /**
         * onResponse runs before showErrors, so the caller sees the result before any toast
         * appears; both run on the main thread via onPostExecute.
         */
        protected void deliverResult(ApiResponse result) {
            callback.onResponse(result);
            callback.showErrors(result);
        }
    }

    /**
     * Sends a DELETE without a body, using the shared headers; success is judged as for GET.
     */
    private class DeleteRequestTask extends AsyncTask<Void, Void, ApiResponse> {

        String url;
        HashMap<String, String> params;
        ResponseCallback callback;

        public DeleteRequestTask(String url, HashMap<String, String> params, ResponseCallback callback) {
            this.url = url;
            if (params != null) {
                this.params = params;
            } else {
                this.params = new HashMap<>();
            }
            this.callback = callback;
        }

        @Override
        protected ApiResponse doInBackground(Void... v) {
            try {
                URL requestUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(5000 /* milliseconds */);
                connection.setReadTimeout(5000 /* milliseconds */);
                connection.setRequestMethod("DELETE");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.addRequestProperty("Authorization", AppPreferences.getInstance().getLoginToken());
                connection.addRequestProperty("Locale", AppPreferences.getInstance().getLocale());
                connection.addRequestProperty("X-BUILD-NAME", "Android 2.18.07");
                connection.addRequestProperty("X-BUILD-NUMBER", String.valueOf(21807));
                AppLogger.log("Version code : 21807,Version name : 2.18.07");


                connection.connect();
                connection.getResponseCode(); // reads the status, so getErrorStream below sees an error answer

                StringBuilder response = new StringBuilder();
                InputStream is = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is));

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }


                boolean isSuccess = isSuccessResponse(response.toString());
                if (isSuccess == true) {
                    return new ApiResponse(100, response.toString(), "");
                } else {
                    return new ApiResponse(-100, response.toString(), "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new ApiResponse(-100, context.getString(R.string.network_error_message), "");
            }
        }


        @Override
        protected void onPostExecute(ApiResponse result) {
            super.onPostExecute(result);
            deliverResult(result);
        }

        protected void deliverResult(ApiResponse result) {
            callback.onResponse(result);
            callback.showErrors(result);
        }
    }

    /**
     * Sends a POST whose body is the raw string stored under the "JSON" key, written as is; other
     * keys are not sent, and without that key the POST has no body.
     */
    private class FormRequestTask extends AsyncTask<Void, Void, ApiResponse> {

        String url;
        HashMap<String, String> formParams;
        ResponseCallback callback;

        public FormRequestTask(String url, HashMap<String, String> formParams, ResponseCallback callback) {
            this.url = url;

            if (formParams != null) {
                this.formParams = formParams;
            } else {
                this.formParams = new HashMap<>();
            }

            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ApiResponse doInBackground(Void... voids) {

            try {

                URL requestUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(5000 /* milliseconds */);
                connection.setReadTimeout(5000 /* milliseconds */);

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.addRequestProperty("Authorization", AppPreferences.getInstance().getLoginToken());
                connection.addRequestProperty("Locale", AppPreferences.getInstance().getLocale());
                connection.addRequestProperty("X-BUILD-NAME", "Android 2.18.07");
                connection.addRequestProperty("X-BUILD-NUMBER", String.valueOf(21807));
                AppLogger.log("Version code : 21807,Version name : 2.18.07");

                if (formParams.containsKey("JSON")) {
                    // setDoOutput must precede getOutputStream, which opens the connection; the
                    // later connect call then does nothing.
                    connection.setDoOutput(true);
                    PrintWriter out = new PrintWriter(connection.getOutputStream());
                    out.print(formParams.get("JSON"));
                    out.close();
                }

                connection.connect();
                connection.getResponseCode(); // reads the status, so getErrorStream below sees an error answer

                StringBuilder response = new StringBuilder();
                InputStream is = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is));

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                boolean isSuccess = isSuccessResponse(response.toString());
                if (isSuccess == true) {
                    return new ApiResponse(100, response.toString(), "");
                } else {
                    return new ApiResponse(-100, response.toString(), "");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return new ApiResponse(-100, context.getString(R.string.network_error_message), "");
            } catch (IOException e) {
                e.printStackTrace();
                return new ApiResponse(-100, context.getString(R.string.network_error_message), "");
            }
        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            super.onPostExecute(result);
            deliverResult(result);
        }

        protected void deliverResult(ApiResponse result) {
            callback.onResponse(result);
            callback.showErrors(result);
        }
    }

    /**
     * Shared by postJson, putJson and deleteJson: sends body.toString() with the chosen method. A
     * null body throws inside the try and ends in the network error result.
     */
    private class JsonRequestTask extends AsyncTask<Void, Void, ApiResponse> {

        String url;
        JSONObject body;
        ResponseCallback callback;
        int method;

        public JsonRequestTask(String url, JSONObject body, int method, ResponseCallback callback) {
            this.url = url;
            this.body = body;
            this.callback = callback;
            this.method = method;
        }


        @Override
        protected ApiResponse doInBackground(Void... voids) {

            try {

                URL requestUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
                connection.setConnectTimeout(5000 /* milliseconds */);
                connection.setReadTimeout(5000 /* milliseconds */);

                // An unknown method code sets nothing here, leaving HttpURLConnection's default of
                // GET.
                if (method == METHOD_POST) {
                    connection.setRequestMethod("POST");
                } else if (method == METHOD_PUT) {
                    AppLogger.log("requested type : put");
                    connection.setRequestMethod("PUT");
                } else if (method == METHOD_DELETE) {
                    connection.setRequestMethod("DELETE");
                }

                connection.setRequestProperty("Content-Type", "application/json");
                // authentication requests are sent without a token
                if (!url.contains("authenticate")) {
                    connection.addRequestProperty("Authorization", AppPreferences.getInstance().getLoginToken());
                }
                connection.addRequestProperty("Locale", AppPreferences.getInstance().getLocale());
                connection.addRequestProperty("X-BUILD-NAME", "Android 2.18.07");
                connection.addRequestProperty("X-BUILD-NUMBER", String.valueOf(21807));
                AppLogger.log("Version code : 21807,Version name : 2.18.07");


                // Writing the body opens the connection, so every header must be set above this
                // point.
                connection.setDoOutput(true);
                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(body.toString());
                out.close();

                connection.connect();
                connection.getResponseCode(); // reads the status, so getErrorStream below sees an error answer

                StringBuilder response = new StringBuilder();
                InputStream is = connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is));

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                // Releases the connection once the whole body has been read.
                connection.disconnect();
                boolean isSuccess = isSuccessResponse(response.toString());
                if (isSuccess == true) {
                    return new ApiResponse(100, response.toString(), "");
                } else {
                    return new ApiResponse(-100, response.toString(), "");
                }
            } catch (ProtocolException e) {
                e.printStackTrace();
                return new ApiResponse(-100, context.getString(R.string.network_error_message), "");
            } catch (IOException e) {
                e.printStackTrace();
                return new ApiResponse(-100, context.getString(R.string.network_error_message), "");
            } catch (Exception e) {
                e.printStackTrace();
                return new ApiResponse(-100, context.getString(R.string.network_error_message), "");
            }

        }

        @Override
        protected void onPostExecute(ApiResponse result) {
            super.onPostExecute(result);
            deliverResult(result);
        }

        protected void deliverResult(ApiResponse result) {
            callback.onResponse(result);
            callback.showErrors(result);
        }
    }

    /**
     * Used as request response object
     **/
    public class ApiResponse {

        /**
         * 100 when isSuccessResponse accepted the body, -100 otherwise, network failures included.
         */
        public int code;
        /**
         * The raw response text, or the localized network error message when the request failed.
         */
        public String body;
        /**
         * Every task sets this to the empty string.
         */
        public String message;

        public ApiResponse(int code, String body, String message) {
            this.code = code;
            this.body = body;
            this.message = message;
        }
    }
}
