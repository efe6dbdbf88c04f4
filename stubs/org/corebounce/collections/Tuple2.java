// Replacement for outside code (org.corebounce.collections): pair of two values (the plug-in only names the type), written from the plug-in's callers.
package org.corebounce.collections;

public class Tuple2<A, B> {
}
