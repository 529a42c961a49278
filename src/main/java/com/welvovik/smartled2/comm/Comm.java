/*
 * Declares a public class that has no fields or methods.
 */
package com.welvovik.smartled2.comm;

public class Comm {

}
