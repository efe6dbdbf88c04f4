// Replacement for outside code (org.corebounce.inspectors): inspector base class (the plug-in's inspector fills in its own input fields), written from the plug-in's callers.
package org.corebounce.inspectors;

public class AdaptableInspector {
}
