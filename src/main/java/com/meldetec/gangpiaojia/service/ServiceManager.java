/*
 * Supplies the Retrofit client and the web URLs, all built on the root that apiRoot picks.
 * getServiceHandler builds a new OkHttpClient and Retrofit on each call. Its interceptor adds
 * fixed headers and, when the session holds both a token and a user id, the session headers. The
 * URL helpers append paths to the same root, and convertFromValidationMessageToString uses a fresh
 * Retrofit's Gson converter to flatten a validation error body into display text.
 */
package com.meldetec.gangpiaojia.service;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.meldetec.gangpiaojia.Constant;
import com.meldetec.gangpiaojia.SessionManager;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Manager converting API path to URL, provide API request headers.
 */
public class ServiceManager {

    private static String API_ROOT_PROD = "https://app.example/public/api/";
    private static String API_ROOT_DEV = "https://dev.example/app/public/api/";
    /**
     * While this is true, apiRoot reads the api_root system property and falls back to the
     * production root; false selects the dev root.
     */
    private boolean IS_PRODUCTION = true;

    private static ServiceManager mInstance = null;

    /**
     * Created on the first call and returned on every later call.
     */
    public static ServiceManager sharedInstance() {
        if (mInstance == null) {
            mInstance = new ServiceManager();
        }

        return mInstance;
    }

    public String apiRoot() {
        if (IS_PRODUCTION) {
            // A value set for api_root replaces the production root; Retrofit rejects a base URL
            // that does not end in a slash.
            return System.getProperty("api_root", API_ROOT_PROD);
        }
        else {
            return API_ROOT_DEV;
        }
    }

    /**
     * Nothing is cached, so each call pays for a new client but also picks up the current apiRoot.
     */
    public Retrofit getServiceHandler() {

        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.connectTimeout(5, TimeUnit.SECONDS);
        builder.addInterceptor(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                // This builder shadows the client builder above and only builds the outgoing
                // request.
                Request.Builder builder = chain.request().newBuilder();

                builder.addHeader("Accept", "application/json");
                builder.addHeader("lang", Constant.LANG_ZH_HK);

                // Read on every request, so logging in or out changes the headers without
                // rebuilding the client.
                String token = SessionManager.sharedInstance().getApiToken();
                String userId = SessionManager.sharedInstance().getApiUserId();

                // Session headers are sent only when logged in
                if (token != null && userId != null) {
                    builder.addHeader("User", userId);
                    builder.addHeader("Token", token);
                }

                Request request = builder.build();

                return chain.proceed(request);
            }
        });

        OkHttpClient client = builder.build();

        return new Retrofit.Builder()
                .baseUrl(apiRoot())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
    }

    public String getPaymentWebViewUrl(int paymentId) {
        // For paymentId 42 this yields apiRoot() followed by payment/42/pay.
        return apiRoot() + "payment/" + String.valueOf(paymentId) + "/pay";
    }

    public String getWebViewUrl(String path) {
        return apiRoot() + path;
    }

    public String shareHouseLink(int house_id) {
        // For house_id 7 this yields apiRoot() followed by share/house/7?lang= and the LANG_ZH_HK
        // constant.
        return apiRoot() + "share/house/" + String.valueOf(house_id) + "?lang=" + Constant.LANG_ZH_HK;
    }

    // Parse form validation error message into string
    public static String convertFromValidationMessageToString(ResponseBody body) {
        String retStr = "";
        // Expects the error body to be a JSON object mapping each field name to a list of
        // messages.
        Type errorType = new TypeToken<HashMap<String, List<String>>>(){}.getType();
        Converter<ResponseBody, HashMap<String, List<String>>> errorConverter =
                ServiceManager.sharedInstance().getServiceHandler().responseBodyConverter(errorType, new Annotation[0]);
        HashMap<String, List<String>> errorBody;

        try {
            errorBody = errorConverter.convert(body);
            Object[] keys = errorBody.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                Log.e("form_validation", errorBody.get(keys[i]).get(0));
                // Keeps the first message of each field and puts a newline between fields but not
                // after the last. For example, email:[a] and phone:[b, c] give a and b on two
                // lines, in HashMap order.
                retStr = retStr + errorBody.get(keys[i]).get(0) + (i < keys.length - 1 ? "\n" : "");
            }
        }
        catch (IOException e) {
            // A conversion failure is logged, and the initial empty text is returned.
            e.printStackTrace();
        }

        return retStr;
    }
}
