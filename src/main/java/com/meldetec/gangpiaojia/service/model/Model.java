/*
 * Base of the payload classes, adding an integer status that subclasses inherit and Gson
 * serializes.
 */
package com.meldetec.gangpiaojia.service.model;

public class Model {

    public int status;
}
