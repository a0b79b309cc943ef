/*
 * Declares one login operation that takes a username and password and returns a boolean.
 */
package com.brivitra.microservice.demo.account.api;

public interface ClientSecurity {

    boolean login(String username, String password);

}
