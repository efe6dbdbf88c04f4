/*
 * Models one node of a layer tree: a group whose children list holds CELayer and nested
 * CELayerGroup objects, with a parent link upward and a shared CEModel. Visibility, lock,
 * coloring, color and variant state live on each group. Most operations walk the children
 * recursively, pushing visibility into the model's scene objects and colors and variants down to
 * children, or counting and searching descendants. Label, visibility, lock, coloring and color are
 * bound to named adaptable fields, and several setters go through those field adapters instead of
 * writing the field. The model must be set before methods that fire change events or change scene
 * visibility are called.
 */
package com.talmetra.cemodel;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.ChangeCore;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.lib3d2.C3DColor;
import org.corebounce.swt.ImageRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

@CEContainer
public class CELayerGroup extends AdaptableHelper implements ICEModelProvider, ITypeLabelProvider, IVisibilityToggleable, IColor, ILockable, IStatisticsProvider, ICEVariantObject {

	@CEMember
	private CELayerGroup parent;
	@CEMember
	private List<Object> children;


	@CEMember
	private boolean expanded;
	/**
	 * Only the CEModel and CEJournal constructors and setModel assign it; every other constructor
	 * leaves it null.
	 */
	private  CEModel model;// The model this element belongs to
	private static final String FS_NAME="Name";//Field with name
	private static final String FB_VISIBLE ="Visible";//Field with visible
	private static final String FB_LOCKED ="Locked";//Field with locked
	private static final String FB_COLORED ="Colored";
    private static final String F_COLOR="Color";//Field with Color
	/**
	 * Padding appended after the statistics text in getLabel(Object).
	 */
	private static final String WHITE_SPACE_INDENT = "            ";
	@CEMember
	@AdaptableField(name = FS_NAME, prefix = "0", flags=Flags.Flag.LABEL)

	private String label;
	@CEMember
	protected boolean visible = true;
	@CEMember
	protected boolean locked = false;
    @CEMember
	protected boolean colored = false;


	/**
	 * Built lazily by getStatistics and dropped by resetStatistics, so counts are recomputed on
	 * the next read after a reset.
	 */
	private CEStatistics<CELayerGroup> stats;
	/**
	 * Cached C3DColor form of RGBColor; it is not a member field, so getColor rebuilds it from
	 * RGBColor when it is null.
	 */
	private C3DColor color;

	/**
	 * Null means no color was chosen, in which case getRGBColor reports white.
	 */
	@CEMember
	private RGB RGBColor;

	@CEMember
	private long variant;


	public CELayerGroup() {
		this.children = new ArrayList<Object>();
	}

	public CELayerGroup(String label) {
		this.parent = null;
		this.label = label;
		this.children = new ArrayList<Object>();
	}

	/**
	 * Keeps the given list itself, so later changes the caller makes to that list show up as this
	 * group's children.
	 */
	public CELayerGroup(String label, List<Object> children, CELayerGroup parent) {
		this.label = label;
		this.children = children;
		this.parent = parent;
	}

	public CELayerGroup(CELayerGroup parent, String label) {
		this.parent = parent;
		this.label = label;
		this.children = new ArrayList<Object>();
	}

	public CELayerGroup(CEModel model, String label) {
		this.model = model;
		this.label = label;
		this.children = new ArrayList<Object>();
	}

	/**
	 * Takes the CEModel held by the journal and names the group "CELayerHierarchy"; parent stays
	 * null, so the group is a root.
	 */
	public CELayerGroup(CEJournal journal) {
		this(journal.getObject(CEModel.class), "CELayerHierarchy");
	}




	//Methods from ICEModelProvider and  implementation
    //-----------------------------------
    @Override
    public Object[] getChildren(Object context)
    {
        // toArray returns a new array, so callers may add or remove children while looping over
        // the result; the context is ignored.
        return children.toArray();
    }

    public String getLabel(Object context) {

		// Appends the statistics label, computing statistics on first use, then the padding
		// constant.
		return label + getStatistics().getLabel() + WHITE_SPACE_INDENT;
	}

	public Object getParent(Object context) {
		return parent;
	}

