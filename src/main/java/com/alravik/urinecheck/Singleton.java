/*
 * Holds one eagerly created ColorDetector that GetInstance returns; the private constructor
 * prevents instantiation.
 */
package com.alravik.urinecheck;

public class Singleton {

    private Singleton() {

    }

    private static final ColorDetector instance = new ColorDetector();

    public static ColorDetector GetInstance() {

        return instance;

    }

}
