/*
 * Bill for a lease, with a type, an integer amount, the billing month and year, a date string, and
 * receipt and photo images.
 */
package com.meldetec.gangpiaojia.service.model;

public class Bill extends Model {

    public int id;
    public Image receipt;
    public Image photo;
    public String type;
    public int amount;
    public int bill_month;
    public int bill_year;
    public String date;
    public Lease lease;

}
