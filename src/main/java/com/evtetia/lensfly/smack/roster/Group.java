package com.evtetia.lensfly.smack.roster;

/**
 * A named roster group, implemented by RosterGroup and RosterGroupReference.
 */
public abstract interface Group
{
  public abstract String getName();
}
