// Replacement for outside code (org.corebounce.ui): element and lead-element access on JFace selections, written from the plug-in's callers.
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class SelectionUtilities {
	private SelectionUtilities() {
	}

	private static List<?> list(ISelection selection) {
		if (selection instanceof IStructuredSelection)
			return ((IStructuredSelection) selection).toList();
		return new ArrayList<Object>();
	}

	/** A new, modifiable set of the selection's elements, in selection order. */
	public static Set<Object> elements(ISelection selection) {
		return new LinkedHashSet<Object>(list(selection));
	}

	/** The lead element of a {@link LeadStructuredSelection}, else the first element. */
	public static Object leadElement(ISelection selection) {
		if (selection instanceof LeadStructuredSelection)
			return ((LeadStructuredSelection) selection).getLeadElement();
		if (selection instanceof IStructuredSelection)
			return ((IStructuredSelection) selection).getFirstElement();
		return null;
	}

	/** The first element of the given type, or null. */
	public static <T> T firstElement(ISelection selection, Class<T> type) {
		for (Object element : list(selection))
			if (type.isInstance(element))
				return type.cast(element);
		return null;
	}

	/** The selection as a {@link LeadStructuredSelection}, without the elements that are instances of the excluded types. */
	public static LeadStructuredSelection toLeadStructuredSelection(ISelection selection, Class<?>... excluded) {
		List<Object> elements = new ArrayList<>();
		for (Object element : list(selection)) {
			boolean keep = true;
			for (Class<?> type : excluded)
				if (type.isInstance(element)) {
					keep = false;
					break;
				}
			if (keep)
				elements.add(element);
		}
		if (selection instanceof LeadStructuredSelection && elements.size() == ((LeadStructuredSelection) selection).size())
			return (LeadStructuredSelection) selection;
		return new LeadStructuredSelection(elements, leadElement(selection));
	}
}
