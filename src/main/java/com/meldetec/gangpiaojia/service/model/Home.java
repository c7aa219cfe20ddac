/*
 * Home screen payload of carousel tags and transactions, with each list starting empty.
 */
package com.meldetec.gangpiaojia.service.model;

import java.util.ArrayList;
import java.util.List;

public class Home extends Model {

    public List<Tag> top_carousel = new ArrayList<>();
    public List<Transaction> transactions = new ArrayList<>();
}
