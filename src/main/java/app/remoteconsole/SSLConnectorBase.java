package app.remoteconsole;

abstract class SSLConnectorBase
{
    protected java.io.PrintStream logStream;
    public String errorMessage;

    /**
     * Suffix "X" loads app.remoteconsole.X_SSLConnector. Returns null, after logging the cause, if
     * loading, casting or instantiating fails.
     */
    public static SSLConnectorBase newConnector(String connectorClassSuffix, java.io.PrintStream logStream)
    {
	// This method handles the task of creating the SSLConnector object.

 	// SSLConnector objects know how to talk to an SSL server.
 	// We use reflection to get a new SSLConnector here.
 	SSLConnectorBase connector = null;
 	try
	{
 	    // Build the name "app.remoteconsole.<suffix>_SSLConnector".
 	    String connectorClassName =
  		"app.remoteconsole." + connectorClassSuffix + "_SSLConnector";
 	    Class connectorClass = Class.forName(connectorClassName);
 	    connector = (SSLConnectorBase) connectorClass.newInstance();
	    connector.logStream = logStream;
 	} catch (Throwable e)
	{
 	    logStream.println("RFB: getSSLConnector: " + e);
 	}
 	return connector;
    }

    public abstract java.net.Socket connect(String host, int port);
}
