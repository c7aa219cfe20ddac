/* Stand-in for the Facebook login SDK: only the members this app calls. It contacts nothing. */
package com.facebook;

public class FacebookException extends RuntimeException {
}
