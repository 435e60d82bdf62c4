package com.elnovio.integration.jndi;

import aQute.bnd.annotation.component.Component;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks names up in the JVM's JNDI: the server's own naming, or jndi.properties on the class path.
 */
@Component( provide = JNDIContext.class )
public class JNDIContext {
	public Object lookup( String name ) throws NamingException {
		InitialContext ctx = new InitialContext();
		try {
			return ctx.lookup( name );
		}
		finally {
			ctx.close();
		}
	}
}
