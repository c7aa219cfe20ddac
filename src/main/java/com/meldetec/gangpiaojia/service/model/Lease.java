/*
 * Lease linking a user to a leasehold, with dates and timestamps kept as strings.
 */
package com.meldetec.gangpiaojia.service.model;

public class Lease extends Model {

    public int id;
    public String remarks;
    public String start_date;
    public String end_date;
    public String type;
    public int user_id;
    public int leasehold_id;
    public String updated_at;
    public String created_at;
}
