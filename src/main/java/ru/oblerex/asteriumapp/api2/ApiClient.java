/*
 * Sends JSON POST requests to a REST base URL read from a string resource, through one shared
 * instance that holds the login credentials and a bearer token. Public calls build a JSON body and
 * pass it either to requestAsync, which sends without authorization, or to requestAuthorized. When
 * no token is held, requestAuthorized first logs in with the stored credentials, keeps the token
 * and then sends with it. Each request runs in an AsyncTask and reports to the ApiCallback on that
 * worker thread. Success there means only that a non-empty body was parsed, whatever the server's
 * own result field says.
 */
package ru.oblerex.asteriumapp.api2;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.oblerex.core.Utils;

public class ApiClient {
    private String apiUrl = null;
    private static final ApiClient instance = new ApiClient();

    /**
     * Set only after a login whose response has result 0 and a basic field; once it is non-null,
     * authorized calls skip the login step.
     */
    private String authToken = null;

    /**
     * Read by requestAuthorized's automatic login, so setCredentials must run before the first
     * authorized call.
     */
    private String email;
    private String password;

    private Date createdAt = new Date();

    // Singleton
    private ApiClient() { }

    /**
     * Blocking exchange that writes the body if there is one, then reads the whole reply. Any
     * status other than 200 is read from the error stream, so a 4xx or 5xx JSON body is parsed and
     * returned like a normal one. An empty reply yields null, and a reply that is not a JSON
     * object throws JSONException.
     */
    private JSONObject post(String targetUrl, String jsonDataToSend, boolean needAuth)
            throws IOException, JSONException {

        URL url = new URL(targetUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(true);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        if (needAuth) {
            urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);

            System.out.println(" >>>>>>> USER AUTH");
        }

        System.out.println(">>> send " + targetUrl);

        // Send request
        if (null != jsonDataToSend) {
            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonDataToSend.getBytes("UTF-8"));
            os.flush();
            os.close();
        }

        InputStream is = (200 == urlConnection.getResponseCode()) ? urlConnection.getInputStream() : urlConnection.getErrorStream();
        // Reads in 4096-byte chunks until end of stream and decodes all collected bytes as UTF-8
        // at once, so a multi-byte character split across chunks stays intact.
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int readed;
        while((readed = is.read(buffer)) != -1)
            baos.write(buffer, 0, readed);

        String strResponse = baos.toString("UTF-8");
        System.out.println(" !!!!!!!!!!! result received");
        return null != strResponse && strResponse.length() >= 1 ? new JSONObject(strResponse) : null;
    }

    public static ApiClient getInstance() { return instance; }

    /**
     * Example: the login replies {"result":0,"basic":<token>}, so the token is stored and the
     * original request is sent. A reply {"result":2}, a missing result field or a failed login
     * instead gives callback(false, loginReply), and the request is never sent. The login callback
     * runs on a worker thread, so the follow-up request is started from there.
     */
    private void requestAuthorized(final String path, final JSONObject body, final ApiCallback callback) throws JSONException {
        if (null == authToken) {
            login(this.email, this.password, new ApiCallback() {
                @Override
                public void onResult(boolean success, JSONObject result) throws JSONException {
                    int n = -1;
                    if (success) {
                        if (result != null && result.has("result"))
                            n = result.getInt("result");
                        if (0 == n) {
                            authToken = result.has("basic") ? result.getString("basic") : null;
                            if (null != authToken) {
                                requestAuthorizedAsync(path, body, callback);
                                return;
                            }
                        }
                    }
                    if (null != callback)
                        callback.onResult(false, result);
                }
            });
        } else
            requestAuthorizedAsync(path, body, callback);
    }

    private JSONObject postSync(String path, String body) throws IOException, JSONException {
        return post(path, body, false);
    }

    /**
     * The callback is called on the AsyncTask worker thread, with success true exactly when post
     * returned a non-null object. Any exception from the request becomes (false, null), and an
     * exception thrown by the callback itself is dropped. If creating or starting the task throws,
     * the callback gets (false, null) on the caller's thread.
     */
    private void requestAsync(final String path, final JSONObject body, final ApiCallback callback) {
        try {
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    JSONObject result;
                    try {
                        result = postSync(getApiUrl() + path,
                                null == body ? null : body.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = null;
                    }
                    try {
                        if (null != callback)
                            callback.onResult(null != result, result);
                    } catch (Exception e) { }
                    return null;
                }
            };

            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (null != callback) {
                try {
                    callback.onResult(false, null);
                } catch (JSONException e2) { }
            }
        }
    }

    /**
     * Same flow as requestAsync, but the stored token is sent as a Bearer Authorization header.
     */
    private void requestAuthorizedAsync(final String path, final JSONObject body, final ApiCallback callback) {
        try {
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    JSONObject result;
                    try {
                        result = post(getApiUrl() + path,
                                null == body ? null : body.toString(), true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = null;
                    }
                    try {
                        if (null != callback)
                            callback.onResult(null != result, result);
                    } catch (Exception e) { }
                    return null;
                }
            };

            task.execute();
        } catch (Exception e) {
            e.printStackTrace();
            if (null != callback) {
                try {
                    callback.onResult(false, null);
                } catch (JSONException e2) { }
            }
        }
    }

    public void setCredentials(final String email, final String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * Needs authorization, so this may trigger a login first.
     */
    public void createObject(String deviceId, String deviceType, String sim, String title, ApiCallback callback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("deviceId", deviceId);
        json.put("type", deviceType);
        json.put("sim", sim);
        json.put("name", title);

        requestAuthorized("objects/create/", json, callback);
    }

    public void register(String email, String id, String sim, ApiCallback callback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("id", id);
        json.put("sim", sim);

        requestAsync("registration/new/", json, callback);
    }

    /**
     * Also used internally by requestAuthorized, whose handling reads the token from the basic
     * field of this reply.
     */
    public void login(String email, String password, ApiCallback callback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("password", password);

        requestAsync("auth/", json, callback);
    }

    public void recoverPassword(String email, ApiCallback callback) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("email", email);

        requestAsync("registration/recover/", json, callback);
    }

    /**
     * Paths are appended with no separator, as in base + "auth/", so the resource value must end
     * where a path can follow directly.
     */
    public String getApiUrl() {
        if (null == apiUrl)
            apiUrl = Utils.getStringResource("rest_api_url");

        return apiUrl;
    }
}
