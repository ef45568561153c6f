/*
 * Declares an empty final class with no members or behavior.
 */
package com.mivorio.dev455392.app803231;

public final class EmptyHolder
{
}
