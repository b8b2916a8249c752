/*
 * Minimal contract for anything that exposes a group name.
 */
package com.evtetia.lensfly.smack.roster;

public interface Group
{
  public String getName();
}
