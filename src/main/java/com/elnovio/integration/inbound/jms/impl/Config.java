/*
 * String settings for one adapter instance; callers parse the numbers and treat a null or empty
 * value as unset.
 */
package com.elnovio.integration.inbound.jms.impl;

public interface Config {
	String user();

	String password();

	String connectionfactoryjndi();

	String destinationjndi();

	String messagelistener();

	String messagereceivetimeout();

	String pollinginterval();

	String batchlimit();

	String osgiservice();
}
