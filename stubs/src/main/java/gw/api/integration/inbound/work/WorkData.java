// Stand-in for the host application's inbound-integration API; the host supplies the real one.
package gw.api.integration.inbound.work;

public interface WorkData {
}
