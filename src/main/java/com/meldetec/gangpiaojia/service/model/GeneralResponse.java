/*
 * Reply whose data is read as a flat map of string keys to string values.
 */
package com.meldetec.gangpiaojia.service.model;

import java.util.HashMap;

public class GeneralResponse extends Model {

    public HashMap<String, String> data;
}
