/*
 * Permission name constants, each prefixed with this package's name, for code that needs these
 * permission strings.
 */
package net.elnolor.sundaysunandroidreplica;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "net.elnolor.sundaysunandroidreplica.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE = "net.elnolor.sundaysunandroidreplica.permission.RECEIVE_ADM_MESSAGE";
  }
}
