// Stand-in for the cluster-membership library, written from its callers in this project.
package com.taobao.bulldozer.common;

/**
 * A failure to find where a request should go in the cluster.
 */
public class NetworkingException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetworkingException(String message) {
        super(message);
    }

    /** No machine can serve the request. */
    public static class NoMachineException extends NetworkingException {

        private static final long serialVersionUID = 1L;

        public NoMachineException(String message) {
            super(message);
        }
    }

    /** The node id is not part of the cluster. */
    public static class InvalidNodeException extends NetworkingException {

        private static final long serialVersionUID = 1L;

        public InvalidNodeException(String message) {
            super(message);
        }
    }
}
