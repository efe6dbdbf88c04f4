/*
 * Deprecated journal container with three deprecated members, an initial shape symbol, a rule file
 * and a seed, which default to empty strings and zero. Neither constructor reads the journal.
 */
package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

@Deprecated
@CEContainer
public class CEDerivationAttributes {

    @CEMember
    @Deprecated
    public String initialShapeSymbol = "";

    @CEMember
    @Deprecated
    public String ruleFile = "";

    @CEMember
    @Deprecated
    public int seed = 0;

    public CEDerivationAttributes(CEJournal journal) {
	}

    public CEDerivationAttributes() {
	}
}
