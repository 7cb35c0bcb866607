/*
 * Stand-in for Binding of the databoard library, which cannot be had here:
 * only the members that this project calls.
 */
package org.daldaren.databoard.binding;

public class Binding {
}
