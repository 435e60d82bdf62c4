/*
 * Drives JMSWorkAgent end to end through HostExample's helpers on an in-JVM ActiveMQ broker, using
 * the JNDI names jms/ConnectionFactory and jms/Orders. start() binds a handler that records
 * messages into received, or throws while failing is set. The sender connection from setUp keeps
 * the broker alive, and tearDown stops the agent before closing it. The weblogic.Name and
 * was.install.root system properties decide the server type Environment reports.
 */
package com.elnovio.integration.inbound.jms.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elnovio.integration.inbound.jms.JMSIntegrationException;
import com.elnovio.integration.inbound.jms.example.HostExample;

import gw.api.integration.inbound.work.TransactionalWorkSetProcessor;
import gw.api.integration.inbound.work.TxContext;
import gw.api.integration.inbound.work.WorkDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs through the real JMSWorkAgent, as HostExample joins it, on ActiveMQ's vm:// broker.
 */
public class JMSWorkAgentTest {
	private final Map<String, Object> props = new HashMap<String, Object>();
	private final List<Message> received = new ArrayList<Message>();
	/**
	 * When true, the handler throws, and the agent is expected to surface that as
	 * JMSIntegrationException.
	 */
	private boolean failing;
	private JMSWorkAgent agent;
	private Connection sender;

	@Before
	public void setUp() throws Exception {
		// Makes Environment report WebLogic, where the agent starts without gw.user and
		// gw.password.
		System.setProperty( "weblogic.Name", "test" );
		props.put( "gw.connectionfactoryjndi", "jms/ConnectionFactory" );
		props.put( "gw.destinationjndi", "jms/Orders" );
		props.put( "gw.messagereceivetimeout", "1" );
		props.put( "gw.pollinginterval", "1" );
		// keeps the broker, and the messages sent, until the test ends
		sender = HostExample.send( props );
	}

	@After
	public void tearDown() throws Exception {
		// agent stays null when a test never called start(), and stopping it before sender.close()
		// lets the adapter shut down while the broker still exists.
		if( agent != null ) {
			agent.stop();
		}
		sender.close();
		System.clearProperty( "weblogic.Name" );
		System.clearProperty( "was.install.root" );
	}

	private void send( String... texts ) throws Exception {
		HostExample.send( props, texts ).close();
	}

	private TransactionalWorkSetProcessor start() {
		agent = HostExample.agent( props );
		agent.setHandler( m -> {
			if( failing ) {
				throw new Exception( "handler failed" );
			}
			received.add( (Message) m );
		} );
		agent.start();
		return (TransactionalWorkSetProcessor) agent.factory().createWorkProcessor();
	}

	@Test
	public void setupRequiresBothJndiNames() {
		// Removing either key makes setup throw NullPointerException whose message is the key
		// without its gw. prefix.
		for( String key : new String[] { "connectionfactoryjndi", "destinationjndi" } ) {
			Map<String, Object> missing = new HashMap<String, Object>( props );
			missing.remove( "gw." + key );
			try {
				HostExample.agent( missing );
				fail( key );
			}
			catch( NullPointerException e ) {
				assertEquals( key, e.getMessage() );
			}
		}
	}

	@Test
	public void startsAnonymouslyOnWebLogicAndWithCredentialsOnWebSphere() throws Exception {
		send( "anonymous" );
		assertEquals( 1, HostExample.processBatch( start() ) );
		// The first agent must stop before another listens on jms/Orders, because a second
		// listener on the same destination is refused.
		agent.stop();

		System.clearProperty( "weblogic.Name" );
		System.setProperty( "was.install.root", "/opt/was" );
		props.put( "gw.user", "integration" );
		props.put( "gw.password", "secret" );
		send( "with credentials" );
		assertEquals( 1, HostExample.processBatch( start() ) );
		// received holds both agents' messages, so index 1 is the one the WebSphere agent took.
		assertEquals( "with credentials", ( (TextMessage) received.get( 1 ) ).getText() );
	}

	@Test
	public void startRefusesMissingHandlerOtherServerUnresolvedNameAndBusyDestination() {
		agent = HostExample.agent( props );
		try {
			agent.start();
			fail();
		}
		catch( NullPointerException e ) {
			assertEquals( "Handler not set", e.getMessage() );
		}

		// With neither server property set, Environment reports Other, and start fails with
		// UnsupportedOperationException as its cause.
		System.clearProperty( "weblogic.Name" );
		try {
			start();
			fail();
		}
		catch( JMSIntegrationException e ) {
			assertTrue( e.getCause() instanceof UnsupportedOperationException );
		}

		System.setProperty( "weblogic.Name", "test" );
		props.put( "gw.destinationjndi", "jms/Missing" );
		try {
			start();
			fail();
		}
		catch( JMSIntegrationException e ) {
			assertEquals( "Failed initialization", e.getMessage() );
		}

		props.put( "gw.destinationjndi", "jms/Orders" );
		start();
		JMSWorkAgent running = agent;
		try {
			start();
			fail();
		}
		catch( JMSIntegrationException e ) {
			assertEquals( "Listener already started on destination: jms/Orders", e.getMessage() );
		}
		// start() put the refused agent in the field, so the running one goes back for tearDown to
		// stop.
		agent = running;
	}

	@Test
	public void batchHoldsAtMostTheLimitAndTheRestWait() throws Exception {
		assertNull( HostExample.agent( props ).factory().createWorkProcessor() );
		props.put( "gw.batchlimit", "2" );
		send( "1", "2", "3" );
		TransactionalWorkSetProcessor p = start();
		// With gw.batchlimit 2, three queued messages come back as a batch of 2 and then a batch
		// of 1.
		assertEquals( 2, HostExample.processBatch( p ) );
		assertEquals( 1, HostExample.processBatch( p ) );
	}

	@Test
	public void processedBatchIsCommittedOnce() throws Exception {
		send( "a", "b" );
		TransactionalWorkSetProcessor p = start();
		WorkDataSet set = p.findWork();
		while( set.hasNext() ) {
			p.process( set.getContext(), set.getData() );
		}
		set.close();
		// A second close must do no harm, and the empty next batch shows each message was consumed
		// once.
		set.close();
		assertEquals( "b", ( (TextMessage) received.get( 1 ) ).getText() );
		assertEquals( 0, HostExample.processBatch( p ) );
	}

	@Test
	public void failedOrRolledBackBatchIsRedelivered() throws Exception {
		send( "a" );
		TransactionalWorkSetProcessor p = start();
		failing = true;
		WorkDataSet set = p.findWork();
		try {
			p.process( set.getContext(), set.getData() );
			fail();
		}
		catch( JMSIntegrationException e ) {
			set.close();
		}

		failing = false;
		set = p.findWork();
		p.process( set.getContext(), set.getData() );
		// received.get(0) came from the delivery after the failed attempt, so JMS flags it
		// redelivered, and this rollback returns it once more.
		p.rollback( (TxContext) set.getContext() );
		set.close();
		assertTrue( received.get( 0 ).getJMSRedelivered() );

		assertEquals( 1, HostExample.processBatch( p ) );
		assertEquals( 0, HostExample.processBatch( p ) );
	}

	@Test
	public void stoppedProcessorFindsNoWork() throws Exception {
		TransactionalWorkSetProcessor p = start();
		agent.stop();
		agent.teardown();
		// After stop and teardown, a processor obtained earlier returns null from findWork.
		assertNull( p.findWork() );
	}
}
