/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.melmeno.scannerpro;

public class MyAPPGlideModule {
}
