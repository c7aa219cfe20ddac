/*
 * Fetches the user's profile and uploads an avatar and a document image in one multipart request.
 * Each part is named with an added filename, so the server receives it as a file.
 */
package com.meldetec.gangpiaojia.service;

import com.meldetec.gangpiaojia.service.model.Model;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.User;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ProfileService
{
    /*
        Profile
    */
    @GET("my/profile")
    Call<ResponseWrapper<User>> getMyProfile();

    @Multipart
    @POST("my/profile/media")
    Call<ResponseWrapper<Model>> postUpdateMyProfileMedia(
      @Part("avatar\"; filename=\"avatar.jpg\" ") RequestBody avatar,
      @Part("docs[]\"; filename=\"doc.jpg\" ") RequestBody doc);


}
