/*
 * Links a Facebook or WeChat account to the user, each call returning the updated User. Facebook
 * sends its access token as a JSON body, and WeChat sends its code as a form field.
 */
package com.meldetec.gangpiaojia.service;

import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ConnectOAuthService
{
    @POST("connect/facebook")
    Call<ResponseWrapper<User>> postConnectFacebook(@Body ConnectFacebook connectFacebook);

    class ConnectFacebook
    {
        public String access_token;

        public ConnectFacebook(String access_token)
        {
            this.access_token = access_token;
        }
    }

    @FormUrlEncoded
    @POST("connect/wechat")
    Call<ResponseWrapper<User>> postConnectWechat(@Field("code") String code);
}
