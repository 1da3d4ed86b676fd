/*
 * Lists the four screen corners, plus None for no corner.
 */
package com.ellevan.library;

public enum TimePosition {
	None,
	Top_Left,
	Top_Right,
	Bottom_Left,
	Bottom_Right
}
