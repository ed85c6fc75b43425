/*
 * Holds a single field, a two-element int array whose elements start at zero.
 */
package com.evvelix.aspect;

class TestData {
    int[] intArr = new int[2];
}
