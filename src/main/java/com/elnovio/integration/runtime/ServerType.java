/*
 * Application servers Environment can tell apart; Other covers every remaining JVM.
 */
package com.elnovio.integration.runtime;

public enum ServerType {
	WebSphere,
	WebLogic,
	Other
}
