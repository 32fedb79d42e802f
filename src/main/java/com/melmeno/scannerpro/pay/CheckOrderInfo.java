/*
 * Declares an empty class that has no fields or methods.
 */
package com.melmeno.scannerpro.pay;

public class CheckOrderInfo {

}
