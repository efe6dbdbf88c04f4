// Stand-in for the native renderer's matrix stack (com.esri.renderer.tools): plain, lets the plug-in's code run.
package com.esri.renderer.tools;

public class MatricesStack {
}
