/*
 * Deprecated interface with one method, a, that returns g<a>.
 */
package com.google.firebase.e;

import com.google.android.gms.f.g;
import com.google.firebase.a.a;

@Deprecated
public interface b {

  g<a> a();

}
