/*
 * Envelope for single-item replies, holding a typed data payload and a string-to-string error map.
 */
package com.meldetec.gangpiaojia.service.model;

import java.util.HashMap;

public class ResponseWrapper<T> {

    public T data;
    public HashMap<String, String> error;

    public ResponseWrapper(T data) {
        this.data = data;
    }
}
