/*
 * Supplies a value of type T whenever a() is called.
 */
package com.google.firebase.n;

public interface b<T> {

  T a();
}
