package com.talmetra.cemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talmetra.cemodel.example.HostExample;

import org.junit.jupiter.api.Test;

/** The plug-in activated by the host gives its texts. */
class I18NTest {

	@Test
	void textsOfTheActivatedPlugInAnswer() {
		// The host has to be running, so the plug-in is active before its texts are read.
		HostExample.startHost();
		assertEquals("Selection Set", I18N.SELECTION_SET.value());
	}
}
