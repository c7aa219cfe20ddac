/*
 * Retrofit endpoints under verify/ for sending an SMS code, confirming it, setting a password and
 * reading the verification status. Each takes a small body class whose public fields become the
 * JSON keys.
 */
package com.meldetec.gangpiaojia.service;

import com.meldetec.gangpiaojia.service.model.AccessToken;
import com.meldetec.gangpiaojia.service.model.Model;
import com.meldetec.gangpiaojia.service.model.ResponseWrapper;
import com.meldetec.gangpiaojia.service.model.User;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface VerifyService {

    @POST("verify/send")
    Call<ResponseWrapper<User>> postSendSMS(@Body SendSMS formSendSMSCode);

    /**
     * Uses the same path as the overload above. Java picks the method from the argument's static
     * type, so a SendSMSWithUserId held in a SendSMS variable goes through the first one.
     */
    @POST("verify/send")
    Call<ResponseWrapper<User>> postSendSMS(@Body SendSMSWithUserId sendSMSWithUserId);

    /**
     * On success the payload is an AccessToken.
     */
    @POST("verify/confirm")
    Call<ResponseWrapper<AccessToken>> postVerifySMSCode(@Body VerifySMSCode formVerifySMSCode);

    @POST("verify/set_password")
    Call<ResponseWrapper<User>> postSetPassword(@Body SetPassword formSetPassword);

    /**
     * Sends no body; the reply's data is read only as Model, which keeps just status.
     */
    @GET("verify/status")
    Call<ResponseWrapper<Model>> getVerifyStatus();

    class SendSMS {

        public String phone_no;

        public SendSMS (String phoneNo) {
            this.phone_no = phoneNo;
        }
    }

    class SendSMSWithUserId extends SendSMS {

        /**
         * Written beside the inherited phone_no when Gson serializes this class.
         */
        public int user_id;

        public SendSMSWithUserId(String phoneNo, int userId) {
            super(phoneNo);
            this.user_id = userId;
        }
    }

    class VerifySMSCode {

        public String code;
        public String device_id;
        public String phone_no;

        public VerifySMSCode (String smsCode, String deviceId, String phoneNo) {
            this.code = smsCode;
            this.device_id = deviceId;
            this.phone_no = phoneNo;
        }
    }

    class SetPassword {

        public String password;

        public SetPassword (String password) {
            this.password = password;
        }
    }
}
