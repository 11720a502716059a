package com.google.b.d;

import com.google.b.b.a.h;
import com.google.b.b.u;

final class b extends u {
  @Override
  public void a(a in) {
    if (in instanceof h) {
      h reader = (h) in;
      reader.o();
      return;
    }

    int p = in.i;
    if (p == 0) {
      p = a.access$1400(in);
    }
    // Turn a pending name token into the matching string value token.
    if (p == 13) {
      in.i = 9;
    } else if (p == 12) {
      in.i = 8;
    } else if (p == 14) {
      in.i = 10;
    } else {
      throw new IllegalStateException("Expected a name but was " + in.f()
          + "  at line " + in.v() + " column " + in.w()
          + " path " + in.q());
    }
  }
}
