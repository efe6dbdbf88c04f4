/*
 * Prints model attribute information for debugging. dumpAllObjects lists every layer object, and
 * for derivable sources each derivable, with all stored attributes; checkForIllegalAttributes
 * scans layer objects for rule attributes outside a fixed allowed list and prints each flagged
 * object. Both read names and values from the model's attribute map through printObject.
 */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.talmetra.cemodel.attributes.AttributeStore2;

import java.util.Set;
import java.util.TreeSet;

public class CEModelDebug
{

	private static void printObject(CEObjectAttributeMap map, IAttributeObject object,
			String indent,
			String name)
	{
	    System.out.println(indent + "Object " + object.getUUID() + ":" + object.getSubObjId() + " " + name + " " +
	            object.getClass().getName());
	    // TreeSet keeps the attribute names sorted, so the output order is the same between runs.
	    Set<String> allNames = new TreeSet<String>();
	    map.getNames(object.getUUID(), object.getSubObjId(), allNames);
			for (String key : allNames)
	    {
				Object ob = map.get(object, key);

				// Null values print as <null> instead of failing.
				String s = ob == null ? "<null>" : ob.toString();
	        System.out.println(indent + "   " + key + "\t" + s);
	    }
	}


	public static void dumpAllObjects(CEModel model)
	{
	    for (CELayer layer : model.getLayers())
	    {

	        System.out.println("Layer " + layer.getLabel());
	        for (ICELayerObject object : layer.getLayerObjects())
	        {

	        	printObject(model.getAttributeMap(), object, "   ", object.getLabel());
	        	if (object instanceof IDerivableSource)
	        	{
	        		IDerivableSource source = (IDerivableSource)object;
	        		IDerivable[] children = source.getDerivables(true);
	        		System.out.println("   children: " + children.length);
	        		for (IDerivable child : children)
	        		{
	        			printObject(model.getAttributeMap(), child, "      ", child.getLabel(child));
	        		}
	        	}
	        }
	    }
	}

	private static int checkParentObject(CEObjectAttributeMap map, IAttributeObject object)
	{
		int culprits = 0;
	    Set<String> allNames = new TreeSet<String>();
	    map.getNames(object.getUUID(), object.getSubObjId(), allNames);
	    for (String key : allNames)
	    {
	    	Object ob = map.get(object, key);


	    	// Only the parent sub-object of objects whose class name contains Street or Block is
	    	// checked; there, any key under /ce/rule/ counts unless it is one of the five listed
	    	// rule keys.
	    	if (object.getSubObjId() == AttributeStore2.SUBOBJID_PARENT_OBJECT && (object.getClass().getName().contains("Street") || object.getClass().getName().contains("Block")))
	    	{
	    		if (key.startsWith("/ce/rule/"))
	    		{
	    			if (key.equals("/ce/rule/randomSeed") || key.equals("/ce/rule/ruleFile") || key.equals("/ce/rule/startRule") || key.equals("/ce/rule/name") || key.equals("/ce/rule/autoDerive"))
	    				continue;
	    			// Each unexpected key goes to standard error, while the summaries go to
	    			// standard output.
	    			System.err.println("Object " + object.getUUID() + ":" + object.getSubObjId() + " contains unexpeded attribute + " + key + " (= " + ob.toString() + ")");
	    			culprits++;
	    		}
	        }
	    }
	    return culprits;
	}

	public static boolean checkForIllegalAttributes(CEModel model)
	{
		int culprits = 0;
	    for (CELayer layer : model.getLayers())
	    {
	        for (ICELayerObject object : layer.getLayerObjects())
	        {

	        	// An object counts once however many unexpected keys it holds, and is then printed
	        	// in full.
	        	if (checkParentObject(model.getAttributeMap(), object) != 0)
	        	{
		        	System.out.println("detected potential culprit object in Layer " + layer.getLabel() +":");
		        	printObject(model.getAttributeMap(), object, "   ", object.getLabel());
	        		culprits++;
	        	}
	        }
	    }
	    // Returns true only when no object was flagged.
	    if (culprits > 0)
	    	System.out.println("Detected: " + culprits + " potential culprits in model.");
	    if (culprits == 0)
	    	return true;
	    return false;
	}
}
