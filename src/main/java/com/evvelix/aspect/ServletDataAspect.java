/*
 * Declares an empty abstract class with no members.
 */
package com.evvelix.aspect;

public abstract class ServletDataAspect
{
}
