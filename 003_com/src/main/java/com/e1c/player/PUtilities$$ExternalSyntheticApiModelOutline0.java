/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.e1c.player;

public final class PUtilities$$ExternalSyntheticApiModelOutline0 {}
