// Stand-in for the host application's inbound-integration API; the host supplies the real one.
package gw.api.integration.inbound.work;

/** The host's code that receives each inbound item. */
public interface Handler {
	void process( Object data ) throws Exception;
}
