/*
 * Pulls JMS messages from one destination in batches and passes each one to a listener built from
 * the handler, with one commit or rollback for each batch. The constructor resolves the connection
 * factory and destination through JNDI and opens a connection, with credentials when a user is
 * set; start begins delivery and stop closes the connection. Each findWork call opens a new
 * session and consumer and gathers up to the batch limit within the polling interval. It wraps
 * them in a data set whose close commits or rolls back, then closes them. A static list shared by
 * all instances records the destinations being listened on, so a second processor for a listed
 * destination is refused.
 */
package com.elnovio.integration.inbound.jms.impl;

import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.jms.JMSIntegrationException;
import com.elnovio.integration.inbound.jms.util.JMSListenerDelegate;
import com.elnovio.integration.inbound.jms.util.JMSOperations;
import com.elnovio.integration.jndi.JNDIContext;
import com.elnovio.integration.runtime.Environment;
import com.elnovio.integration.runtime.ServerType;

import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.Inbound;
import gw.api.integration.inbound.work.TransactionalWorkSetProcessor;
import gw.api.integration.inbound.work.TxContext;
import gw.api.integration.inbound.work.WorkContext;
import gw.api.integration.inbound.work.WorkData;
import gw.api.integration.inbound.work.WorkDataSet;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JMSMessageProcessor extends JMSOperations implements TransactionalWorkSetProcessor, Inbound {
	private static final Logger log = LoggerFactory.getLogger( "Integration.JMS" );
	/**
	 * Static, so it is shared by every instance: it holds the destination JNDI names of started
	 * processors. A name is added in start, removed in stop, and checked by init, initLogin and
	 * start to refuse a second listener on a listed destination.
	 */
	private static final List<String> _listeners = new CopyOnWriteArrayList<String>();
	/**
	 * Set by start and cleared by stop; poll and retrieveMessage read it on every loop pass, so a
	 * stop ends a batch in progress early.
	 */
	private final AtomicBoolean _running = new AtomicBoolean();

	private final Environment _env;
	private final JNDIContext _jndi;
	private final String _djndi;

	private ConnectionFactory _cf;
	private Connection _c;
	private Destination _d;
	private JMSListenerDelegate _l;

	/**
	 * The interval and the timeout are held in milliseconds; the batch limit is a message count.
	 */
	private final int _pollinginterval;
	private final int _msgtimeout;
	private final int _batchlimit;

	/**
	 * Any failure here throws before the processor exists: a missing service, an unsupported
	 * server, a destination already listed, a lookup or connection error, or a number that cannot
	 * be parsed.
	 */
	public JMSMessageProcessor( final Environment env, final JNDIContext jndi, final Config config, final Handler handler ) {
		_env = Preconditions.checkNotNull( env, "Environment Service not available" );
		_jndi = Preconditions.checkNotNull( jndi, "JNDIContext Service not available" );
		_djndi = Preconditions.checkNotNull( config.destinationjndi(), "Destination JNDI cannot be null" );

		_l = JMSListenerDelegate.createJMSListener( env, handler );

		// A null or empty user selects a connection without credentials; any other value connects
		// with the user and password.
		if( config.user() == null || "".equals( config.user() ) ) {
			init( config );
		}
		else {
			initLogin( config );
		}
		// Values are in seconds: "30" becomes 30000 ms, and an unset or empty value gives 15 s.
		// Non-numeric text throws NumberFormatException.
		if( config.messagereceivetimeout() != null && !"".equals( config.messagereceivetimeout() ) ) {
			_msgtimeout = Integer.parseInt( config.messagereceivetimeout() ) * 1000;
		}
		else {
			_msgtimeout = 15 * 1000; // 15 seconds
		}
		log.info( "message receive timeout: {}", _msgtimeout / 1000 );

		// Same seconds-to-milliseconds rule; this value bounds how long one poll keeps gathering a
		// batch.
		if( config.pollinginterval() != null && !"".equals( config.pollinginterval() ) ) {
			_pollinginterval = Integer.parseInt( config.pollinginterval() ) * 1000;
		}
		else {
			_pollinginterval = 15*1000; // 15 seconds
		}
		log.info( "polling interval: {}", _pollinginterval / 1000 );

		// A plain message count with no scaling; an unset or empty value gives 5.
		if( config.batchlimit() != null && !"".equals( config.batchlimit() ) ) {
			_batchlimit = Integer.parseInt( config.batchlimit() );
		}
		else {
			_batchlimit = 5;
		}
		log.info( "batch limit: {}", _batchlimit );
	}

	/**
	 * The environment and duplicate checks throw before any JNDI access; any lookup or connection
	 * error is logged and rethrown wrapped.
	 */
	private void init( final Config config ) {
		checkIfSupportedEnvironment( _env );
		checkIfRunning( config.destinationjndi() );

		try {
			_cf = lookupConnectionFactory( _jndi, config.connectionfactoryjndi() );
			_d = lookupDestination( _jndi, config.destinationjndi() );
			_c = createConnection( _cf );
		}
		catch( Throwable t ) {
			log.error( "<init>", t );
			throw new JMSIntegrationException( "Failed initialization", t );
		}
	}

	/**
	 * Same as init, except the connection is opened with the configured user and password.
	 */
	private void initLogin( final Config config ) {
		checkIfSupportedEnvironment( _env );
		checkIfRunning( config.destinationjndi() );

		try {
			_cf = lookupConnectionFactory( _jndi, config.connectionfactoryjndi() );
			_d = lookupDestination( _jndi, config.destinationjndi() );
			_c = createConnectionLoginCredentials( _cf, config.user(), config.password() );
		}
		catch( Throwable t ) {
			log.error( "<init>", t );
			throw new JMSIntegrationException( "Failed initialization", t );
		}
	}

	/**
	 * Only two server types pass; any other, including null, is rejected with a wrapped
	 * UnsupportedOperationException.
	 */
	private void checkIfSupportedEnvironment( Environment env ) {
		ServerType type = _env.getServerType();
		if( !( ServerType.WebSphere.equals( type ) || ServerType.WebLogic.equals( type ) ) ) {
			JMSIntegrationException ex = new JMSIntegrationException(
				new UnsupportedOperationException(
					"JMS Integration Service not supported on server runtime "+type
				)
			);
			log.error( ex.getMessage(), ex );
			throw ex;
		}
	}

	/**
	 * Only checks; the destination is registered later, in start.
	 */
	private void checkIfRunning( String destination ) {
		if( _listeners.contains( destination ) ) {
			JMSIntegrationException ex = new JMSIntegrationException( "Listener already started on destination: "+destination );
			log.error( ex.getMessage(), ex );
			throw ex;
		}
	}

	@Override
	public WorkDataSet findWork() {
		return poll();
	}

    @Override
	public Inbound getInbound() {
		return this;
	}

    @Override
	public void process( final WorkContext ctx, final WorkData data ) {
		JMSData jmsData = (JMSData) data;
		JMSContext jmsCtx = (JMSContext) ctx;
		log.debug( "process( {}, {} )", jmsData, jmsCtx );
		try {
			_l.processMessage( jmsData.getMessage() );
		}
		catch( Exception e ) {
			jmsCtx.setRollbackOnly();
			log.error( "processMessage", e );
			throw new JMSIntegrationException( e );
		}
	}

    @Override
	public void start() {
		checkIfRunning( _djndi );
		log.info( "JMS listener starting for destination: "+_d+" ["+_djndi+"]" );
		startConnection( _c );
		_running.set( true );
		_listeners.add( _djndi );
	}

    @Override
	public void stop() {
		log.info( "JMS listener stopping for destination: "+_d+" ["+_djndi+"]" );
		_running.set( false );
		_listeners.remove( _djndi );
		closeConnection( _c );
	}

    @Override
	public void teardown() {
	}

	/**
	 * Transaction state for one batch: the session and consumer created for one poll, and the flag
	 * that tells cleanup whether that session commits or rolls back.
	 */
	class JMSContext implements TxContext {
		final Session _s;
		final MessageConsumer _mc;
		boolean _rb;

		JMSContext( Session s, MessageConsumer mc ) {
			_rb = false;
			_s = s;
			_mc = mc;
		}

		Session getSession() {
			return _s;
		}

		MessageConsumer getConsumer() {
			return _mc;
		}

		public boolean isRollback() {
			return _rb;
		}

        @Override
		public void setRollbackOnly() {
			_rb = true;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append( "JMSContext [_s=" );
			builder.append( _s );
			builder.append( ", _mc=" );
			builder.append( _mc );
			builder.append( ", _rb=" );
			builder.append( _rb );
			builder.append( "]" );
			return builder.toString();
		}
	}

	/**
	 * Each call makes a new session and consumer on the shared connection; the caller must release
	 * both, either through cleanup or through the error path in poll.
	 */
	JMSContext createContext( Connection c, Destination d ) {
		Session s = createSession( c );
		MessageConsumer mc = createConsumer( s, d );
		return new JMSContext( s, mc );
	}

	/**
	 * Holds one poll's messages and is iterated once; getData throws NoSuchElementException past
	 * the end, so callers check hasNext first.
	 */
	class JMSDataSet implements WorkDataSet {
        JMSContext _ctx;
        List<JMSData> _msgs;
        Iterator<JMSData> _iter;
		boolean _closed = false;

		/**
		 * Null entries are dropped, so the set can be smaller than the list, or empty.
		 */
		JMSDataSet( JMSContext ctx, List<Message> msgs ) {
			_ctx = ctx;

			_msgs = new LinkedList<JMSData>();
			for( final Message m : msgs ) {
				if( m != null ) {
					_msgs.add( new JMSData( m ) );
				}
			}
			_iter = _msgs.iterator();
		}

		@Override
		public boolean hasNext() {
			return _iter.hasNext();
		}

		@Override
		public WorkData getData() {
			return _iter.next();
		}

		@Override
		public WorkContext getContext() {
			return _ctx;
		}

		@Override
		public void close() {
			if( !_closed ) {
				cleanup( _ctx );
				_closed = true;
			}
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append( "JMSDataSet [num=" );
			builder.append( _msgs.size() );
			builder.append( ", _msgs=" );
			builder.append( _msgs );
			builder.append( ", _ctx=" );
			builder.append( _ctx );
			builder.append( "]" );
			return builder.toString();
		}
	}

	class JMSData implements WorkData {
		Message _msg;

		JMSData( Message msg ) {
			_msg = msg;
		}

		Message getMessage() {
			return _msg;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("JMSData [");
			builder.append(jmsid(_msg));
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * Falls back to "unknownID" when the provider cannot read the id, so toString does not fail on
	 * that.
	 */
	String jmsid( Message msg ) {
		try {
			return msg.getJMSMessageID();
		}
		catch( JMSException e ) {
			return "unknownID";
		}
	}

	/**
	 * Returns null at once when not running. Otherwise it collects messages until the batch limit
	 * is reached, the processor stops, or the polling interval has passed. A receive can run a
	 * full receive timeout past that deadline: with a 15 s interval and a 10 s timeout on an empty
	 * queue, receives end at about 10 s and 20 s, so an empty set comes back after about 20 s.
	 */
	JMSDataSet poll() {
		if( _running.get() ) {
			log.debug( "poll() JMS" );
			JMSContext ctx = null;
			try {
				List<Message> msgs = new LinkedList<Message>();
				ctx = createContext( _c, _d );
				long pollMax = System.currentTimeMillis() + _pollinginterval;

				while( msgs.size() < _batchlimit ) {
					Message m = retrieveMessage( ctx, pollMax );
					if( m != null ) {
						msgs.add( m );
					}
					log.debug( "poll time left: {}", ( pollMax - System.currentTimeMillis() ) / 1000.0 );
					if( !_running.get() || System.currentTimeMillis() >= pollMax ) {
						break;
					}
				}
				JMSDataSet ds = new JMSDataSet( ctx, msgs );
				log.debug( "jmsds: {}", ds );
				return ds;
			}
			catch( Exception e ) {
				// The batch's session and consumer are closed, which rolls back what it received.
				if( ctx != null ) {
					try {
						closeSession( ctx.getSession() );
						closeConsumer( ctx.getConsumer() );
					}
					catch( JMSException ce ) {
						e.addSuppressed( ce );
					}
				}
				// A failure after stop comes from the closed connection and yields null; while
				// running, the failure is logged and rethrown.
				if( _running.get() ) {
					log.error( "poll", e );
					throw new JMSIntegrationException( e );
				}
				return null;
			}
		}
		return null;
	}

	/**
	 * Rollback is chosen only when process or rollback marked the context; otherwise the batch
	 * commits. Any error from commit, rollback or close is rethrown wrapped.
	 */
	void cleanup( JMSContext ctx ) {
		try {
			try {
				if( ctx.isRollback() ) {
					rollbackSession( ctx.getSession() );
				}
				else {
					commitSession( ctx.getSession() );
				}
			}
			finally {
				// Commit or rollback must come first; closing a transacted session before that
				// discards its outcome. The session is closed even when they fail.
				closeSession( ctx.getSession() );
				closeConsumer( ctx.getConsumer() );
			}
		}
		catch( Exception e ) {
			throw new JMSIntegrationException( e );
		}
	}

	/**
	 * Repeats timed receives until one yields a message. Returns null when the processor stops, or
	 * when a receive times out after the deadline has passed.
	 */
	private Message retrieveMessage( JMSContext ctx, long pollMax ) throws JMSException {
		while( _running.get() ) {
			final Message m = ctx.getConsumer().receive( _msgtimeout );
			if( m != null ) {
				log.debug("retrieveMessage: {}", m );
				return m;
			}
			if( System.currentTimeMillis() > pollMax ) {
				break;
			}
		}
		return null;
	}

	@Override
    public TxContext begin( TxContext ctx ) {
    	log.debug( "begin", ctx );
    	return ctx;
    }

	@Override
    public void commit( TxContext ctx ) {
    	log.debug( "commit", ctx );
    }

	@Override
    public void rollback( TxContext ctx ) {
    	log.debug( "rollback", ctx );
    	ctx.setRollbackOnly();
    }
}
