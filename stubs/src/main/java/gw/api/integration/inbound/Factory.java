// Stand-in for the host application's inbound-integration API; the host supplies the real one.
package gw.api.integration.inbound;

import gw.api.integration.inbound.work.WorkSetProcessor;

public interface Factory {
	WorkSetProcessor createWorkProcessor();
}