	/**
	 * Each direct layer keeps its scene objects shown only if both the layer and this group are
	 * visible, so a visible layer in a hidden group has its objects removed; sub-groups repeat
	 * this with their own flag.
	 */
	public void updateVisibility()
	{
	    for (Object child : getChildren(null))
	    {
	        if (child instanceof CELayerGroup)
	             ((CELayerGroup) child).updateVisibility();
	        else if (child instanceof CELayer)
	        	setVisibility(((CELayer)child), ((CELayer)child).isVisible() & this.isVisible());
	    }

	}

	@Override
	public void toggleVisibility(Object context)
	{
		// Flips the flag through the Visible field adapter with the given context instead of
		// calling setVisible directly, then notifies the model's visibility listeners.
		getFieldInfo(FB_VISIBLE).getAdapter().trySet(!isVisible(), context);
		this.model.fireVisibilityListener(this);
	}

	/**
	 * Applies one value to every layer under g at any depth, ignoring the layers' and sub-groups'
	 * own flags.
	 */
	public void setVisibility(CELayerGroup g, boolean visibility) {
		for (Object o : g.getChildren(null))
		{
			if (o instanceof CELayerGroup)
				setVisibility(((CELayerGroup) o), visibility);
			else if (o instanceof CELayer)
				setVisibility(((CELayer)o), visibility);
		}
	}

