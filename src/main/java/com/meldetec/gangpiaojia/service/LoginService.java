/*
 * Declares three Retrofit login calls, by phone and password, by Facebook token and by WeChat
 * code, each returning an AccessToken. The first two send JSON bodies built from the nested
 * classes, the WeChat call sends form fields, and every call includes the device id.
 */
package com.meldetec.gangpiaojia.service;

import com.meldetec.gangpiaojia.service.model.AccessToken;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LoginService
{
    @POST("login")
    Call<ResponseWrapper<AccessToken>> postLogin(@Body LoginByPassword loginByPassword);

    class LoginByPassword
    {
        /**
         * The fields are final, so a body cannot change once it is built.
         */
        public final String phone_no;
        public final String password;
        public final String device_id;

        public LoginByPassword(String phone_no, String password, String device_id)
        {
            this.phone_no = phone_no;
            this.password = password;
            this.device_id = device_id;
        }
    }

    @POST("login/facebook")
    Call<ResponseWrapper<AccessToken>> postLoginFacebook(@Body LoginByFacebook loginByFacebook);

    class LoginByFacebook
    {
        public String access_token;
        public String device_id;

        public LoginByFacebook(String access_token, String device_id)
        {
            this.access_token = access_token;
            this.device_id = device_id;
        }
    }

    /**
     * Form-encoded rather than JSON, so code and device_id arrive as form fields.
     */
    @FormUrlEncoded
    @POST("login/wechat")
    Call<ResponseWrapper<AccessToken>> postLoginWechat(
            @Field("code") String code,
            @Field("device_id") String device_id);
}
