package com.elnovio.integration.inbound.jms.example;

import com.elnovio.integration.inbound.jms.impl.JMSWorkAgent;
import com.elnovio.integration.inbound.util.OSGiUtils;
import com.elnovio.integration.jndi.JNDIContext;
import com.elnovio.integration.runtime.Environment;

import gw.api.integration.inbound.work.TransactionalWorkSetProcessor;
import gw.api.integration.inbound.work.TxContext;
import gw.api.integration.inbound.work.WorkData;
import gw.api.integration.inbound.work.WorkDataSet;

import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Does the host application's part: loads the adapter from a properties file, sends the texts
 * given to its destination, and runs the host's loop until a batch comes back empty.
 * Usage: HostExample adapter.properties text...
 */
public class HostExample {
	public static void main( String[] args ) throws Exception {
		Properties file = new Properties();
		try( Reader r = new FileReader( args[0] ) ) {
			file.load( r );
		}
		Map<String, Object> props = new HashMap<String, Object>();
		for( String key : file.stringPropertyNames() ) {
			props.put( key, file.getProperty( key ) );
		}
		JMSWorkAgent agent = agent( props );
		agent.setHandler( data -> System.out.println( ( (TextMessage) data ).getText() ) );

		// The in-JVM broker lives while a connection is open: this one stays open until the
		// adapter has stopped.
		Connection sender = send( props, Arrays.copyOfRange( args, 1, args.length ) );
		try {
			agent.start();
			TransactionalWorkSetProcessor p = (TransactionalWorkSetProcessor) agent.factory().createWorkProcessor();
			while( processBatch( p ) > 0 ) {
			}
			agent.stop();
			agent.teardown();
		}
		finally {
			sender.close();
		}
	}

	/** The adapter with the bundle's own services bound, as the OSGi container binds them. */
	public static JMSWorkAgent agent( Map<String, Object> props ) {
		JMSWorkAgent agent = new JMSWorkAgent();
		agent.setEnvironment( new Environment() );
		agent.setJNDIContext( new JNDIContext() );
		agent.setOSGiUtils( new OSGiUtils() );
		agent.setup( props );
		return agent;
	}

	/** Sends each text to the adapter's destination; the connection is left open. */
	public static Connection send( Map<String, Object> props, String... texts ) throws Exception {
		JNDIContext jndi = new JNDIContext();
		Connection c = ( (ConnectionFactory) jndi.lookup( (String) props.get( "gw.connectionfactoryjndi" ) ) ).createConnection();
		Session s = c.createSession( false, Session.AUTO_ACKNOWLEDGE );
		MessageProducer producer = s.createProducer( (Destination) jndi.lookup( (String) props.get( "gw.destinationjndi" ) ) );
		for( String text : texts ) {
			producer.send( s.createTextMessage( text ) );
		}
		s.close();
		return c;
	}

	/** One round of the host's loop; returns the number of items in the batch, -1 when none came. */
	public static int processBatch( TransactionalWorkSetProcessor p ) {
		WorkDataSet set = p.findWork();
		if( set == null ) {
			return -1;
		}
		int n = 0;
		TxContext ctx = (TxContext) set.getContext();
		try {
			while( set.hasNext() ) {
				WorkData data = set.getData();
				n++;
				p.begin( ctx );
				try {
					p.process( ctx, data );
					p.commit( ctx );
				}
				catch( RuntimeException e ) {
					p.rollback( ctx );
				}
			}
		}
		finally {
			set.close();
		}
		return n;
	}
}