	/**
	 * Sets the visibility of the scene objects of a layer.
	 */
	public void setVisibility(CELayer layer, boolean visibility)
	{
		// Showing adds the objects selected by ALL_VISIBLE and hiding removes those selected by
		// ALL; either way a PROPERTY_CHANGED event names the layer.
		if (visibility) {// making layer objects visible
			VisibilityUtilities.add(model, layer.getScene3DObjects(CELayer.ALL_VISIBLE));
		} else {// making layer objects invisible
			VisibilityUtilities.remove(model,layer.getScene3DObjects(CELayer.ALL));
		}
		model.getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, this.model, layer);
	}


	public String getTypeLabel() {
		return I18N.LAYER_GROUP.value();
	}


	/**
	 * The 16x16 size picks the scene editor icon; every other size gets the inspector icon.
	 */
	public Image getTypeImage(ImageSize size) {
		return ImageRegistry.getPluginImage(
				   Activator.ID,
				   size == ImageSize.SMALL_16x16 ? "/icons/layers/CE-sceneEditor-layerGroup.svg" : "/icons/layers/CE-inspector-layerGroup.svg");
	}

    public ImageDescriptor getImageDescriptor(Object context) {
        return ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/layers/CE-sceneEditor-layerGroup.svg");
    }

	public float getTypeSortKey() {
		return 0;
	}

    @Override
    public CEModel getModel()
    {
        return model;
    }

    public void setModel(CEModel model)
    {
        this.model = model;
    }

    @Override
    @AdaptableField(name=FB_VISIBLE, prefix="1")
    public boolean isVisible()
    {
        return visible;
    }

    @AdaptableField(name=FB_VISIBLE)
    public final void setVisible(boolean visible)
    {
        // Acts only on a real change, then forces that value onto the scene objects of every
        // descendant layer.
        if (this.visible != visible) {
            this.visible = visible;
	    	setVisibility(this, visible);
        }
    }

    /*-------------------------------
    Group Activities
    -------------------------------*/
	public void recursiveAddChildren(Set<Object> set) //Collects all non-group descendants
	{
		// Groups themselves are never added, only descended into.
		for (Object child : children) {
			if (child instanceof CELayerGroup)
				((CELayerGroup) child).recursiveAddChildren(set);
			else
				set.add(child);
		}
	}

	public CELayerGroup getParent()
	{
		return parent;
	}

	public void setParent(CELayerGroup p)
	{
		parent = p;
	}
    @Override
    public CEStatistics<?> getStatistics()
    {
        // Computed once on first request and reused until resetStatistics clears it.
        if (stats == null)
        {
            stats = new CEStatistics.CELayerGroupStatistics(this);
            stats.compute();
        }
        return stats;
    }

    @Override
    public void resetStatistics()
    {
        // Clears this cache and, through recursion, every descendant's that provides statistics,
        // so the whole subtree recomputes on the next read.
        stats = null;
        for (Object child : children)
        if(child instanceof IStatisticsProvider)((IStatisticsProvider) child).resetStatistics();
    }

    @Override
    public String toString()
    {
    	// One tab per ancestor, e.g. a group whose parent is the root gets a single tab.
    	CELayerGroup back = this.parent;
		String tab = "";
    	while(back!=null) {
    		tab += "\t";
    		back = back.getParent();
    	}
        String result = tab + getLabel();
        // Each child goes on its own CRLF-separated line: a layer as its label and object count
        // one tab deeper, a sub-group through its own toString, which indents itself from its own
        // ancestors.
        for (Object child : children) {
        	result += ("\r\n");
            if (child instanceof CELayer)
                result += (tab + "\t" +((CELayer) child).getLabel() + " " + Integer.toString(((CELayer)child).getLayerObjectCount()));
            else
            	result += child.toString();
        }
        return result;
    }

    //-----------------------------------------------------
    //Implementation of Methods specific in CELayerGroup
    //------------------------------------------------------
    public void setLabel(String label)
	{
		// Sets the label through the Name field adapter rather than assigning the field.
		this.getFieldInfo(FS_NAME).getAdapter().trySet(label);
	}

    private static void assertChildType(Object child) {
		// Checked only when Java assertions are enabled; otherwise any object is accepted.
		assert child instanceof CELayer || child instanceof CELayerGroup;
	}

	public void addChild(Object child) {
		// Index -1 makes addChildAtIndex append.
		addChildAtIndex(child, -1);
	}

	public void addChildAtIndex(Object child, int index) {
		assertChildType(child);
		// Any index outside 0 to size-1 appends: with three children, 3 and -1 both put the child
		// last, while 1 inserts it before the current second child.
		if(index>=0 && index<children.size())
			this.children.add(index,child);
		else
			this.children.add(child);

		// Non-root groups pass their variant on to added children
		if (child instanceof ICEVariantObject && !isRoot()) {
			((ICEVariantObject) child).setVariant(variant);
		}
	}

	public void addChildAfter(Object child, Object afterChild)
	{
		// indexOf matches by equals; a missing afterChild appends, and if afterChild is last,
		// afterIndex+1 equals size and the child is also appended.
		int afterIndex = children.indexOf(afterChild);

		if(afterIndex==-1)
			addChildAtIndex(child,-1);
		else
			addChildAtIndex(child, afterIndex+1);
	}

	public void addChildBefore(Object child, Object beforeChild)
	{
		// A missing beforeChild gives -1, which addChildAtIndex turns into an append, not an
		// insert at the front.
		int beforeIndex = children.indexOf(beforeChild);

		addChildAtIndex(child, beforeIndex);
	}


	public void removeChild(Object child) {
		// Removes the first equal direct child only; nested groups are not searched.
		this.children.remove(child);
	}

	public Object[] getChildrenLayers(Object context)
	{
		final List<CELayer> layers = new ArrayList<CELayer>();
		 // Direct layer children only, unlike getRecursiveLayers.
		 for (Object child : children)
		        if (child instanceof CELayer) layers.add((CELayer)child);

		return layers.toArray();
	}

	public List<CELayer> getRecursiveLayers() {
		final List<CELayer> layers = new ArrayList<CELayer>();
		 // Depth-first in child order, so a sub-group's layers appear at the sub-group's position.
		 for (Object child : children)
		 {
			 if (child instanceof CELayer)
				 layers.add((CELayer)child);
			 else if(child instanceof CELayerGroup )
				layers.addAll(((CELayerGroup)child).getRecursiveLayers());
		 }
		return layers;
	}

	@Override
	@AdaptableField(name=FB_LOCKED, prefix="2")
	public boolean isLocked()
	{
		return this.locked;
	}

	@AdaptableField(name=FB_LOCKED)
	public final void setLockedNoUpdate(boolean locked)
	{
		// Plain setter bound to the Locked field; it notifies nothing and leaves children alone.
		if (this.locked != locked) {
			this.locked = locked;
		}
	}

   	@Override
    public void setLocked(boolean locked, Object context)
    {

     	// Routes the change through the Locked field adapter with the context, unlike
     	// setLockedNoUpdate.
     	this.getFieldInfo(FB_LOCKED).getAdapter().trySet(locked, context);
    }

   	@Override
   	@AdaptableField(name=FB_COLORED, prefix="3")
   	public boolean isColored()
    {
        return colored;
    }

	@Override
	@AdaptableField(name=FB_COLORED)
	public final void setColored(boolean colored)
    {
        // The field is refreshed only when the flag changes, but children are asked to update
        // their colors on every call.
        if (this.colored != colored) {
            this.colored = colored;
            this.getFieldInfo(FB_COLORED).update();
        }
    	updateColor();
    }


    @Override
    public void updateColor()
    {
        // Only direct children are called; child groups pass it on through their own updateColor.
        for (Object child : children){
             if (child instanceof IColor){
                ((IColor) child).updateColor();
             }
        }
    }

	@Override
	public C3DColor getColor() {
		// Rebuilds the cache from RGBColor when it is missing, as after copyHierarchy, which
		// copies only RGBColor; the color is returned only while colored is set.
		if (color == null&&RGBColor!=null)
			color = new C3DColor(RGBColor);
		if (colored)
			return color;
        return null;
	}

	@Override
	public void setColor(C3DColor color)
	{
		// Each channel is multiplied by 255 and truncated, e.g. 0.5 gives 127; the group is marked
		// colored even when color is null.
		if(color!=null)
			RGBColor=new RGB((int)(color.getRed()*255),(int)(color.getGreen()*255),(int)(color.getBlue()*255));
		else
			RGBColor=null;
		this.color = color;
		this.getFieldInfo(F_COLOR).update();
		setColored(true);

	}


	public static CELayerGroup copyHierarchy(CELayerGroup original)
	{
		// The copy has no parent and fresh statistics and expanded state; child groups are copied
		// recursively and reparented, layers are duplicated through CEModelUtilities.copyLayer.
		// Because copy has no parent while children are added, addChild treats it as root and does
		// not push its variant onto them.
		CELayerGroup copy = new CELayerGroup(original.label);
		copy.setModel(original.model);
		copy.visible = original.visible;
		copy.locked = original.locked;
		copy.colored = original.colored;
		copy.RGBColor = original.RGBColor;
		copy.variant = original.variant;
		for (Object child : original.getChildren(null))
		{
			if (child instanceof CELayerGroup)
			{
				CELayerGroup childCopy = CELayerGroup.copyHierarchy((CELayerGroup)child);
				childCopy.setParent(copy);
				copy.addChild(childCopy);
			}

			else if (child instanceof CELayer)
			{
				CELayer layerCopy = CEModelUtilities.copyLayer(original.getModel(),(CELayer) child, "", false);
				copy.addChild(layerCopy);
			}

		}

		return copy;
	}


