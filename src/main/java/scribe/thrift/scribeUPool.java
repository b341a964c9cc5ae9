/*
 * Gives callers a pooled scribe client with a master and a slave host, whose Log call runs over a
 * connection pool with failover and retries. getInstance keeps one pool per service name and host
 * pair in a static map. The constructor builds the context that holds the pool, the retry policy
 * and both hosts. Log reads that inherited context on each call to send a batch of entries.
 */
package scribe.thrift;

import com.facebook.fb303.FacebookServiceUPool;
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

public class scribeUPool extends FacebookServiceUPool {

    /**
     * Keyed by mapCode. Entries are added on first request and never removed, so each pool lives
     * as long as the class.
     */
    private static Map<String, scribeUPool> instances = new HashMap<String, scribeUPool>();

    private static String mapCode(String serviceName, String masterHostPort, String slaveHostPort) {
        // Plain concatenation with no separator, e.g. "log", "h1:1" and "h2:1" give "logh1:1h2:1".
        return serviceName + masterHostPort + slaveHostPort;
    }

    public static scribeUPool getInstance(String serviceName, String masterHostPort,
            String slaveHostPort) {
        // The key is recomputed for each lookup. Only a missing entry leads to a new pool, so
        // later calls with the same three strings get the first object back.
        if (instances.get(mapCode(serviceName, masterHostPort, slaveHostPort)) == null) {
            instances.put(mapCode(serviceName, masterHostPort, slaveHostPort), new scribeUPool(
                    serviceName, masterHostPort, slaveHostPort));
        }
        return instances.get(mapCode(serviceName, masterHostPort, slaveHostPort));
    }

    public scribeUPool() {
        // Sets no context of its own, so Log relies on whatever the superclass leaves in context.
        super();
    }

    public scribeUPool(String serviceName, String masterHostPort, String slaveHostPort) {
        // Caps the pool at 200 connections overall and 100 per host, opens 5 per host up front,
        // and allows up to 2 failovers per operation.
        ConnectionPoolConfigurationImpl connectionPoolConfig = new ConnectionPoolConfigurationImpl(
                serviceName + "Pool").setMaxConns(200).setMaxConnsPerHost(100)
                .setInitConnsPerHost(5).setConnectTimeout(1000).setMaxFailoverCount(2);

        // Passed into the context and read back by Log for every executeWithFailover call.
        RetryPolicy retryPolicy = new RetryNTimes(2);
        // The factory makes scribe clients, which is why internalExecute can cast the pooled
        // client to scribe.Iface.
        scribe.Client.Factory factory = new scribe.Client.Factory();
        Host master = new Host(masterHostPort, 88888);
        Host slave = new Host(slaveHostPort, 88888);
        context = new ZAstyanaxContext(factory, connectionPoolConfig, serviceName, master, slave,
                retryPolicy);
    }

    public ResultCode Log(final List<LogEntry> messages) throws TException {
        Execution<ResultCode> ex = new AbstractMasterSlaveSyncExecution<ResultCode>() {
            @Override
            public OperationResult<ResultCode> execute() throws ConnectionException {
                return context.getConnectionPool().executeWithFailover(new AbstractOperationImpl() {
                    @Override
                    protected ResultCode internalExecute(TServiceClient client) throws Exception {
                        // Runs on whichever pooled client the pool hands over, and the remote
                        // call's ResultCode becomes the operation result that Log returns.
                        return ((scribe.Iface) client).Log(messages);
                    }
                }, context.getRetryPolicy());
            }
        };
        try {
            return ex.execute().getResult();
        }
        catch (ConnectionException e) {
            // Only the message is carried over, so callers see just the declared TException.
            throw new TApplicationException(e.getMessage());
        }
    }

}
