/*
 * Declares the Retrofit endpoints to fetch, create and update a House and to upload its media.
 */
package com.meldetec.gangpiaojia.service;

import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.service.model.Model;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.PartMap;
import retrofit2.http.Path;

public interface HouseService
{
    /*
        House Module
    */

    @GET("house/{house_id}")
    Call<ResponseWrapper<House>> getHouse(@Path("house_id") int houseId);

    @POST("house")
    Call<ResponseWrapper<House>> postHouse(@Body House house);

    /**
     * The id comes from the path, while the full House object is sent as the JSON body.
     */
    @PUT("house/{house_id}")
    Call<ResponseWrapper<House>> putHouse(
            @Path("house_id") int houseId,
            @Body House house
    );

    @Multipart
    @POST("house/{house_id}/media")
    Call<ResponseWrapper<Model>> postHouseMedia(
            @Path("house_id") int houseId,
            @PartMap() Map<String, RequestBody> media);
}
