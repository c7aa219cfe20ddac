/*
 * Account record returned by several verify endpoints, with names, contact details, token, avatar,
 * score balance and a document verification flag.
 */
package com.meldetec.gangpiaojia.service.model;

public class User extends Model {

    public int id;
    public String name_en;
    public String name_zh;
    public String email;
    public String role;
    public String country_code;
    public String contact_phone_no;
    public String local_number;
    public String device_id;
    public String access_token;
    public Image avatar;
    public int score_balance;
    public int user_id;
    public boolean doc_verified = false;

    /**
     * Returns only name_en, so a user with just name_zh set gets null.
     */
    public String getName() {
        return this.name_en;
    }
}
