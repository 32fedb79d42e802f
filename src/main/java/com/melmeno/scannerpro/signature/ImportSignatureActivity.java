/*
 * Declares a public class in this package that has no fields, constructors or methods.
 */
package com.melmeno.scannerpro.signature;

public class ImportSignatureActivity {}
