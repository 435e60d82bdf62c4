/*
 * OSGi component, created once per required factory configuration, that builds and drives a
 * JMSMessageProcessor. Service references arrive through the set methods, and setup turns the
 * configuration properties into a Config. setHandler must supply the handler before start, which
 * constructs the processor and starts it. The factory hands that processor to the work framework,
 * and stop and teardown pass through to it.
 */
package com.elnovio.integration.inbound.jms.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.elnovio.integration.inbound.jms.JMSAdapter;
import com.elnovio.integration.inbound.util.OSGiUtils;
import com.elnovio.integration.jndi.JNDIContext;
import com.elnovio.integration.runtime.Environment;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.WorkSetProcessor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@Component(
	name = "com.elnovio.integration.inbound.jms.JMSAdapter",
	provide = JMSAdapter.class,
	designateFactory = Config.class,
	configurationPolicy = ConfigurationPolicy.require
)
public class JMSWorkAgent implements JMSAdapter {
	/**
	 * Held in atomic references so each unset method clears a service only if it is still the one
	 * bound; a replacement bound before the old one is unset is kept.
	 */
	private final AtomicReference<Environment> _env = new AtomicReference<Environment>();
	private final AtomicReference<JNDIContext> _jndi = new AtomicReference<JNDIContext>();
	private final AtomicReference<OSGiUtils> _ou = new AtomicReference<OSGiUtils>();
	private Config _config;
	private JMSMessageProcessor _mp;
	private Handler _h;

	@Reference
	public void setEnvironment( Environment env ) {
		_env.set( env );
	}

	public void unsetEnvironment( Environment env ) {
		_env.compareAndSet( env, null );
	}

	@Reference
	public void setJNDIContext( JNDIContext ctx ) {
		_jndi.set( ctx );
	}

	public void unsetJNDIContext( JNDIContext ctx ) {
		_jndi.compareAndSet( ctx, null );
	}

	@Reference
	public void setOSGiUtils( OSGiUtils ou ) {
		_ou.set( ou );
	}

	public void unsetOSGiUtils( OSGiUtils ou ) {
		_ou.compareAndSet( ou, null );
	}

    @Override
	public void setup( final Map<String, Object> properties ) {
        _config = parseConfig( properties );
    }

    @Override
	public void teardown() {
		if( _mp != null ) {
			_mp.teardown();
		}
    }

    @Override
	public void start() {
		Preconditions.checkNotNull( _h, "Handler not set" );
		_mp = new JMSMessageProcessor( _env.get(), _jndi.get(), _config, _h );
		_mp.start();
    }

    @Override
	public void stop() {
		if( _mp != null ) {
			_mp.stop();
		}
    }

    @Override
	public boolean transactional() {
    	return true;
    }

    @Override
	public Factory factory() {
		return new Factory() {
		     @Override
		     public WorkSetProcessor createWorkProcessor() {
		    	 return _mp;
		     }
		   };
    }

	/**
	 * The returned view reads the properties map on every call, so each setting reflects the map
	 * at the time it is read. Values must be strings or null, or the cast throws
	 * ClassCastException. Only the two JNDI names are checked here; a missing one throws a
	 * NullPointerException whose message is the setting name.
	 */
	private static Config parseConfig( final Map<String, Object> props ) {
		Config config = new Config() {
			@Override
			public String user() {
				return (String) props.get( "gw.user" );
			}

			@Override
			public String password() {
				return (String) props.get( "gw.password" );
			}

			@Override
			public String connectionfactoryjndi() {
				return (String) props.get( "gw.connectionfactoryjndi" );
			}

			@Override
			public String destinationjndi() {
				return (String) props.get( "gw.destinationjndi" );
			}

			@Override
			public String messagelistener() {
				return (String) props.get( "gw.messagelistener" );
			}

			@Override
			public String messagereceivetimeout() {
				return (String) props.get( "gw.messagereceivetimeout" );
			}

			@Override
			public String pollinginterval() {
				return (String) props.get( "gw.pollinginterval" );
			}

			@Override
			public String batchlimit() {
				return (String) props.get( "gw.batchlimit" );
			}

			@Override
			public String osgiservice() {
				return (String) props.get( "gw.osgiservice" );
			}
		};

		Preconditions.checkNotNull( config.connectionfactoryjndi(),	"connectionfactoryjndi" );
		Preconditions.checkNotNull( config.destinationjndi(),			"destinationjndi" );

		return config;
	}

    @Override
	public void setHandler( Handler handler ) {
    	_h = handler;
    }

	@Override
	public String toString() {
		// Null fields are left out of the text.
		return Objects.toStringHelper( this ).omitNullValues()
			.add( "config", _config )
			.add( "handler", _h ).toString();
	}
}
