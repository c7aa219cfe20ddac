/*
 * Payment reference holding only an id beside the inherited status.
 */
package com.meldetec.gangpiaojia.service.model;

public class Payment extends Model {
    public int id;
}
