/*
 * Declares Retrofit calls for user actions: applying as a paying agent, buying leasehold documents
 * or score, promoting a leasehold and reporting an app share. Buying score returns a Payment, and
 * promoting returns a wrapped Model; named status values for the promote response sit alongside
 * these calls.
 */
package com.meldetec.gangpiaojia.service;

import com.meldetec.gangpiaojia.service.model.GeneralResponse;
import com.meldetec.gangpiaojia.service.model.Model;
import com.meldetec.gangpiaojia.service.model.Payment;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface MyActionService
{
    /*
        My Action
    */
    @Headers("Content-Type: application/json")
    @POST("my/action/apply_paying_agent")
    Call<Model> postApplyPayingAgent(@Body ResponseWrapper<ApplyPayingAgent> body);

    /**
     * Payload for the paying-agent call. It is sent inside a ResponseWrapper, so the JSON nests
     * these fields within that wrapper's shape rather than placing them at the top level.
     */
    class ApplyPayingAgent
    {
        public String address;
        public String email;
        public String lessor_bank_account;
        public String lessor_bank_name;
        public String name;
        public String phone_no;

        public ApplyPayingAgent(
                String address,
                String email,
                String lessor_bank_account,
                String lessor_bank_name,
                String name,
                String phone_no)
        {
            this.address = address;
            this.email = email;
            this.lessor_bank_account = lessor_bank_account;
            this.lessor_bank_name = lessor_bank_name;
            this.name = name;
            this.phone_no = phone_no;
        }
    }

    @FormUrlEncoded
    @POST("my/action/buy_leasehold_docs")
    Call<GeneralResponse> postBuyLeaseholdDocs(@Field("leasehold_id") int leaseholdId);

    @FormUrlEncoded
    @POST("my/action/buy_score")
    Call<ResponseWrapper<Payment>> postBuyScore(@Field("amount") int amount);

    /**
     * Interface fields are implicitly public static final. These three name status values for the
     * promote call: 200 for success, 300 for already promoted and 400 for not enough score.
     */
    public static final int PROMOTE_LEASEHOLD_RESP_STATUS_OK = 200;
    public static final int PROMOTE_LEASEHOLD_RESP_STATUS_ERROR_ALREADY_PROMOTED = 300;
    public static final int PROMOTE_LEASEHOLD_RESP_STATUS_ERROR_NOT_ENOUGH_SCORE = 400;

    @FormUrlEncoded
    @POST("my/action/promote_leasehold")
    Call<ResponseWrapper<Model>> postPromoteLeasehold(
            @Field("leasehold_id") int leaseholdId,
            @Field("type") String type);

    /**
     * Sends no body or parameters.
     */
    @POST("my/action/share_app")
    Call<GeneralResponse> postShareApp();
}
