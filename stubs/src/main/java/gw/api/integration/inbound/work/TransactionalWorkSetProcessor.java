// Stand-in for the host application's inbound-integration API; the host supplies the real one.
package gw.api.integration.inbound.work;

public interface TransactionalWorkSetProcessor extends WorkSetProcessor {
	TxContext begin( TxContext ctx );

	void commit( TxContext ctx );

	void rollback( TxContext ctx );
}
