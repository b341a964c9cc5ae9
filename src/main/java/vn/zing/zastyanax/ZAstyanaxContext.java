/*
 * Builds an Astyanax round-robin connection pool over two Thrift hosts, a master and a slave, and
 * supplies the connections that pool creates. The constructor initializes the configuration with
 * an empty partitioner, creates the pool with ThriftConnection as its connection factory, then
 * adds both hosts. Each ThriftConnection opens its own framed, binary-protocol socket in open,
 * builds its client through the shared TServiceClientFactory and runs operations against that
 * client. Callers take the pool and a fresh copy of the retry policy to execute operations.
 */
package vn.zing.zastyanax;

import com.netflix.astyanax.connectionpool.Connection;
import com.netflix.astyanax.connectionpool.ConnectionPool;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.HostConnectionPool;
import com.netflix.astyanax.connectionpool.Operation;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.TransportException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.connectionpool.impl.OperationResultImpl;
import com.netflix.astyanax.connectionpool.impl.RoundRobinConnectionPoolImpl;
import com.netflix.astyanax.retry.RetryPolicy;
import com.netflix.astyanax.shallows.EmptyConnectionPoolMonitor;
import com.netflix.astyanax.shallows.EmptyPartitioner;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;

public class ZAstyanaxContext {

    /**
     * Shared by every ThriftConnection to wrap its protocol in a service client.
     */
    private final TServiceClientFactory<?> factory;

    /**
     * Its connect timeout is read each time a connection opens.
     */
    private final ConnectionPoolConfigurationImpl config;

    /**
     * Kept as a prototype and never handed out directly; see getRetryPolicy.
     */
    private final RetryPolicy retryPolicy;

    private final ConnectionPool<TServiceClient> connectionPool;

    public ZAstyanaxContext(TServiceClientFactory<?> factory,
            ConnectionPoolConfigurationImpl config, String serviceName, Host master, Host slave,
            RetryPolicy retryPolicy) {
        this.factory = factory;
        this.config = config;
        this.retryPolicy = retryPolicy;
        // The partitioner is set and the configuration initialized before the pool below is built
        // from it.
        config.setPartitioner(new EmptyPartitioner()).initialize();
        // ThriftConnection::new serves as the connection factory because its constructor takes the
        // HostConnectionPool. Being an inner class, each connection it makes is bound to this
        // context and uses its factory and config.
        connectionPool = new RoundRobinConnectionPoolImpl<TServiceClient>(config,
                ThriftConnection::new, EmptyConnectionPoolMonitor.getInstance());
        connectionPool.addHost(master, true);
        connectionPool.addHost(slave, true);
    }

    public ConnectionPool<TServiceClient> getConnectionPool() {
        return connectionPool;
    }

    public RetryPolicy getRetryPolicy() {
        // A new copy on each call gives every execution its own attempt state, so retries in one
        // call do not use up another's.
        return retryPolicy.duplicate();
    }

    /**
     * One pooled connection to one host. Its client stays null until open succeeds.
     */
    private class ThriftConnection implements Connection<TServiceClient> {

        private final HostConnectionPool<TServiceClient> pool;

        private final Map<String, Object> metadata = new HashMap<String, Object>();

        private TServiceClient client;

        /**
         * Set by failed executes and opens, and not cleared by a later success.
         */
        private ConnectionException lastException;

        /**
         * Counted before the operation runs, so failed operations are included.
         */
        private long operationCount;

        private ThriftConnection(HostConnectionPool<TServiceClient> pool) {
            this.pool = pool;
        }

        @Override
        public <R> OperationResult<R> execute(Operation<TServiceClient, R> op)
                throws ConnectionException {
            // Latency is wall-clock milliseconds around op.execute, placed in the result together
            // with the host.
            long start = System.currentTimeMillis();
            operationCount++;
            try {
                return new OperationResultImpl<R>(getHost(), op.execute(client, this),
                        System.currentTimeMillis() - start);
            }
            catch (ConnectionException e) {
                lastException = e;
                throw e;
            }
        }

        @Override
        public void open() throws ConnectionException {
            try {
                // Framed transport over a plain socket to the pool's host, using the configured
                // connect timeout. The server must also use framing, as the test server does.
                client = factory.getClient(new TBinaryProtocol(new TFramedTransport(new TSocket(
                        getHost().getIpAddress(), getHost().getPort(), config.getConnectTimeout()))));
                // Thrift's getClient uses the one protocol for both input and output, so opening
                // the input transport opens the single shared socket.
                client.getInputProtocol().getTransport().open();
            }
            catch (TTransportException e) {
                // The assignment records the wrapped exception as the last one and throws it in a
                // single step.
                throw lastException = new TransportException(e);
            }
        }

        @Override
        public void openAsync(AsyncOpenCallback<TServiceClient> callback) {
            // Runs synchronously on the caller's thread. The outcome goes to the callback instead
            // of being thrown.
            try {
                open();
                callback.success(this);
            }
            catch (ConnectionException e) {
                callback.failure(this, e);
            }
        }

        @Override
        public void close() {
            client.getInputProtocol().getTransport().close();
        }

        @Override
        public HostConnectionPool<TServiceClient> getHostConnectionPool() {
            return pool;
        }

        @Override
        public Host getHost() {
            return pool.getHost();
        }

        @Override
        public ConnectionException getLastException() {
            return lastException;
        }

        @Override
        public long getOperationCount() {
            return operationCount;
        }

        @Override
        public void setMetadata(String key, Object value) {
            // Metadata is per connection, in a plain unsynchronized map.
            metadata.put(key, value);
        }

        @Override
        public Object getMetadata(String key) {
            return metadata.get(key);
        }

        @Override
        public boolean hasMetadata(String key) {
            return metadata.containsKey(key);
        }

    }

}
