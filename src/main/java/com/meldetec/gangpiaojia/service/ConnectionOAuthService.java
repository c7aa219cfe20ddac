/*
 * Empty interface that declares no endpoints, fields or methods.
 */
package com.meldetec.gangpiaojia.service;

public interface ConnectionOAuthService
{
}
