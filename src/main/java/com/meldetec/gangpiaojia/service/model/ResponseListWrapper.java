/*
 * Envelope for list replies: the items in data plus pagination values as strings.
 */
package com.meldetec.gangpiaojia.service.model;

import java.util.HashMap;
import java.util.List;

public class ResponseListWrapper<T> {

    public List<T> data;
    public HashMap<String, String> pagination;
}
