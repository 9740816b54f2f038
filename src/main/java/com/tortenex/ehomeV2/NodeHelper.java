/*
 * Declares NodeHelper, a class with no fields or methods.
 */
package com.tortenex.ehomeV2;

public class NodeHelper {
}
