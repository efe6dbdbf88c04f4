/*
 * Gives a string form that is only the "Statistics:" heading.
 */
package com.talmetra.cemodel;

public class CEModelElementStatistics
{
    @Override
    public String toString()
    {
        return "Statistics:";
    }

}
