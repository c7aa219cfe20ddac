/*
 * Address with integer region ids beside optional Tag objects, up to four free-text lines, street
 * details and coordinates; an id or coordinate missing from the JSON reads as 0.
 */
package com.meldetec.gangpiaojia.service.model;

public class Address extends Model {

    public int id;
    public int country_id;
    public Tag country;
    public int province_id;
    public Tag province;
    public int city_id;
    public Tag city;
    public int district_id;
    public Tag district;
    public int state_id;
    public Tag state;
    public String line1;
    public String line2;
    public String line3;
    public String line4;
    public String street;
    public String estate;
    public String flat;
    public String floor;
    public double latitude;
    public double longitude;
}