public boolean contains(Object o)
{
	// Searches the objects of every layer at any depth with equals; layers and groups themselves
	// never match.
	for (Object child : children)
	{
		if (child instanceof CELayer)
		{
			CELayer layerChild = (CELayer)child;
			for (ICELayerObject layerObject : layerChild.getLayerObjects())
				if (layerObject.equals(o))
					return true;
		}
		else if (child instanceof CELayerGroup)
		{
			if(((CELayerGroup)child).contains(o))
				return true;
		}
		}
	return false;
}

/**
 * Works on g, not this group. Counts lockable children whose lock state equals lockedState,
 * descending into sub-groups, and adds to count. E.g. count 0, g holding locked group A and
 * unlocked group B that holds locked group C: lockedState true returns 2.
 */
public int lockedElementCount(CELayerGroup g, int count, boolean lockedState)
{
	for (Object child : g.children)
	{
		if (child instanceof ILockable)
		{
				if (((ILockable)child).isLocked() == lockedState) count++;
				if (child instanceof CELayerGroup)
					count = lockedElementCount(((CELayerGroup)child),count,lockedState);
			}
		}
	return count;
}

public int inVisibleElementCount(CELayerGroup g, int count, boolean visibleState)
{
	// Counts layers and groups below g whose visible flag equals visibleState at every depth; g
	// itself is not counted.
	for (Object child : g.children)
	{
			if (child instanceof CELayer)
			{
				if (((CELayer)child).isVisible() == visibleState) count++;
			}
			else if (child instanceof CELayerGroup)
			{
				if (((CELayerGroup)child).isVisible() ==visibleState) count++;
				count = inVisibleElementCount(((CELayerGroup)child),count,visibleState);
			}
	}
	return count;
}






	/*Get color attribute of the group parents except the root group*/
	public boolean getInheritedColorState()
	{
		// Walks ancestors upward but skips the root, the ancestor with no parent. For root, A, B,
		// this, B and A are checked; a group directly under the root always gets false.
		CELayerGroup back = this.parent;
		while(back!=null) {
			if(back.getParent()!=null) //Skip the root group
				if(back.isColored())
					return true;
			back = back.getParent();
		}
		return false;
	}

	/*Get lock attribute of the group parents except the root group*/
	public boolean getInheritedLockState()
	{
		// Same walk as getInheritedColorState, applied to the locked flag.
		CELayerGroup back = this.parent;
		while(back!=null) {
			if(back.getParent()!=null) //Skip the root group
				if(back.isLocked())
					return true;
			back = back.getParent();
		}
		return false;
	}

	@AdaptableField(name=F_COLOR, prefix="5")
	public RGB getRGBColor()
	{
		// The default is returned without being stored, so RGBColor stays null.
		if(RGBColor==null) return new RGB(255,255,255);//Default
		return RGBColor;
	}

	@AdaptableField(name=F_COLOR)
	public void setRGBColor(RGB color)
	{this.RGBColor=color; this.getFieldInfo(F_COLOR).update();this.color=new C3DColor(color);this.setColored(true);}

	@Override
	public C3DColor getColorNoFlag()
	{return color;}
	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public List<CELayerGroup> getSubGroups()
	{
		// Pre-order: each sub-group is followed by all its own descendants before its next
		// sibling.
		ArrayList<CELayerGroup> ret = new ArrayList<CELayerGroup>();
		for (Object c : getChildren(null))
		{
			if (c instanceof CELayerGroup)
			{
				ret.add((CELayerGroup)c);
				ret.addAll(((CELayerGroup)c).getSubGroups());
			}
		}

		return ret;
	}



	public boolean isChild(Object object)
	{
		for (Object child : getChildren(null))
		{
			// Compares by identity at any depth; the group is not a child of itself.
			if (object == child || (child instanceof CELayerGroup && ((CELayerGroup)child).isChild(object))) return true;
		}
		return false;
	}

	@Override
	public long getVariant() {
		return variant;
	}



	@Override
	public void setVariant(long variant) {
		// Child groups repeat this recursively, so every variant-aware descendant gets the value
		// and each group fires its own PROPERTY_CHANGED event; the model must be set.
		this.variant = variant;

		for (Object child : getChildren(null))
		{
			if (child instanceof ICEVariantObject)
				((ICEVariantObject)child).setVariant(variant);
		}

		getModel().getChangeCore().change(ChangeCore.Change.PROPERTY_CHANGED, getModel(),this);
	}



	@Override
	public CEVariants getVariants() {
		return getModel().getVariants();
	}

	public boolean isRoot()
	{
		// Every constructor except the two taking a parent leaves parent null, so those groups are
		// roots until setParent is called.
		if(parent==null) return true;
		return false;
	}

	public CELayerGroup findChildGroup(String hierarchicalPartLabel)
	{
		// Looks at direct child groups only and returns the first whose label equals the argument,
		// or null; a null argument throws NullPointerException once a child group is reached.
		for (Object child : children)
		{
			if ((child instanceof CELayerGroup))
			{
				CELayerGroup subGroup = ((CELayerGroup)child);
				if ((hierarchicalPartLabel.equals(subGroup.label))) {
					return subGroup;
				}
			}
		}
		return null;

	}


}
