/*
 * Declares the Retrofit endpoints for appointments: paying a deposit, booking repairs and
 * viewings, contacting staff, listing the user's own appointments and uploading an appointment
 * photo. The nested classes are the JSON request bodies. Each one carries leasehold_id and packs
 * its form-specific details into a data map of strings, converting numbers with String.valueOf so
 * the server receives them as text. The deposit and repair calls return the resulting Appointment,
 * while the reserve, contact and media calls return a bare Model.
 */
package com.meldetec.gangpiaojia.service;

import com.meldetec.gangpiaojia.service.model.Appointment;
import com.meldetec.gangpiaojia.service.model.Model;
import com.meldetec.gangpiaojia.service.model.ResponseListWrapper;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface AppointmentService
{
    /*
         Appointment Module
     */
    @Headers("Content-Type: application/json")
    @POST("appointment/pay_deposit")
    Call<ResponseWrapper<Appointment>> postPayDeposit(@Body PayDeposit payDeposit);

    @Headers("Content-Type: application/json")
    @POST("appointment/repair")
    Call<ResponseWrapper<Appointment>> postRepair(@Body Repair repair);

    @Headers("Content-Type: application/json")
    @POST("appointment/reserve")
    Call<Model> postReserve(@Body Reserve reserve);

    @Headers("Content-Type: application/json")
    @POST("appointment/contact")
    Call<Model> postContactStaff(@Body ContactStaff contactStaff);

    @GET("my/appointment")
    Call<ResponseListWrapper<Appointment>> getMyAppointment();

    /**
     * Unlike the other bodies, the contact details go inside data rather than in top-level fields,
     * so the JSON is leasehold_id plus data holding name, contact_phone_no and wechat.
     */
    class PayDeposit
    {
        public int leasehold_id;
        public Map<String, String> data;

        public PayDeposit(
                int leasehold_id,
                String name,
                String contact_phone_no,
                String wechat)
        {
            this.leasehold_id = leasehold_id;

            this.data = new HashMap<>();
            this.data.put("name", name);
            this.data.put("contact_phone_no", contact_phone_no);
            this.data.put("wechat", wechat);
        }
    }

    class Repair
    {
        public int leasehold_id;
        public String name;
        public String phone_no;
        public String wechat;
        public Map<String, String> data;

        public Repair(
                int leasehold_id,
                String name,
                String phone_no,
                String wechat,
                String repair_item,
                String description,
                String primary_date,
                int primary_time_slot_id,
                String secondary_date,
                int secondary_time_slot_id)
        {
            this.leasehold_id = leasehold_id;
            this.name = name;
            this.phone_no = phone_no;
            this.wechat = wechat;

            // Both preferred date and slot pairs are sent. The slot ids become strings, so slot 3
            // is sent as "3".
            this.data = new HashMap<>();
            this.data.put("repair_item", repair_item);
            this.data.put("description", description);
            this.data.put("primary_date", primary_date);
            this.data.put("secondary_date", secondary_date);
            this.data.put("primary_time_slot_id", String.valueOf(primary_time_slot_id));
            this.data.put("secondary_time_slot_id", String.valueOf(secondary_time_slot_id));
        }
    }

    class Reserve
    {
        public int leasehold_id;
        public String name;
        public String phone_no;
        public String wechat;
        public Map<String, String> data;

        public Reserve(
                int leasehold_id,
                String name,
                String phone_no,
                String wechat,
                String visit_date,
                String rent_date,
                String preferred_room,
                float budget,
                int n_roommate)
        {
            this.leasehold_id = leasehold_id;
            this.name = name;
            this.phone_no = phone_no;
            this.wechat = wechat;

            this.data = new HashMap<>();
            this.data.put("visit_date", visit_date);
            this.data.put("rent_date", rent_date);
            // String.valueOf on a float always gives a decimal form: a budget of 4500f is sent as
            // "4500.0" and 4500.5f as "4500.5".
            this.data.put("budget", String.valueOf(budget));
            this.data.put("preferred_room", preferred_room);
            this.data.put("n_roommate", String.valueOf(n_roommate));
        }
    }

    class ContactStaff
    {
        public int leasehold_id;
        public String name;
        public String phone_no;
        public String wechat;
        public Map<String, String> data;

        public ContactStaff(
                int leasehold_id,
                String name,
                String phone_no,
                String wechat,
                String preferred_room,
                float budget,
                int n_roommate)
        {
            this.leasehold_id = leasehold_id;
            this.name = name;
            this.phone_no = phone_no;
            this.wechat = wechat;

            // Same shape as Reserve but without the visit and rent dates.
            this.data = new HashMap<>();
            this.data.put("budget", String.valueOf(budget));
            this.data.put("preferred_room", preferred_room);
            this.data.put("n_roommate", String.valueOf(n_roommate));
        }
    }


    /**
     * The part name closes its own quote and appends a filename, so the multipart header reads
     * name="photos[]"; filename="photo.jpg" and the server receives the part as a file under the
     * photos[] field.
     */
    @Multipart
    @POST("appointment/{appointment_id}/media")
    Call<Model> postAppointmentMedia(
            @Path("appointment_id") int appointmentId,
            @Part("photos[]\"; filename=\"photo.jpg\" ") RequestBody photo);
}
