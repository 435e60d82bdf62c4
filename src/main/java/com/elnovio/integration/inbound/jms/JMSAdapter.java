package com.elnovio.integration.inbound.jms;

import gw.api.integration.inbound.Factory;
import gw.api.integration.inbound.work.Handler;
import gw.api.integration.inbound.work.Inbound;

import java.util.Map;

/**
 * The inbound JMS integration service that the host configures, starts and polls for work.
 */
public interface JMSAdapter extends Inbound {
	void setup( Map<String, Object> properties );

	void setHandler( Handler handler );

	boolean transactional();

	Factory factory();
}
