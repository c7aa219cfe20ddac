/*
 * Selectable option or category with an id, code, name, images and a parent id.
 */
package com.meldetec.gangpiaojia.service.model;

public class Tag extends Model {

    public int parent_id;
    public int id = 0;
    public String code;
    public String name;
    public Image image;
    public Image icon;
    public boolean has_children = false;
    public String external_url;

    /**
     * Gives name a non-null starting value, which stays when the JSON omits it.
     */
    public Tag(){
        this.id = 0;
        this.name = "";
    }
}
