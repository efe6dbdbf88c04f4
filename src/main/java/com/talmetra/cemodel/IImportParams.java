/*
 * String-keyed map of import or reimport settings. It also supplies the source file and, possibly
 * throwing, the data's bounding box paired with its coordinate system.
 */
package com.talmetra.cemodel;

import com.talmetra.coords.CoordSys;

import java.util.Map;

import org.corebounce.collections.Tuple2;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;

/**
 * Parameters for import / reimport
 */
public interface IImportParams
	extends Map<String,Object> {
	
	public static final String IMPORT_PARAM_FILE = "File";

	public abstract Tuple2<C3DBoundingBox, CoordSys> getBoundingBoxAndCoordSys() throws Exception;

	public abstract XFile getFile();

}
