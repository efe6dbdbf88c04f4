/*
 * Empty marker interface; implementing it adds no methods.
 */
package com.talmetra.cemodel;

public interface ICEMergeableLayer {

}
