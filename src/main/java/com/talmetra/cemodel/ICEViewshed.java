/*
 * Deprecated empty interface with no members.
 */
package com.talmetra.cemodel;

@Deprecated
public interface ICEViewshed
{
}
