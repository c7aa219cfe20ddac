/*
 * House listing with room counts, areas, address, contact details, media, nearby institutions,
 * furniture and the leaseholds inside it.
 */
package com.meldetec.gangpiaojia.service.model;

import java.util.ArrayList;
import java.util.List;

public class House extends Model {

    public int id;
    public String type;
    /**
     * The initial empty lists remain when the JSON omits the key, so callers can iterate them; an
     * explicit JSON null still replaces them.
     */
    public List<Leasehold> leaseholds = new ArrayList<>();
    public List<Image> photos = new ArrayList<>();
    public int n_toilet;
    public int n_bathroom;
    public int n_floor;
    public Address address;
    public int n_room;
    public int n_living_room;
    public int n_capacity;
    public String description;
    public String contact_person;
    public String contact_phone_no;
    public List<Tag> institutions_nearby = new ArrayList<>();
    /**
     * Tag objects and their id fields are separate fields, so setting one does not update the
     * other.
     */
    public Tag face_direction;
    public int face_direction_id;
    public List<Integer> institution_nearby_ids = new ArrayList<>();
    public boolean has_furniture = false;
    public List<Tag> furnitures = new ArrayList<>();
    public List<Integer> furnitures_ids = new ArrayList<>();
    public List<Image> videos = new ArrayList<>();
    public String title;
    public float area;
    public float gross_area;
    public boolean is_approved = false;
    public boolean has_report = false;
    public int n_star = 0;
    public Tag institution_nearby;
}
