/*
 * Runs one HTTPS request on an AsyncTask worker thread and reports the outcome to a Handler.
 * doInBackground passes the parameter maps to doRequest, which reads the URL, method, optional
 * headers and optional body from the first map, sends them, reads the reply body and takes the
 * reply's JSON "code" field as the result code. onPostExecute then calls handleResult on the main
 * thread, which logs a warning for known codes and always posts a Message carrying the code and
 * the body text. A bad URL becomes code 450 and an I/O failure 451, so callers see those as
 * ordinary codes.
 */
package com.renbevik.dhvac.unosense.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renbevik.dhvac.unosense.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequestTask extends AsyncTask {
    private static final String TAG = ApiRequestTask.class.getSimpleName();
    private Context context;
    private Handler handler;
    /**
     * Status of the most recent reply. doRequest seeds its local copy from it, but each catch
     * either overwrites that copy or is reached only after the copy was set from the live reply.
     */
    private int responseCode;

    public ApiRequestTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Resolves a string resource through the stored context, so that context must still be usable
     * when onPostExecute runs.
     */
    private void logMessage(int responseText) {
        Log.w(TAG, "Response code - message: " + context.getString(responseText));
    }

    /**
     * Only args[0] is read. Its values are fetched by the fixed "...-for-Simple-AsyncTask" keys
     * and turned into text with toString, so a missing URL or method key throws a
     * NullPointerException that none of the catches below handle. The returned map always has
     * "code" and has "message" only when a body line was read.
     */
    protected HashMap<String, String> doRequest(HashMap... args) {
        int responseCode = this.responseCode;
        HashMap<String, String> message = new HashMap<String, String>();

        try {
            URL url = new URL(args[0].get("URL-for-Simple-AsyncTask").toString());
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            try {
                SSLContext sc;
                // init(null, null, null) uses the platform's default key and trust managers. If
                // the context can't be built, the stack trace is printed and the connection keeps
                // its default socket factory.
                sc = SSLContext.getInstance("TLS");
                // Use the platform's default trust managers
                sc.init(null, null, null);
                conn.setSSLSocketFactory(sc.getSocketFactory());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            conn.setRequestMethod(args[0].get("Method-for-Simple-AsyncTask").toString());

            // The header value must be a HashMap<String, String>. Each entry is added as a request
            // property.
            if (args[0].get("Head-for-Simple-AsyncTask") != null) {
                HashMap<String, String> header = (HashMap<String, String>) args[0].get("Head-for-Simple-AsyncTask");
                for (String key : header.keySet()) {
                    conn.addRequestProperty(key, header.get(key));
                }
            }

            // setDoOutput must come before getOutputStream. The body is written as UTF-8 and
            // closed before getResponseCode, so it is sent ahead of reading the reply.
            if (args[0].get("Content-for-Simple-AsyncTask") != null) {
                conn.setDoOutput(true);
                OutputStreamWriter outStream = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                outStream.write(args[0].get("Content-for-Simple-AsyncTask").toString());
                outStream.close();
            }

            StringBuilder sb = new StringBuilder();
            // Sends the request if it has not gone out yet and blocks until the status line
            // arrives.
            responseCode = conn.getResponseCode();
            this.responseCode = responseCode;
            // A reply without a body, such as 204 or a redirect, has no error stream to read.
            if (responseCode != 200 && responseCode != 202 && conn.getErrorStream() != null) {
                BufferedReader in;
                in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine);
                    // readLine strips line ends, so the lines are joined with no separator.
                    // "message" is rewritten on each line and ends as the whole body.
                    message.put("message", sb.toString());
                }
                in.close();
            } else if (responseCode == 200 || responseCode == 202) {
                BufferedReader in;
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine);
                    message.put("message", sb.toString());
                }
                in.close();
            }
            // An empty body throws JSONException here. The catch then leaves the HTTP status as
            // the code, so a 204 reply yields code "204" and no "message".
            JSONObject json = new JSONObject(sb.toString());
            // The server's JSON "code" replaces the HTTP status. A 400 reply with body
            // {"code":90101} yields code "90101" and the raw body as "message". A body without
            // "code" throws JSONException and falls back to the HTTP status.
            message.put("code", json.get("code").toString());
            return message;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // 450 and 451 are local codes that handleResult logs with fixed texts instead of
            // string resources.
            responseCode = 450;
        } catch (IOException e) {
            e.printStackTrace();
            responseCode = 451;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message.put("code", String.valueOf(responseCode));
        return message;
    }

    /**
     * Integer.valueOf parses the code, and detail is null when no body was read. For 200, 202 and
     * any code missing from the switch nothing is logged, but the Message is still sent.
     */
    protected void handleResult(HashMap<String, String> result) {
        String detail = result.get("message");
        Message msg = new Message();
        msg.what = Integer.valueOf(result.get("code"));
        msg.obj = detail;
        switch (msg.what) {
            case 200:
            case 202:
                break;
            case 400:
                logMessage(R.string.api_response_400);
                break;
            case 401:
                logMessage(R.string.api_response_401);
                break;
            case 403:
                logMessage(R.string.api_response_403);
                break;
            case 404:
                logMessage(R.string.api_response_404);
                break;
            case 405:
                logMessage(R.string.api_response_405);
                break;
            case 450:
                Log.w(TAG, "Response code - message: Catch error - Cannot cast string into URL connection.");
                break;
            case 451:
                Log.w(TAG, "Response code - message: Catch error - Cannot connect to server.");
                break;
            case 500:
                logMessage(R.string.api_response_500);
                break;
            case 900:
                logMessage(R.string.api_response_900);
                break;
            case 901:
                logMessage(R.string.api_response_901);
                break;
            case 902:
                logMessage(R.string.api_response_902);
                break;
            case 903:
                logMessage(R.string.api_response_903);
                break;
            case 904:
                logMessage(R.string.api_response_904);
                break;
            case 905:
                logMessage(R.string.api_response_905);
                break;
            case 906:
                logMessage(R.string.api_response_906);
                break;
            case 907:
                logMessage(R.string.api_response_907);
                break;
            case 908:
                logMessage(R.string.api_response_908);
                break;
            case 90101:
                logMessage(R.string.api_response_90101);
                break;
            case 90102:
                logMessage(R.string.api_response_90102);
                break;
            case 90103:
                logMessage(R.string.api_response_90103);
                break;
            case 90104:
                logMessage(R.string.api_response_90104);
                break;
            case 90105:
                logMessage(R.string.api_response_90105);
                break;
            case 90106:
                logMessage(R.string.api_response_90106);
                break;
            case 90107:
                logMessage(R.string.api_response_90107);
                break;
            case 90108:
                logMessage(R.string.api_response_90108);
                break;
            case 90109:
                logMessage(R.string.api_response_90109);
                break;
            case 90201:
                logMessage(R.string.api_response_90201);
                break;
            case 90202:
                logMessage(R.string.api_response_90202);
                break;
            case 90203:
                logMessage(R.string.api_response_90203);
                break;
            case 90204:
                logMessage(R.string.api_response_90204);
                break;
            case 90205:
                logMessage(R.string.api_response_90205);
                break;
            case 90301:
                logMessage(R.string.api_response_90301);
                break;
            case 90302:
                logMessage(R.string.api_response_90302);
                break;
            case 90303:
                logMessage(R.string.api_response_90303);
                break;
            case 90304:
                logMessage(R.string.api_response_90304);
                break;
            case 90399:
                logMessage(R.string.api_response_90399);
                break;
        }
        // Every path through the switch reaches here, so the handler gets exactly one Message per
        // task.
        handler.sendMessage(msg);
    }

    /**
     * Arrays.copyOf with HashMap[].class throws ArrayStoreException if any parameter is not a
     * HashMap.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        // The raw AsyncTask hands over an Object[], so its HashMap elements are copied over.
        return doRequest(java.util.Arrays.copyOf(params, params.length, HashMap[].class));
    }

    /**
     * Runs on the main thread with the map that doRequest returned.
     */
    @Override
    protected void onPostExecute(Object object) {
        handleResult((HashMap<String, String>) object);
    }
}
