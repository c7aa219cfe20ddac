/*
 * Token returned by SMS code confirmation, together with its user and device ids.
 */
package com.meldetec.gangpiaojia.service.model;

public class AccessToken extends Model {

    public int id;
    public String access_token;
    public int user_id;
    public String device_id;
}
