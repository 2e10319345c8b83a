package org.microemu.cldc.resource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.microedition.io.ConnectionImplementation;

/**
 * The resource: scheme that Siemens phones serve and MicroEmulator lacks: "resource:a\res\x"
 * (either slash) reads the entry a/res/x of the running MIDlet's jar (or of the class path).
 */
public class Connection implements ConnectionImplementation, InputConnection
{
    private String path;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException
    {
        Connection connection = new Connection();
        connection.path = name.substring(name.indexOf(':') + 1).replace('\\', '/');
        return connection;
    }

    public InputStream openInputStream() throws IOException
    {
        InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().getResourceAsStream(path);
        if (in == null)
        {
            // a MIDlet started from a class path folder: its resources are on the class path
            in = Connection.class.getClassLoader().getResourceAsStream(path);
        }
        if (in == null)
        {
            throw new IOException("no resource " + path);
        }
        return in;
    }

    public DataInputStream openDataInputStream() throws IOException
    {
        return new DataInputStream(openInputStream());
    }

    public void close()
    {
    }
}
