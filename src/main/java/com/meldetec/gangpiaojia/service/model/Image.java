/*
 * Media entry with an id, a type, a URL and a media_data string.
 */
package com.meldetec.gangpiaojia.service.model;

public class Image extends Model {

    public int id;
    public String type;
    public String url;
    public String media_data;
}
