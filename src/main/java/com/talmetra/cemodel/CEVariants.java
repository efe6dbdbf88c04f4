/*
 * Holds a model's ordered list of variants, the active variant and a flag for showing shared
 * (default) objects. Each change is written into one map in the model's data under the VARIANTS
 * key, and the matching adaptable field is told to update. init rebuilds state from that same map.
 * Changes to the active variant or the flag also prune the current selection of objects that
 * became hidden. isVisible is the central visibility test; it walks derived objects back to their
 * variant-carrying source.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IShapeTree;
import com.esri.prt.clients.ce.IVariantObject;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.caf.AdaptableField;
import org.corebounce.ui.LeadStructuredSelection;
import org.corebounce.util.NamePreparator;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.services.IDisposable;

public class CEVariants extends AdaptableHelper implements IDisposable {
	
	/**
	 * Model data key of the persisted map; ACTIVE, VARIANT_LIST and DEFAULT_OBJECTS_VISIBLE are
	 * the keys inside it.
	 */
	private static final String VARIANTS = "VARIANTS";
	private static final String ACTIVE = "ACTIVE";

	private static final String VARIANT_LIST = "VARIANT_LIST";
	
	private static final String DEFAULT_NAME = "Default Objects";

	public static final String SHOW_ACTIVE = "Show active variant";
	public static final String NAMES = "NAMES";
	public static final String ACTIVE_VARIANT_NAMES_INDEX = "ACTIVE_VARIANT_NAMES_INDEX";

	public static final String DEFAULT_OBJECTS_VISIBLE = "DEFAULT_OBJECTS_VISIBLE";

	public static final int UNSHARED_BIT = 0;
	public static final long UNSHARED_MASK = 1L << UNSHARED_BIT;
	/**
	 * Never stored in the variants list; code represents it as list index -1 and names index 0.
	 */
	public static final CEVariant DEFAULT_VARIANT = new CEVariant(DEFAULT_NAME, null, UNSHARED_BIT);
	
	/**
	 * Matches the 64 bits of the long variant mask; with bit 0 reserved, at most 63 variants fit.
	 */
	public static final int MAX_NUMBER_OF_VARIANTS = 64;
	
	/**
	 * Palette cycled by getColorProposal.
	 */
	private static final RGB[] DEFAULT_COLORS = new RGB[] {
			new RGB(0xC0, 0xDE, 0xFA),
			new RGB(0xFC, 0xD8, 0xA4),
			new RGB(0xC3, 0xE4, 0xAD),
			new RGB(0xFF, 0x90, 0x8A),
			new RGB(0xB6, 0xAD, 0xFF),
			new RGB(0xFB, 0xEC, 0x79),
			new RGB(0x78, 0xEE, 0xD6),
			new RGB(0xFF, 0xB2, 0xCF),
		};
 	
	private final CEModel model;
	
	private List<CEVariant> variants;
	
	private CEVariant activeVariant = DEFAULT_VARIANT;
	
	private boolean defaultObjectsVisible = true;
	
	public CEVariants(CEModel model) {
		this.model = model;
		init();
	}
	
	/**
	 * Restores state saved by storeData. Stored list index -1 (the default variant) fails the
	 * range check and leaves DEFAULT_VARIANT active; a missing map or list starts empty.
	 */
	private void init() {
		Map data = model.getData(CEVariants.class, VARIANTS);
		if (data != null) {
			variants = (List<CEVariant>) data.get(VARIANT_LIST);
			Integer active = (Integer)data.get(ACTIVE);
			if (active != null && active >= 0 && active < variants.size()) {
				activeVariant = variants.get(active);
			}
			Boolean visible = (Boolean)data.get(DEFAULT_OBJECTS_VISIBLE);
			if (visible != null) 
				defaultObjectsVisible = visible;
		}
		if (variants == null) variants = new ArrayList<CEVariant>();
	}

	/**
	 * Index 0 is the default variant and index i is variants[i-1], the same scheme as the
	 * names-index accessors.
	 */
	@AdaptableField(name = NAMES)
	public List<String> getNamesWithDefault() {
		List<String> names = new ArrayList<String>(MAX_NUMBER_OF_VARIANTS);
		names.add(DEFAULT_NAME);
		addNames(names);
		return names;
	}

	private void addNames(List<String> names) {
		for (CEVariant variant: variants) names.add(variant.getName());
	}

	public CEVariant getActiveVariant() {
		return activeVariant;
	}
	
	public void setActiveVariant(CEVariant variant) {
		activeVariant = variant;
		// DEFAULT_VARIANT stores -1 because it is not in the list.
		storeData(ACTIVE, variants.indexOf(variant));
		getFieldInfo(ACTIVE_VARIANT_NAMES_INDEX).update();
		filterSelection();
	}
	
	public CEVariant getVariantFromNamesIndex(int index) {
		if (index > 0 && index <= variants.size()) return variants.get(index - 1); 
		return DEFAULT_VARIANT; 
	}
	
	@AdaptableField(name = ACTIVE_VARIANT_NAMES_INDEX)
	public int getActiveVariantNamesIndex() {
		// indexOf returns -1 for the default variant, which maps to names index 0.
		return variants.indexOf(activeVariant) + 1;
	}
	
	@AdaptableField(name = ACTIVE_VARIANT_NAMES_INDEX)
	public void setActiveVariantNamesIndex(int activeIndex) {
		setActiveVariant(getVariantFromNamesIndex(activeIndex));
	}
	
	@AdaptableField(name = DEFAULT_OBJECTS_VISIBLE)
	public boolean isDefaultObjectsVisible() {
		return defaultObjectsVisible;
	}
	
	@AdaptableField(name = DEFAULT_OBJECTS_VISIBLE)
	public void setDefaultObjectsVisible(boolean defaultObjectsVisible) {
		this.defaultObjectsVisible = defaultObjectsVisible;
		storeData(DEFAULT_OBJECTS_VISIBLE, defaultObjectsVisible);
		getFieldInfo(DEFAULT_OBJECTS_VISIBLE).update();
		filterSelection();
	}
	
	/**
	 * Must be called after any change to the list so it is persisted and the name list is
	 * refreshed.
	 */
	public void variantsUpdated() {
		storeData(VARIANT_LIST, variants);
		getFieldInfo(NAMES).update();
	}
	
	/**
	 * Excludes except by identity, so a variant keeping its own id still counts as unique.
	 */
	public boolean isIdUnique(String id, CEVariant except) {
		List<CEVariant> variants = getVariants();
		Set<String> ids = new HashSet<>();
		for (CEVariant variant: variants) {
			if (variant != except)
				ids .add(variant.getId());
		}
		return !ids.contains(id);
	}
	
	/**
	 * If the active variant is removed, the one that slides into its index becomes active;
	 * removing the last entry falls back to the default variant and forces shared objects visible.
	 * For [A,B,C] with C active, removing A moves C to index 1, so it is set again to store the
	 * new index.
	 */
	public void removeVariant(CEVariant variant) {
		int index = variants.indexOf(variant);
		variants.remove(variant);
		variant.dispose();
		if (variant == activeVariant) {
			if (index >= variants.size()) {
				setActiveVariant(DEFAULT_VARIANT);
				setDefaultObjectsVisible(true);
			} else {
				setActiveVariant(variants.get(index));
			}
		} else if (variants.indexOf(activeVariant) >= index) {
			setActiveVariant(activeVariant);
		}
		variantsUpdated();
	}
	
	public boolean canAddMoreVariants() {
		return findUnusedVariantBit() < MAX_NUMBER_OF_VARIANTS;
	}
	
	/**
	 * Search starts at bit 1 because bit 0 is the unshared bit; with bits 1 to 63 taken it returns
	 * 64. Every listed variant needs a non-negative bit, as BitSet.set throws for -1.
	 */
	public int findUnusedVariantBit() {
		BitSet variantMask = new BitSet(MAX_NUMBER_OF_VARIANTS);
		for (CEVariant variant : variants) {
			variantMask.set(variant.getVariantBit());
		}
		return variantMask.nextClearBit(1);
	}
	
	public CEVariant addNewVariant(String name, String id) {
		CEVariant variant = new CEVariant(name, id, getColorProposal());
		addNewVariant(variant, null);
		return variant;
	}
	
	/**
	 * A null after appends. An after not found in the list gives index 0, so the variant is
	 * inserted first.
	 */
	public void addNewVariant(CEVariant variant, CEVariant after) {
		int variantBit = findUnusedVariantBit();
		if (variantBit >= MAX_NUMBER_OF_VARIANTS) {
			throw new IllegalStateException("Unable to add new scenario, maximum number of scenarios exceeded");
		}
		variant.setVariantBit(variantBit);
		int index = -1;
		if (after != null) {
			index = variants.indexOf(after) + 1;
		}
		addVariant(variant, index);
	}

	public void addVariant(CEVariant variant, int index) {
		// Out-of-range indexes, including -1, append.
		if (index < 0 || index > variants.size()) 
			variants.add(variant); 
		else 
			variants.add(index, variant);
		variantsUpdated();
	}
	
	/**
	 * Reads the stored map, creating a small one if absent, and writes it back so the model sees
	 * every update.
	 */
	private void storeData(String key, Object data) {
		Map map = model.getData(CEVariants.class, VARIANTS);
		if (map == null) map = new HashMap<>(4);
		map.put(key, data);
		model.putData(CEVariants.class, VARIANTS, map);
	}

	public void refilterViews() {
		getFieldInfo(ACTIVE_VARIANT_NAMES_INDEX).update();
	}
	
	public List<CEVariant> getVariants() {
		return variants;
	}

	/**
	 * An active variant missing from the new list falls back to the default variant; the stored -1
	 * already matches that.
	 */
	public void setVariants(List<CEVariant> variants) {
		this.variants = variants;
		int active = variants.indexOf(activeVariant);
		storeData(ACTIVE, active);
		if (active < 0) activeVariant = DEFAULT_VARIANT;
		variantsUpdated();
		getFieldInfo(ACTIVE_VARIANT_NAMES_INDEX).update();
	}
	
	public List<CEVariant> getVariantsWithDefault() {
		List<CEVariant> variants = new ArrayList<CEVariant>();
		variants.add(DEFAULT_VARIANT);
		variants.addAll(this.variants);
		return variants;
	}
	
	public boolean isVisible(Object object) {
		return isVisible(object, activeVariant);
	}
	
	public boolean isVisible(Object object, CEVariant variant) {
		if (object instanceof IVariantObject) {
			CEVariant.VisibilityType type = variant.getVisibilityType((IVariantObject)object);
			// When shared objects are shown, DEFAULT and VARIANT pass; otherwise only VARIANT
			// does. So with the default variant active and the flag off, no variant object is
			// visible.
			return defaultObjectsVisible ? type != CEVariant.VisibilityType.NOT_VISIBLE : type == CEVariant.VisibilityType.VARIANT;
		} 
        // Non-variant objects are resolved to their source, derivation context or shape tree
        // context and checked recursively.
        if (object instanceof IDerivable) {
        	return isVisible(((IDerivable)object).getDerivableSource(), variant);
        } 
        if (object instanceof DerivationContext) {
        	return isVisible(((DerivationContext)object).getDerivable(), variant);
        } 
        if (object instanceof IShapeTree.IShapeTreeNode) {
        	return isVisible(((IShapeTree.IShapeTreeNode)object).getShapeTree().getDerivationContext(), variant);
        }
        // Objects carrying no variant information are always shown.
        return true;
	}

	public RGB getColorProposal() {
		// Cycles by list size: with 9 variants the proposal is palette entry 1.
		return DEFAULT_COLORS[variants.size() % DEFAULT_COLORS.length];
	}

	public CEVariant getNewVariantProposal() {
		int variantBit = findUnusedVariantBit();
		String name = I18N.VARIANT_variants_findUnusedVariantBit.value(variantBit);
		// The proposed id starts as the bit number, then passes through uniquifyId.
		String id = uniquifyId(Integer.toString(variantBit));
		return new CEVariant(name, id, getColorProposal());
	}
	
	public String uniquifyId(String id) {
		// Feeds every existing non-null id to the preparator before the candidate, so the
		// candidate is made unique against them within MAX_ID_LENGTH; a null candidate is treated
		// as empty.
		NamePreparator uniquifier = new NamePreparator(false, CEVariant.MAX_ID_LENGTH);
		for (CEVariant variant: variants) {
			if (variant.getId() != null)
				uniquifier.makeUniqueByNumber(variant.getId());
		}
		return uniquifier.makeUniqueByNumber(id == null ? "" : id);
	}

	@Override
	public void dispose() {
		for (CEVariant variant: variants) {
			variant.dispose();
		}
	}
	
	private void filterSelection() {
		LeadStructuredSelection old = model.getSelectionProvider().getSelection();
		List<Object> newList = new ArrayList<>(old.size());
		for (Object object: old.toArray()) {
			if (isVisible(object)) {
				newList.add(object);
			}
		}
		// The selection is replaced only when something was dropped, and a hidden lead element is
		// cleared.
		if (newList.size() < old.size()) {
			Object leadElement = old.getLeadElement();
			if (!isVisible(leadElement)) leadElement = null;
			model.getSelectionProvider().setSelection(new LeadStructuredSelection(newList, leadElement));
		}
	}
}
