/*
 * Transaction linking a user and a leasehold, with the leasehold held both as an id and as an
 * object.
 */
package com.meldetec.gangpiaojia.service.model;

public class Transaction extends Model {

    public int id;
    public int user_id;
    public int leasehold_id;
    public Leasehold leasehold;
}
