/*
 * Base class that gives subclasses the JNDI lookups and JMS calls an inbound listener needs:
 * resolve a connection factory and destination by name, open and start a connection, create a
 * transacted session and a consumer, and later commit, roll back and close them. startConnection,
 * closeConnection, createSession and createConsumer turn JMSException into unchecked
 * JMSIntegrationException, while the other methods pass NamingException or JMSException on to the
 * caller. The lookups cast the JNDI result, so a name bound to another type gives
 * ClassCastException.
 */
package com.elnovio.integration.inbound.jms.util;

import com.elnovio.integration.inbound.jms.JMSIntegrationException;
import com.elnovio.integration.jndi.JNDIContext;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.NamingException;

/**
 * JMS lookups and calls. Those used outside a try wrap JMSException in JMSIntegrationException.
 */
public abstract class JMSOperations {
	protected ConnectionFactory lookupConnectionFactory( JNDIContext jndi, String name ) throws NamingException {
		return (ConnectionFactory) jndi.lookup( name );
	}

	protected Destination lookupDestination( JNDIContext jndi, String name ) throws NamingException {
		return (Destination) jndi.lookup( name );
	}

	protected Connection createConnection( ConnectionFactory cf ) throws JMSException {
		return cf.createConnection();
	}

	protected Connection createConnectionLoginCredentials( ConnectionFactory cf, String user, String password ) throws JMSException {
		return cf.createConnection( user, password );
	}

	protected void startConnection( Connection c ) {
		try {
			c.start();
		}
		catch( JMSException e ) {
			throw new JMSIntegrationException( e );
		}
	}

	protected void closeConnection( Connection c ) {
		try {
			c.close();
		}
		catch( JMSException e ) {
			throw new JMSIntegrationException( e );
		}
	}

	/** A transacted session: its messages are committed or rolled back together. */
	protected Session createSession( Connection c ) {
		try {
			// Because the session is transacted, JMS ignores the acknowledge mode, and received
			// messages are acknowledged only by commitSession.
			return c.createSession( true, Session.SESSION_TRANSACTED );
		}
		catch( JMSException e ) {
			throw new JMSIntegrationException( e );
		}
	}

	protected MessageConsumer createConsumer( Session s, Destination d ) {
		try {
			return s.createConsumer( d );
		}
		catch( JMSException e ) {
			throw new JMSIntegrationException( e );
		}
	}

	protected void commitSession( Session s ) throws JMSException {
		s.commit();
	}

	/**
	 * Rollback returns the session's uncommitted received messages to the destination, and JMS
	 * redelivers them with the redelivered flag set.
	 */
	protected void rollbackSession( Session s ) throws JMSException {
		s.rollback();
	}

	protected void closeSession( Session s ) throws JMSException {
		s.close();
	}

	protected void closeConsumer( MessageConsumer mc ) throws JMSException {
		mc.close();
	}
}
