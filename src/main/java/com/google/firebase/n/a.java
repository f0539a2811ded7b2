/*
 * Interface through which a handler receives a provider of T values.
 */
package com.google.firebase.n;

public interface a<T> {

  void b(a_2<T> handler);

  public interface a_2<T> {

    void a(b<T> provider);
  }
}
