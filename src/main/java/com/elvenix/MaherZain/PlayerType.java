/*
 * An enum with a single constant.
 */
package com.elvenix.MaherZain;

/** How the player reaches its tracks. */
public enum PlayerType
{
	STREAM
}
