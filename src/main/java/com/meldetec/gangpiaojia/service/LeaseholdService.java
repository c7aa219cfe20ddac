/*
 * Fetches one leasehold by id, or the lists of leaseholds returned by the lessee and lessor
 * endpoints, through Retrofit.
 */
package com.meldetec.gangpiaojia.service;

import com.meldetec.gangpiaojia.service.model.Leasehold;
import com.meldetec.gangpiaojia.service.model.ResponseListWrapper;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface LeaseholdService
{
    /*
        Leasehold Module
     */
    @GET("leasehold/{leasehold_id}")
    Call<ResponseWrapper<Leasehold>> getLeasehold(@Path("leasehold_id") int leaseholdId);

    @GET("lessee/leasehold")
    Call<ResponseListWrapper<Leasehold>> getLesseeLeasehold();

    @GET("lessor/leasehold")
    Call<ResponseListWrapper<Leasehold>> getLessorLeasehold();
}
