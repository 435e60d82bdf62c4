/*
 * Unchecked exception that carries JMS failures, often a wrapped JMSException, out of methods that
 * declare no checked exceptions.
 */
package com.elnovio.integration.inbound.jms;

public class JMSIntegrationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JMSIntegrationException( String message ) {
		super( message );
	}

	public JMSIntegrationException( Throwable cause ) {
		super( cause );
	}

	public JMSIntegrationException( String message, Throwable cause ) {
		super( message, cause );
	}
}
