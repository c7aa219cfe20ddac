/*
 * Declares the Retrofit endpoints for shared data: tag groups, the home screen, leasehold search,
 * house details and the app version check.
 */
package com.meldetec.gangpiaojia.service;

import com.meldetec.gangpiaojia.service.model.GeneralResponse;
import com.meldetec.gangpiaojia.service.model.Home;
import com.meldetec.gangpiaojia.service.model.House;
import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.service.model.ResponseListWrapper;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.TagGroup;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GeneralService
{
    /*
        General
    */
    @GET("tag/group/furniture,annual_income_group,bill_type,city,city_hk,country,degree,district_hk,district,face_direction,furniture,followup_status,house_facility,institution,province,state,repair_time_slot")
    Call<ResponseWrapper<TagGroup>> getTagGroup();

    @GET("home")
    Call<ResponseWrapper<Home>> getHome();

    /**
     * Every filter is a boxed type or a String, and Retrofit leaves out any query parameter whose
     * value is null, so passing null drops that filter. For example, setting only city_id 5 and
     * page 2 gives search?city_id=5&page=2.
     */
    @GET("search")
    Call<ResponseListWrapper<Leasehold>> getSearch(
            @Query("type") String type,
            @Query("face_direction_id") Integer face_direction_id,
            @Query("city_id") Integer city_id,
            @Query("district_id") Integer district_id,
            @Query("institution_nearby_id") String institution_nearby_id,
            @Query("n_room") Integer n_room,
            @Query("rent_ceiling") Integer rent_ceiling,
            @Query("rent_floor") Integer rent_floor,
            @Query("sort") String sort,
            @Query("title") String title,
            @Query("page") Integer page);

    /**
     * Same path and result type as HouseService.getHouse.
     */
    @GET("house/{house_id}")
    Call<ResponseWrapper<House>> getHouse(@Path("house_id") int houseId);

    @POST("meta/app/version")
    Call<GeneralResponse> postAppVersion(@Body AppVersion appVersion);

    class AppVersion
    {
        public String version;
        public String platform;

        /**
         * platform is fixed to "android", so only the version string varies per call.
         */
        public AppVersion(String version)
        {
            this.version = version;
            this.platform = "android";
        }

    }
}
