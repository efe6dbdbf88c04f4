// Replacement for outside code (org.corebounce.ui): JFace structured selection with a lead element, written from the plug-in's callers.
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.eclipse.jface.viewers.StructuredSelection;

public class LeadStructuredSelection extends StructuredSelection {
	public static final LeadStructuredSelection EMPTY_SELECTION = new LeadStructuredSelection(Collections.emptyList());

	private final Object leadElement;

	public LeadStructuredSelection(Collection<?> elements) {
		this(elements, null);
	}

	/** The lead element is kept only if it is one of the elements. */
	public LeadStructuredSelection(Collection<?> elements, Object leadElement) {
		super(new ArrayList<Object>(elements));
		this.leadElement = leadElement != null && elements.contains(leadElement) ? leadElement : null;
	}

	public Object getLeadElement() {
		return leadElement;
	}

	/** A new, modifiable set of the elements, in selection order. */
	public Set<Object> toSet() {
		return new LinkedHashSet<Object>(toList());
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o))
			return false;
		Object otherLead = o instanceof LeadStructuredSelection ? ((LeadStructuredSelection) o).leadElement : null;
		return Objects.equals(leadElement, otherLead);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + Objects.hashCode(leadElement);
	}
}
