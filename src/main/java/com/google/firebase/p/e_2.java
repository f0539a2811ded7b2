/*
 * Keeps one lazily created e_2, built under double-checked locking on a volatile field, plus a set
 * of g_2 that b() returns as an unmodifiable view.
 */
package com.google.firebase.p;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class e_2 {
  // Lazily initialized singleton
  private static volatile e_2 a;

  private final Set<g_2> a_5 = new HashSet<>();

  e_2() {}

  public static e_2 a() {
    e_2 result = a;
    if (result == null) {
      synchronized (e_2.class) {
        result = a;
        if (result == null) {
          a = result = new e_2();
        }
      }
    }
    return result;
  }

  Set<g_2> b() {
    synchronized (a_5) {
      return Collections.unmodifiableSet(a_5);
    }
  }
}
