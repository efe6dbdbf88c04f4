/*
 * Holds an object's string-keyed attribute values in one field, marked as a journaled member of a
 * container class.
 */
package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.Map;

import org.corebounce.collections.IdentityHashMap;

/** Journaled attribute map of an object. */
@Deprecated
@CEContainer
public final class CEObjectAttributes {
    @CEMember
    Map<String, Object> attributes = new IdentityHashMap<>(2);

    /**
     * The journal argument is unused; both constructors leave the field at its initial empty map.
     */
    public CEObjectAttributes(CEJournal asLoad) {
    }

    public CEObjectAttributes() {
    }
}
