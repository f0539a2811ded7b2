/*
 * Builds a space-separated string of pairs from g_2 entries, writing each as b() + '/' + c(). b()
 * returns a component description for i_2 whose factory builds d_2 from container.c(g_2.class) and
 * the shared e_2 instance. The constructor formats the injected set once, and a() appends pairs
 * from the registry's set, which is read on each call.
 */
package com.google.firebase.p;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i_2 {
  private final String a;
  private final e_2 a_5;

  public static n<i_2> b() {
    n.b<i_2> builder =
        n.a(i_2.class);
    builder.b(u.j(g_2.class));
    builder.e(
        (container) ->
            new d_2(
                container.c(g_2.class), e_2.a()));

    return builder.c();
  }

  d_2(Set<g_2> libraries, e_2 registry) {
    this.a = d(libraries);
    this.a_5 = registry;
  }

  private static String d(Set<g_2> libraries) {
    StringBuilder userAgentString = new StringBuilder();
    for (Iterator<g_2> iterator = libraries.iterator(); iterator.hasNext(); ) {
      g_2 version = iterator.next();
      userAgentString.append(version.b()).append('/').append(version.c());
      // The separator is written only when another entry follows, so entries (x, 1) and (y, 2)
      // give "x/1 y/2" with no trailing space.
      if (iterator.hasNext()) {
        userAgentString.append(' ');
      }
    }
    return userAgentString.toString();
  }

  @Override
  public String a() {
    if (a_5.b().isEmpty()) {
      return a;
    }
    return a + ' ' + d(a_5.b());
  }
}
