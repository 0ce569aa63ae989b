/*
 * Final class a_2 implementing the nested c_2.c interface with no members.
 */
package com.google.firebase.e;

import com.google.firebase.c_2;

public final class a_2 implements c_2.c {}
