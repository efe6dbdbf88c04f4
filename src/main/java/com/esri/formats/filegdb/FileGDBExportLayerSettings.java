/*
 * Declares option enums nested in a deprecated layer context: metadata scope, feature mapping and
 * feature class output; the context's constructor takes a journal but does nothing with it.
 */
package com.esri.formats.filegdb;

import com.talmetra.ceexport.AbstractLayerContext;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;

@Deprecated
public class FileGDBExportLayerSettings {
	@Deprecated
	@CEContainer
	public static class LayerContext extends AbstractLayerContext {

		public LayerContext(CEJournal journal) {
		}

		@Deprecated
		public enum Metadata {
			ALL, ATTRIBUTES, REPORTS, NONE
		}

		@Deprecated
		public enum FeatureMapping {
			FEATURE_PER_SHAPE, FEATURE_PER_LEAF_SHAPE, FEATURE_PER_MATERIAL
		}

		@Deprecated
		public enum FeatureClassOutput {
			NEW_REPLACE, MERGE, MERGE_GEOMETRY_ONLY
		}
	}
}
