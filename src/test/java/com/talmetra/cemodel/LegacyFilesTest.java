package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.esri.formats.filegdb.FileGDBExportLayerSettings.LayerContext;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.example.HostExample;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyFilesTest {
	/** The file geodatabase export settings of a layer as an older release stored them (same name length as LayerContext). */
	@CEContainer
	static class GDBLayerContextOfOldRelease {
		@CEMember
		LayerContext.Metadata metadata = LayerContext.Metadata.REPORTS;
		@CEMember
		LayerContext.FeatureMapping featureMapping = LayerContext.FeatureMapping.FEATURE_PER_MATERIAL;
		@CEMember
		LayerContext.FeatureClassOutput featureClassOutput = LayerContext.FeatureClassOutput.MERGE;

		GDBLayerContextOfOldRelease(CEJournal journal) {
		}
	}

	@Test
	void exportSettingsOfOlderReleasesAreReadAndTheirValuesIgnored(@TempDir Path dir) throws Exception {
		CEModel model = HostExample.newScene("Exported");
		// An instance of the stand-alone class is stored as scene data, so the saved file holds
		// its class name for the reopening to rewrite.
		model.putData(LegacyFilesTest.class, "export", Map.of("layer", new GDBLayerContextOfOldRelease(null)));
		// the file as the older release wrote it: the settings under the class name it had
		CEModel loaded = TestHost.reopen(model, dir, TestHost.replace(GDBLayerContextOfOldRelease.class.getName(), LayerContext.class.getName()));
		// The entry is read back as a LayerContext; the older values themselves are not checked.
		assertInstanceOf(LayerContext.class, loaded.getData(LegacyFilesTest.class, "export").get("layer"));
	}
}
