/*
 * Creates components that contribute g_2 values. a() wraps one built from a fixed name and
 * version. b() builds it at resolution time by passing the container's Context to the extractor.
 */
package com.google.firebase.p;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

public class h_2 {

  public static n<?> a(String name, String version) {
    return n.g(g_2.a(name, version), g_2.class);
  }

  public static n<?> b(String name, a<Context> extractor) {
    n.b<g_2> builder =
        n.h(g_2.class);
    builder.b(u.i(Context.class));
    builder.e((container) -> g_2.a(name, extractor.a(container.e(Context.class))));
    return builder.c();
  }

  /** Extracts a version from the given object */
  public interface a<T> {
    /** Returns version for specified object */
    String a(T input);
  }
}
