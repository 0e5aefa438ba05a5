/*
 * Declares an empty public class with no fields or methods.
 */
package com.caltator.pdf;

public class PageEvent {
}
