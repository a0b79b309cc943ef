/*
 * Looks up a greeting text by its numeric id for GreetingController.
 */
package com.brivitra.microservice.example;

/**
 * 问候语查询
 */
public interface GreetingMapper {

    String findText(int id);
}
