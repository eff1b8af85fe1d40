/*
 * Serializable station record whose identity is its code, compared without regard to case, and
 * which prints as its name.
 */
package com.alverio.metro.timings.models;

import java.io.Serializable;

public final class Station implements Serializable {
  
  public String code;
  public String name;
  public boolean isInterchange;
  public boolean isTerminal;
  public String landlineNumber;
  public String mobileNumber;
  public double latitude;
  public double longitude;
  public boolean hasParking;
  
  @Override
  public boolean equals(Object o) {
    // Codes "ab" and "AB" count as equal. This object's code must be non-null here.
    if (o instanceof Station && code.equalsIgnoreCase(((Station) o).code)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Lowercasing keeps hashes in line with equalsIgnoreCase, so equal stations land in the same
    // hash bucket.
    return code.toLowerCase().hashCode();
  }


  @Override
  public String toString() {
    // String conversion of a Station shows only its name.
    return name;
  }
}
