/*
 * Passes each received JMS message straight to the host's Handler, and lets any exception the
 * handler throws propagate unchanged.
 */
package com.elnovio.integration.inbound.jms.util;

import com.elnovio.integration.runtime.Environment;

import gw.api.integration.inbound.work.Handler;

import javax.jms.Message;

/**
 * Hands each received JMS message to the host's Handler.
 */
public class JMSListenerDelegate {
	private final Handler _h;

	/**
	 * Package-private, so code outside this package gets instances only through createJMSListener.
	 */
	JMSListenerDelegate( Handler handler ) {
		_h = handler;
	}

	public static JMSListenerDelegate createJMSListener( Environment env, Handler handler ) {
		return new JMSListenerDelegate( handler );
	}

	public void processMessage( Message msg ) throws Exception {
		_h.process( msg );
	}
}
