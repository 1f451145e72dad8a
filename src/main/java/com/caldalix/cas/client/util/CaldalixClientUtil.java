/*
 * Empty utility class with no members.
 */
package com.caldalix.cas.client.util;

public class CaldalixClientUtil {
}
