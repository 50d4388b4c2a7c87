package com.britevio.shared.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class StatComparator {

  /**
   * Returns the keys sorted ascending by their value, or descending when sortType is
   * "DESCENDING". Keys with equal values keep key-set order (reversed for descending).
   */
  public static List<String> sortMapByValue(final Map<String, Integer> map, final String sortType) {
    List<String> keys = new ArrayList<String>(map.keySet());
    Collections.sort(keys, Comparator.comparing(map::get, Comparator.nullsLast(Comparator.naturalOrder())));
    if ("DESCENDING".equals(sortType)) {
      Collections.reverse(keys);
    }
    return keys;
  }
}
