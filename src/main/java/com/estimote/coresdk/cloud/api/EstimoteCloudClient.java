/*
 * Wraps the cloud REST endpoints in one lazily created, process-wide client. The constructor
 * builds a Gson with custom type adapters and two Retrofit adapters over the same endpoint. Both
 * adapters add JSON accept, user-agent and credential headers to each request and map error bodies
 * to ApiException. The public methods turn their arguments into path strings or JSON trees, call
 * through the api adapter, and pass the result through wrapCallback into the SDK's own Callback
 * type. getInstance needs AppConfig to hold a context, so SDK initialization must come first.
 */
package com.estimote.coresdk.cloud.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.estimote.coresdk.cloud.callback.Callback;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.AnalyticsEvent;
import com.estimote.coresdk.cloud.model.BeaconProtocol;
import com.estimote.coresdk.cloud.model.Color;
import com.estimote.coresdk.cloud.model.Level;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.NearableType;
import com.estimote.coresdk.cloud.model.SleepMode;
import com.estimote.coresdk.cloud.model.TelemetryReport;
import com.estimote.coresdk.cloud.model.TextCode;
import com.estimote.coresdk.cloud.model.TextName;
import com.estimote.coresdk.cloud.model.TextValue;
import com.estimote.coresdk.common.config.AppConfig;
import com.estimote.coresdk.common.exception.ApiException;
import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.common.cache.Preconditions;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import okio.ByteString;
import okio.Okio;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class EstimoteCloudClient {

    private final CloudService api;
    private final CloudService asyncApi;

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed client.
     */
    private static volatile EstimoteCloudClient instance;

    private final Context context;

    protected EstimoteCloudClient(Context context, String cloudUrl) {
        this.context = context;

        final Gson gson = createGson();
        final String userAgent = UserAgent.buildUserAgent(context);
        final SharedPreferences preferences = UserAgent.getPreferences(context);

        api = buildApi(cloudUrl, gson, userAgent, preferences).create(CloudService.class);
        asyncApi = buildAsyncApi(cloudUrl, gson, userAgent, preferences).create(CloudService.class);
    }

    /**
     * Runs before every request, so a cookie stored or removed later takes effect on the next call
     * without rebuilding the adapter.
     */
    public static RequestInterceptor createHeaderInterceptor(final String userAgent, final SharedPreferences preferences) {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade requestInterceptFacade) {
                requestInterceptFacade.addHeader("Accept", "application/json");
                requestInterceptFacade.addHeader("User-Agent", userAgent);
                // A stored auth cookie takes precedence over the app credentials. The "-" default
                // applies only if the key vanishes between the contains check and the read.
                if (preferences.contains("auth_cookie")) {
                    requestInterceptFacade.addHeader("Cookie", preferences.getString("auth_cookie", "-"));
                } else if (!TextUtils.isEmpty(AppConfig.getAppId())) {
                    // Basic auth sends the Base64 of appId, a colon and appToken, so id "app" and
                    // token "tok" encode the text "app:tok". With neither a cookie nor an app id,
                    // no credential header is added.
                    requestInterceptFacade.addHeader("Authorization", "Basic " + ByteString.encodeUtf8(AppConfig.getAppId() + ":" + AppConfig.getAppToken()).base64());
                }
            }
        };
    }

    private RestAdapter buildApi(String cloudUrl, Gson gson, String userAgent, SharedPreferences preferences) {
        Gson converter = gson;

        return new RestAdapter.Builder()
                .setLogLevel(getLogLevel())
                .setConverter(new GsonConverter(converter))
                .setRequestInterceptor(createHeaderInterceptor(userAgent, preferences))
                .setErrorHandler(createErrorConverter())
                .setEndpoint(cloudUrl)
                .build();
    }

    /**
     * Creates the single client on first use, with a fixed endpoint. The AppConfig context is
     * checked before anything is built, so SDK initialization must come before the first call.
     */
    public static EstimoteCloudClient getInstance() {
        Preconditions.checkNotNull(AppConfig.getContext(), "You need to initialize SDK first. EstimoteSDK.initialize(applicationContext, appId, appToken)");

        // Double-checked: once the client exists, the outer read skips the lock, and the inner
        // check stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (EstimoteCloudClient.class) {
                if (instance == null) {
                    instance = new EstimoteCloudClient(AppConfig.getContext(), "https://cloud.example");
                }
            }
        }
        return instance;
    }

    public static boolean hasAuthCookie(Context appContext) {
        final SharedPreferences preferences = UserAgent.getPreferences(appContext);
        return preferences.contains("auth_cookie");
    }

    /**
     * Adapts the SDK callback to Retrofit's. Every failure is logged and reaches onFailure as an
     * ApiException. On success only the parsed body is passed on, and the HTTP response is
     * dropped.
     */
    public static <T> retrofit.Callback<T> wrapCallback(final com.estimote.coresdk.cloud.callback.Callback<T> callback) {
        return new retrofit.Callback<T>() {
            @Override
            public void failure(RetrofitError error) {
                Logger.e(error.getMessage());
                // An ApiException found as the cause came from the error handler below and is
                // passed on as is, keeping its parsed status and message. Any other error is
                // wrapped, which reads the raw response body.
                if (error.getCause() instanceof ApiException) {
                    callback.onFailure((ApiException) error.getCause());
                } else {
                    callback.onFailure(new ApiException(error));
                }
            }

            @Override
            public void success(T data, Response metadata) {
                callback.onSuccess(data);
            }
        };
    }

    /**
     * Configured like buildApi, but with a fixed pool of five threads for running requests.
     */
    private RestAdapter buildAsyncApi(String cloudUrl, Gson gson, String userAgent, SharedPreferences preferences) {
        return new RestAdapter.Builder()
                .setLogLevel(getLogLevel())
                .setExecutors(Executors.newFixedThreadPool(5), null)
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(createHeaderInterceptor(userAgent, preferences))
                .setErrorHandler(createErrorConverter())
                .setEndpoint(cloudUrl)
                .build();
    }

    /**
     * Evaluates as (context set and auth cookie stored) or (app id non-empty), so an app id alone
     * counts even before a context exists.
     */
    public static boolean isAuthenticated() {
        return (AppConfig.getContext() != null
                && EstimoteCloudClient.hasAuthCookie(AppConfig.getContext())
                || !TextUtils.isEmpty(AppConfig.getAppId()));
    }

    /**
     * Telemetry and event uploads also build their JSON with this Gson, so request bodies use the
     * same type adapters as responses.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(MacAddress.class, new TypeAdapters.MacAddressAdapter())
                .registerTypeAdapter(DeviceId.class, new TypeAdapters.DeviceIdAdapter())
                .registerTypeAdapter(BeaconProtocol.class, new TypeAdapters.NamespaceAdapter())
                .registerTypeAdapter(Color.class, new TypeAdapters.ColorAdapter())
                .registerTypeAdapter(Level.class, new TypeAdapters.PowerAdapter())
                .registerTypeAdapter(SleepMode.class, new TypeAdapters.SleepModeAdapter())
                .registerTypeAdapter(NearableType.class, new TypeAdapters.IconAdapter())
                .registerTypeAdapter(Date.class, new TypeAdapters.DateAdapter())
                .registerTypeAdapter(TextValue.class, new TypeAdapters.TextValueAdapter())
                .registerTypeAdapter(UUID.class, new TypeAdapters.UuidAdapter())
                .registerTypeAdapter(BroadcastingScheme.class, new TypeAdapters.BroadcastingSchemeAdapter())
                .registerTypeAdapter(TextName.class, new TypeAdapters.TextNameAdapter())
                .registerTypeAdapter(TextCode.class, new TypeAdapters.TextCodeAdapter())
                .create();
    }

    /**
     * Turns a failed response whose JSON body is an object with a "message" key into an
     * ApiException carrying the HTTP status and that message. Any other outcome returns the
     * original RetrofitError, which wrapCallback then wraps.
     */
    private ErrorHandler createErrorConverter() {
        return new ErrorHandler() {

            @Override
            public Throwable handleError(RetrofitError error) {
                try {
                    Type type = new TypeToken<Map<String, String>>() {
                    }.getType();
                    // A non-JSON body or a nested object value throws and is caught below. An
                    // empty body parses to null, and the containsKey call that follows then throws
                    // too.
                    Map<String, String> errorMap = new Gson().fromJson(Okio.buffer(Okio.source(error.getResponse().getBody().in())).readUtf8(), type);
                    int statusCode = 0;
                    if (error.getResponse() != null) {
                        statusCode = error.getResponse().getStatus();
                    }
                    // For example, a 404 with body {"message":"Not found"} becomes
                    // ApiException(404, "Not found").
                    if (errorMap.containsKey("message")) {
                        return new ApiException(statusCode, errorMap.get("message"));
                    }
                } catch (Exception ignored) {
                }
                return error;
            }
        };
    }

    private static RestAdapter.LogLevel getLogLevel() {
        return RestAdapter.LogLevel.NONE;
    }

    public void getBeacons(com.estimote.coresdk.cloud.callback.Callback<List<BeaconInfo>> callback) {
        api.getBeacons(wrapCallback(callback));
    }

    public void updateNearable(DeviceId id, NearableInfo model, Callback<NearableInfo> callback) {
        api.updateNearable(id.toIdentifierString(), model, wrapCallback(callback));
    }

    public void getNearable(String id, Callback<NearableInfo> callback) {
        api.getNearable(id, wrapCallback(callback));
    }

    /**
     * Fire-and-forget: the reports are serialized and posted, and a failure is only logged at
     * debug level, with nothing reported to the caller.
     */
    public void sendTelemetry(List<TelemetryReport> telemetryData) {
        final Gson gson = createGson();
        final JsonElement body = gson.toJsonTree(telemetryData);
        api.uploadTelemetry(body, wrapCallback(new com.estimote.coresdk.cloud.callback.Callback<Void>() {
            @Override
            public void onFailure(ApiException exception) {
                Logger.d("Unable to send telemetry data " + exception.getMessage());
            }

            @Override
            public void onSuccess(Void aVoid) {
            }
        }));
    }

    /**
     * Posts the events as one JSON array to the batch endpoint. Unlike sendTelemetry, the outcome
     * goes to the caller's callback.
     */
    public void uploadEvents(List<AnalyticsEvent> events, Callback<Void> callback) {
        final Gson gson = createGson();
        final JsonElement body = gson.toJsonTree(events);
        api.uploadTelemetryBatch(body, wrapCallback(callback));
    }


    /**
     * Builds the beacon id as the upper-cased UUID, major and minor joined by colons, so major 100
     * and minor 7 give an id ending in ":100:7".
     */
    public void getBeaconByUuid(UUID proximityUuid, int major, int minor,
                                Callback<BeaconInfo> callback) {
        // 30 is only the starting capacity. The 36-character UUID alone exceeds it, and the
        // builder grows as needed.
        final StringBuilder id = new StringBuilder(15*2);
        id.append(proximityUuid.toString().toUpperCase());
        id.append(":");
        id.append(major);
        id.append(":");
        id.append(minor);

        api.getBeacon(id.toString(), wrapCallback(callback));
    }
}
