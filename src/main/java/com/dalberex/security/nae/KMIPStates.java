package com.dalberex.security.nae;

/**
 * Used as part of key creation parameters to indicate the key's initial state.
 *
 */
public enum KMIPStates {
  /** Key is pre-active when created */
  PreActive("Pre-Active", 1),

  /** Key is active when created */
  Active("Active", 2),

  /** Key is deactivated */
  Deactivated("Deactivated", 3),

  /** Key has been compromised */
  Compromised("Compromised", 4),

  /** Key is destroyed */
  Destroyed("Destroyed", 5),

  /** Key is destroyed and has been compromised */
  DestroyedCompromised("Destroyed Compromised", 6);

  /** Name of state */
  String printName;

  /** Value associated with state */
  long value;

  /** Constructor */
  private KMIPStates(String name, long value) {
    // Values run 1 through 6 in declaration order. printName is what toString() returns, e.g.
    // "Destroyed Compromised" for DestroyedCompromised.
    this.value = value;
    printName = name;
  }

  /**
   * Return print name of state, e.g. "Active"
   */
  @Override
  public String toString() {
    return printName;
  }

  public String getPrintName() {
    return printName;
  }

  public long getValue() {
    return value;
  }
}
