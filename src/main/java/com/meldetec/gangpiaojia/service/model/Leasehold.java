/*
 * Rentable unit within a House, holding rent, deposit, prepaid, media, furniture, lessor and
 * roommate hometown, degree and institution fields, and availability flags.
 */
package com.meldetec.gangpiaojia.service.model;

import java.util.ArrayList;
import java.util.List;

public class Leasehold extends Model {

    public int id;

    public int prepaid;
    public String title;
    public House house;
    public String description;
    /**
     * Unlike in House, these lists have no initial value, so they stay null unless set or present
     * in the JSON.
     */
    public List<Image> photos;
    public float rent;
    public List<Tag> room_furnitures;
    public int deposit;
    public String additional_service;
    public int electricity_bill_id;
    public int water_bill_id;
    public int internet_bill_id;
    public int gas_bill_id;
    public List<Image> videos;
    public float area;
    public int room_capacity;

    public List<Integer> room_furnitures_ids;
    public int face_direction_id;
    public Tag face_direction;
    public Address lessor_hometown;
    public Address roommate_hometown;

    public int lessor_degree_id;
    public int roommate_degree_id;
    public Tag roommate_degree;
    public int lessor_institution_id;
    public int roommate_institution_id;

    public int house_id;
    public boolean is_available = false;
    public boolean is_editable = true;
    /**
     * A boxed Boolean, so it can take null from the JSON, and unboxing it then throws.
     */
    public Boolean pay_monthly = false;
    public Lease lease = null;

    /**
     * Not marked transient, so Gson writes these along with the other fields whenever a Leasehold
     * is serialized.
     */
    public String videoUriStr = null;
    public List<String> imgUriStrs = new ArrayList<>();

    public String type = null;
}
