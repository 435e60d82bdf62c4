package com.elnovio.integration.runtime;

import aQute.bnd.annotation.component.Component;

/**
 * Tells which application server runs this JVM, from the system property that server sets.
 */
@Component( provide = Environment.class )
public class Environment {
	public ServerType getServerType() {
		if( System.getProperty( "weblogic.Name" ) != null ) {
			return ServerType.WebLogic;
		}
		if( System.getProperty( "was.install.root" ) != null ) {
			return ServerType.WebSphere;
		}
		return ServerType.Other;
	}
}
