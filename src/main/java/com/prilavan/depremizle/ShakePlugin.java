/*
 * The Shake plugin that MainActivity registers. No code calls a member of it, so it has no methods:
 * the bridge registers it beside Mesh.
 */
package com.prilavan.depremizle;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Shake")
public class ShakePlugin extends Plugin {}
