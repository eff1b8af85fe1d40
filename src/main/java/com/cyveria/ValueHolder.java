/*
 * Mutable holder for one public string value.
 */
package com.cyveria;

public final class ValueHolder {
    public String value;
}
