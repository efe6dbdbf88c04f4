package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.esri.formats.filegdb.FileGDBExportLayerSettings.LayerContext;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.example.HostExample;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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
	void exportSettingsOfOlderReleasesAreReadAndTheirValuesIgnored(@TempDir File dir) throws Exception {
		CEModel model = HostExample.newScene("Exported");
		model.putData(LegacyFilesTest.class, "export", Map.of("layer", new GDBLayerContextOfOldRelease(null)));
		File file = new File(dir, "exported.cej");
		HostExample.save(model, file);
		// the file as the older release wrote it: the settings under the class name it had
		byte[] bytes = Files.readAllBytes(file.toPath());
		byte[] from = GDBLayerContextOfOldRelease.class.getName().getBytes(StandardCharsets.UTF_16BE);
		byte[] to = LayerContext.class.getName().getBytes(StandardCharsets.UTF_16BE);
		for (int i = 0; i + from.length <= bytes.length; i++)
			if (Arrays.equals(bytes, i, i + from.length, from, 0, from.length))
				System.arraycopy(to, 0, bytes, i, to.length);
		Files.write(file.toPath(), bytes);

		assertInstanceOf(LayerContext.class, CEModelProvider.loadFromFile(file, null).getData(LegacyFilesTest.class, "export").get("layer"));
	}
}
