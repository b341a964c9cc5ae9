/*
 * Does the same pooling for the zscribe service, adding a Log2 call that returns nothing. It
 * extends scribeUPool but keeps its own static cache. It builds its own context, with a zscribe
 * client factory, after the parent's no-argument constructor has run. Log2 then sends a batch
 * through that context along the same failover and retry path as Log.
 */
package scribe.thrift;

import com.netflix.astyanax.Execution;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.retry.RetryNTimes;
import com.netflix.astyanax.retry.RetryPolicy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;

import vn.zing.zastyanax.AbstractMasterSlaveSyncExecution;
import vn.zing.zastyanax.AbstractOperationImpl;
import vn.zing.zastyanax.ZAstyanaxContext;

public class zscribeUPool extends scribeUPool {

    /**
     * Hides the parent's map, so pools made here and those made by scribeUPool.getInstance are
     * cached apart, even for the same key.
     */
    private static Map<String, zscribeUPool> instances = new HashMap<String, zscribeUPool>();

    private static String mapCode(String serviceName, String masterHostPort, String slaveHostPort) {
        return serviceName + masterHostPort + slaveHostPort;
    }

    /**
     * Being static, this hides scribeUPool.getInstance. Calling getInstance through the
     * scribeUPool type returns a plain scribeUPool instead.
     */
    public static zscribeUPool getInstance(String serviceName, String masterHostPort,
            String slaveHostPort) {
        if (instances.get(mapCode(serviceName, masterHostPort, slaveHostPort)) == null) {
            instances.put(mapCode(serviceName, masterHostPort, slaveHostPort), new zscribeUPool(
                    serviceName, masterHostPort, slaveHostPort));
        }
        return instances.get(mapCode(serviceName, masterHostPort, slaveHostPort));
    }

    public zscribeUPool() {
        super();
    }

    /**
     * Java first runs the implicit super(), that is scribeUPool(), and then this body assigns
     * context.
     */
    public zscribeUPool(String serviceName, String masterHostPort, String slaveHostPort) {
        ConnectionPoolConfigurationImpl connectionPoolConfig = new ConnectionPoolConfigurationImpl(
                serviceName + "Pool").setMaxConns(200).setMaxConnsPerHost(100)
                .setInitConnsPerHost(5).setConnectTimeout(1000).setMaxFailoverCount(2);

        RetryPolicy retryPolicy = new RetryNTimes(2);
        // The factory makes zscribe clients, which lets internalExecute cast the pooled client to
        // zscribe.Iface.
        zscribe.Client.Factory factory = new zscribe.Client.Factory();
        // Host settings and pool limits match the parent's, so the two pools differ only in their
        // factory and their cache.
        Host master = new Host(masterHostPort, 88888);
        Host slave = new Host(slaveHostPort, 88888);
        context = new ZAstyanaxContext(factory, connectionPoolConfig, serviceName, master, slave,
                retryPolicy);
    }

    public void Log2(final List<LogEntry> messages) throws TException {
        Execution<Void> ex = new AbstractMasterSlaveSyncExecution<Void>() {
            @Override
            public OperationResult<Void> execute() throws ConnectionException {
                return context.getConnectionPool().executeWithFailover(new AbstractOperationImpl() {
                    @Override
                    protected Void internalExecute(TServiceClient client) throws Exception {
                        ((zscribe.Iface) client).Log2(messages);
                        // A Void operation must still return a value, and null is the only one
                        // available.
                        return null;
                    }
                }, context.getRetryPolicy());
            }
        };
        try {
            // The result is discarded. Only a ConnectionException from the pool changes the
            // outcome, and it is rethrown below.
            ex.execute().getResult();
        }
        catch (ConnectionException e) {
            // As in Log, only the message is kept.
            throw new TApplicationException(e.getMessage());
        }
    }

}
