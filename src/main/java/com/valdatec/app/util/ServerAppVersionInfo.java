/*
 * Declares an empty public class with no fields or methods.
 */
package com.valdatec.app.util;

public class ServerAppVersionInfo {

}
