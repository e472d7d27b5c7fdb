/*
 * Holds the full name string of the app's C2D_MESSAGE permission.
 */
package com.garvelia.wordcraft;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.garvelia.wordcraft.permission.C2D_MESSAGE";
  }
}
