package com.meldetec.gangpiaojia.service;

import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback of every API call. Subclasses read the answer in onResponseParsed; onFailure only logs,
 * never throws, and accepts a null throwable for the failures that subclasses report themselves.
 */
public abstract class ResponseHandler<T> implements Callback<T> {
    private static String TAG = "ResponseHandler";

    public abstract void onResponseParsed(Call<T> call, Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        onResponseParsed(call, response);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        String url = "";
        try {
            url = call == null ? "" : call.request().url().toString();
        } catch (RuntimeException e) {
            // The request could not be built; t tells why.
        }
        Log.e(TAG, "request failed: " + url + (t == null ? "" : " " + t));
    }
}
