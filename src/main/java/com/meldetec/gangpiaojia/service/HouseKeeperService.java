/*
 * Declares the Retrofit endpoints a housekeeper uses for a leasehold: listing its repair
 * appointments, and creating, updating, listing and paying its bills.
 */
package com.meldetec.gangpiaojia.service;

import com.meldetec.gangpiaojia.service.model.Appointment;
import com.meldetec.gangpiaojia.service.model.Bill;
import com.meldetec.gangpiaojia.service.model.Payment;
import com.meldetec.gangpiaojia.service.model.ResponseListWrapper;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface HouseKeeperService
{
    /*
        Housekeeper Module
    */
    @GET("leasehold/{leasehold_id}/repair")
    Call<ResponseListWrapper<Appointment>> getRepairAppointments(@Path("leasehold_id") int leaseholdId);

    /**
     * Each field travels as its own multipart part, built by the caller as a RequestBody. The
     * photo and receipt part names carry an added filename, so the server receives them as files.
     * Retrofit skips any part whose value is null.
     */
    @Multipart
    @POST("bill")
    Call<ResponseWrapper<Bill>> postCreateBill(
            @Part("leasehold_id") RequestBody leasehold_id,
            @Part("type") RequestBody type,
            @Part("bill_year") RequestBody bill_year,
            @Part("bill_month") RequestBody bill_month,
            @Part("photo\"; filename=\"photo.jpg\" ") RequestBody photo,
            @Part("receipt\"; filename=\"receipt.jpg\" ") RequestBody receipt);

    /**
     * Takes the same parts as postCreateBill; the bill being changed is named by bill_id in the
     * path.
     */
    @Multipart
    @POST("bill/{bill_id}")
    Call<ResponseWrapper<Bill>> postUpdateBill(
            @Path("bill_id") int billId,
            @Part("leasehold_id") RequestBody leasehold_id,
            @Part("type") RequestBody type,
            @Part("bill_year") RequestBody bill_year,
            @Part("bill_month") RequestBody bill_month,
            @Part("photo\"; filename=\"photo.jpg\" ") RequestBody photo,
            @Part("receipt\"; filename=\"receipt.jpg\" ") RequestBody receipt);

    @GET("leasehold/{leasehold_id}/bill")
    Call<ResponseListWrapper<Bill>> getLeaseholdBill(@Path("leasehold_id") int leaseholdId);

    /**
     * Form-encoded, and amount is an int, so only whole amounts can be sent.
     */
    @FormUrlEncoded
    @POST("bill/{bill_id}/pay")
    Call<ResponseWrapper<Payment>> postPayBill(@Path("bill_id") int billId, @Field("amount") int amount);
}
