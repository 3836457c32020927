package com.estimote.coresdk.cloud.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.estimote.coresdk.b.b.a.a.a.f;
import com.estimote.coresdk.b.b.a.a.a.l;
import com.estimote.coresdk.b.e.a.k;
import com.estimote.coresdk.b.f.a.a_2;
import com.estimote.coresdk.b.f.a.b.e;
import com.estimote.coresdk.b.f.a.e_2;
import com.estimote.coresdk.b.f.a.j;
import com.estimote.coresdk.b.f.a.m;
import com.estimote.coresdk.b.f.a.o;
import com.estimote.coresdk.cloud.callback.Callback;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.BroadcastingScheme;
import com.estimote.coresdk.cloud.model.CloudAttribute;
import com.estimote.coresdk.cloud.model.CloudProperty;
import com.estimote.coresdk.cloud.model.CloudSetting;
import com.estimote.coresdk.cloud.model.Event;
import com.estimote.coresdk.cloud.model.Namespace;
import com.estimote.coresdk.cloud.model.NearableInfo;
import com.estimote.coresdk.cloud.model.NearableState;
import com.estimote.coresdk.cloud.model.NearableStatus;
import com.estimote.coresdk.cloud.model.SleepMode;
import com.estimote.coresdk.common.config.AppConfig;
import com.estimote.coresdk.common.exception.ApiException;
import com.estimote.coresdk.common.cache.Logger;
import com.estimote.coresdk.common.cache.Preconditions;
import com.estimote.coresdk.recognition.utils.DeviceId;
import com.estimote.coresdk.recognition.utils.MacAddress;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Singleton cloud client holding two CloudService builds that share URL, converter, headers and
 * error conversion; only the async one gets a fixed pool of five threads.
 */
public class EstimoteCloudClient {

    private final CloudService api;
    private final CloudService asyncApi;

    private static EstimoteCloudClient instance;

    private final Context context;

    protected EstimoteCloudClient(Context context, String cloudUrl) {
        this.context = context;

        // Built once and passed to both builds, so blocking and pooled calls send identical
        // headers and parse identical JSON.
        final f gson = createGson();
        final String userAgent = UserAgent.buildUserAgent(context);
        final SharedPreferences preferences = UserAgent.getPreferences(context);

        api = buildApi(cloudUrl, gson, userAgent, preferences).a(CloudService.class);
        asyncApi = buildAsyncApi(cloudUrl, gson, userAgent, preferences).a(CloudService.class);
    }

    /**
     * Headers always include Accept and User-Agent. A stored auth_cookie wins over app
     * credentials, and Basic Authorization is sent only when there is no cookie and the app id is
     * non-empty.
     */
    public static j createHeaderInterceptor(final String userAgent, final SharedPreferences preferences) {
        return new j() {
            @Override
            public void a(j.a requestInterceptFacade) {
                requestInterceptFacade.a("Accept", "application/json");
                requestInterceptFacade.a("User-Agent", userAgent);
                // Preferences are read on every request, so a cookie stored or removed later
                // applies without rebuilding the client.
                if (preferences.contains("auth_cookie")) {
                    requestInterceptFacade.a("Cookie", preferences.getString("auth_cookie", "-"));
                } else if (!TextUtils.isEmpty(AppConfig.getAppId())) {
                    // For app id "x" and token "y" the encoded text is "x:y".
                    requestInterceptFacade.a("Authorization", "Basic " + com.estimote.coresdk.b.e.a.f.a(AppConfig.getAppId() + ":" + AppConfig.getAppToken()).b());
                }
            }
        };
    }

    private m buildApi(String cloudUrl, f gson, String userAgent, SharedPreferences preferences) {
        f converter = gson;

        return new m.a()
                .a(getLogLevel())
                .a(new com.estimote.coresdk.b.f.a.c.c(converter))
                .a(createHeaderInterceptor(userAgent, preferences))
                .a(createErrorConverter())
                .a(cloudUrl)
                .a();
    }

    /**
     * Throws through Preconditions while AppConfig has no context.
     */
    public static EstimoteCloudClient getInstance() {
        Preconditions.checkNotNull(AppConfig.getContext(), "You need to initialize SDK first. EstimoteSDK.initialize(applicationContext, appId, appToken)");

        if (instance == null) {
            synchronized (EstimoteCloudClient.class) {
                instance = new EstimoteCloudClient(AppConfig.getContext(), "https://cloud.example");
            }
        }
        return instance;
    }

    /**
     * Only the presence of the key counts; its value is never inspected.
     */
    public static boolean hasAuthCookie(Context appContext) {
        final SharedPreferences preferences = UserAgent.getPreferences(appContext);
        return preferences.contains("auth_cookie");
    }

