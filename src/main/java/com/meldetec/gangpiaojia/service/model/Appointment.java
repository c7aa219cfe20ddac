/*
 * Appointment tied to a leasehold and a payment, with a nested data object holding a repair item
 * and a description.
 */
package com.meldetec.gangpiaojia.service.model;

public class Appointment extends Model {

    public int id;
    public String type;
    public Leasehold leasehold;
    public Payment payment;
    public String created_at;
    public Data data;

    public class Data {

        public String repair_item;
        public String description;
    }
}
