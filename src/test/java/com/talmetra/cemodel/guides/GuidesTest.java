/*
 * Checks the ad-hoc guides of a new scene's guide layer end to end. Appending keeps at most twenty
 * guides and returns the one it drops. Removing a guide shifts the ids of later guides. A ray
 * through a pixel picks the guide within a pixel tolerance. The guides come back in the same order
 * after the scene is reopened.
 */
package com.talmetra.cemodel.guides;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.TestHost;
import com.talmetra.cemodel.example.HostExample;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.Line3Df;
import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuidesTest {

	@Test
	void guidesPastTwentyEvictTheOldestAreKeptAndArePickedByARay(@TempDir Path dir) throws Exception {
		CEModel model = HostExample.newScene("Guides");
		CEGuideLayer layer = (CEGuideLayer) model.getTypedLayers(CEGuideLayer.class).get(0);
		List<CEGuide> added = new ArrayList<>();
		for (int i = 0; i < 22; i++) {
			CEGuide guide = new CEGuide(new Line3Df(new Vector3Df(-5, 0, i - 10), new Vector3Df(5, 0, i - 10)));
			// The first twenty appends return null. Append 20 returns guide 0 and append 21
			// returns guide 1, the oldest guide still kept at that point.
			assertSame(i < 20 ? null : added.get(i - 20), layer.appendAdHocGuide(guide));
			added.add(guide);
		}
		assertEquals(added.subList(2, 22), layer.getGuides());
		layer.removeAdHocGuide(added.get(3));
		// The id is the position in the kept list. Guide 21 sat at 19, and removing guide 3 (at
		// position 1) moves it to 18.
		assertEquals(18, layer.getAdHocGuideId(added.get(21)));

		// seen from above: x in [-10, 10] and z in [-10, 10] fill 200 x 200 pixels, guide i lies at pixel row 10 i
		C3DContext context = new C3DContext(null);
		context.getCamera().setView(new float[] { .1f, 0, 0, 0, 0, 0, -.01f, 0, 0, -.1f, 0, 0, 0, 0, 0, 1 }, 200, 200);
		// Row 51 is one pixel from guide 5 at row 50, inside the tolerance of 4.
		assertSame(added.get(5), layer.intersectAdHocGuide(context, new UIVector(100, 51), 4));
		assertNull(layer.intersectAdHocGuide(context, new UIVector(100, 30), 4)); // removed

		List<String> lines = layer.getGuides().stream().map(g -> g.getLine().toString()).toList();
		CEGuideLayer loaded = (CEGuideLayer) TestHost.reopen(model, dir).getTypedLayers(CEGuideLayer.class).get(0);
		assertEquals(lines, loaded.getGuides().stream().map(g -> g.getLine().toString()).toList());
		// After guide 3 was removed, the kept list starts with guides 2, 4, 5, so index 2 of the
		// reloaded layer is the copy of guide 5.
		assertSame(loaded.getGuides().get(2), loaded.intersectAdHocGuide(context, new UIVector(100, 51), 4));
	}
}