    /**
     * Failures whose cause is already an ApiException, as createErrorConverter produces, are
     * passed on unchanged; others are wrapped, keeping status and body. Every failure is logged
     * first, and success metadata is dropped.
     */
    public static <T> a_2<T> wrapCallback(final com.estimote.coresdk.cloud.callback.Callback<T> callback) {
        return new a_2<T>() {
            @Override
            public void a(o error) {
                Logger.e(error.getMessage());
                if (error.getCause() instanceof ApiException) {
                    callback.onFailure((ApiException) error.getCause());
                } else {
                    callback.onFailure(new ApiException(error));
                }
            }

            @Override
            public void a(T data, e metadata) {
                callback.onSuccess(data);
            }
        };
    }

    /**
     * Differs from buildApi only in the Executors.newFixedThreadPool(5) step.
     */
    private m buildAsyncApi(String cloudUrl, f gson, String userAgent, SharedPreferences preferences) {
        return new m.a()
                .a(getLogLevel())
                .a(Executors.newFixedThreadPool(5), null)
                .a(new com.estimote.coresdk.b.f.a.c.c(gson))
                .a(createHeaderInterceptor(userAgent, preferences))
                .a(createErrorConverter())
                .a(cloudUrl)
                .a();
    }

    /**
     * && binds tighter than ||, so this reads (context set and cookie stored) or app id non-empty;
     * an app id alone counts even without a context.
     */
    public static boolean isAuthenticated() {
        return (AppConfig.getContext() != null
                && EstimoteCloudClient.hasAuthCookie(AppConfig.getContext())
                || !TextUtils.isEmpty(AppConfig.getAppId()));
    }

    /**
     * A new instance per call; sendTelemetry and uploadEvents each build their own.
     */
    public static f createGson() {
        return new com.estimote.coresdk.b.b.a.a.a.g()
                .a(MacAddress.class, new TypeAdapters.MacAddressAdapter())
                .a(DeviceId.class, new TypeAdapters.DeviceIdAdapter())
                .a(Namespace.class, new TypeAdapters.NamespaceAdapter())
                .a(NearableState.class, new TypeAdapters.ColorAdapter())
                .a(com.estimote.coresdk.cloud.model.BroadcastingPower.class, new TypeAdapters.PowerAdapter())
                .a(SleepMode.class, new TypeAdapters.SleepModeAdapter())
                .a(NearableStatus.class, new TypeAdapters.IconAdapter())
                .a(Date.class, new TypeAdapters.DateAdapter())
                .a(CloudProperty.class, new TypeAdapters.CloudPropertyAdapter())
                .a(UUID.class, new TypeAdapters.UuidAdapter())
                .a(BroadcastingScheme.class, new TypeAdapters.BroadcastingSchemeAdapter())
                .a(CloudSetting.class, new TypeAdapters.CloudSettingAdapter())
                .a(CloudAttribute.class, new TypeAdapters.CloudAttributeAdapter())
                .b();
    }

    /**
     * An error body that is a JSON object of strings with a "message" key becomes
     * ApiException(status, message). Any exception here, including a missing response, or a body
     * without "message", returns the original error unchanged.
     */
    private e_2 createErrorConverter() {
        return new e_2() {

            @Override
            public Throwable a(o error) {
                try {
                    Type type = new com.estimote.coresdk.b.b.a.a.a.c.a<Map<String, String>>() {
                    }.b();
                    Map<String, String> errorMap = new f().a(k.a(k.a(error.b().e().c_())).p(), type);
                    int statusCode = 0;
                    if (error.b() != null) {
                        statusCode = error.b().b();
                    }
                    if (errorMap.containsKey("message")) {
                        return new ApiException(statusCode, errorMap.get("message"));
                    }
                } catch (Exception ignored) {
                }
                return error;
            }
        };
    }

    /**
     * Fixed at NONE; AppConfig.isLoggingEnabled is not consulted.
     */
    private static m.c getLogLevel() {
        return m.c.NONE;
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
     * Fire-and-forget: a failure is only logged at debug level and success is ignored.
     */
    public void sendTelemetry(List<com.estimote.coresdk.cloud.model.Telemetry> telemetryData) {
        final f gson = createGson();
        final l body = gson.a(telemetryData);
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
     * Events go to the batch telemetry endpoint.
     */
    public void uploadEvents(List<Event> events, Callback<Void> callback) {
        final f gson = createGson();
        final l body = gson.a(events);
        api.uploadTelemetryBatch(body, wrapCallback(callback));
    }


    /**
     * Builds "UUID:major:minor" with the UUID upper-cased and numbers in decimal, e.g.
     * "123E4567-E89B-12D3-A456-426614174000:100:7". The capacity of 30 is only an initial size;
     * the builder grows.
     */
    public void getBeaconByUuid(UUID proximityUuid, int major, int minor,
                                Callback<BeaconInfo> callback) {
        final StringBuilder id = new StringBuilder(15*2);
        id.append(proximityUuid.toString().toUpperCase());
        id.append(":");
        id.append(major);
        id.append(":");
        id.append(minor);

        api.getBeacon(id.toString(), wrapCallback(callback));
    }
}
