/*
 * Final subclass of d_2 whose protected constructor passes null upward.
 */
package com.google.firebase.e.a;

import com.google.firebase.d_2;

public final class a extends d_2 {

  protected a() {
    super(null);
  }
}
