package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

/**
 * Stand-in for the Siemens io API's File: the MIDlet's private files, kept between runs in the
 * folder ${user.home}/.microemulator/siemens/<MIDlet class>/. open creates a missing file and
 * starts at 0; read and write go on from there.
 */
public class File
{
    private static final Hashtable files = new Hashtable();
    private static int nextDescriptor = 1;

    public File()
    {
    }

    public int open(String fileName) throws IOException
    {
        java.io.File folder = new java.io.File(System.getProperty("user.home"), ".microemulator/siemens/" + midlet());
        if (!folder.isDirectory() && !folder.mkdirs())
        {
            throw new IOException("cannot create " + folder);
        }
        synchronized (files)
        {
            int fd = nextDescriptor++;
            files.put(new Integer(fd), new RandomAccessFile(new java.io.File(folder, fileName), "rw"));
            return fd;
        }
    }

    public int close(int fileDescriptor) throws IOException
    {
        file(fileDescriptor).close();
        files.remove(new Integer(fileDescriptor));
        return 0;
    }

    public int length(int fileDescriptor) throws IOException
    {
        return (int) file(fileDescriptor).length();
    }

    public int read(int fileDescriptor, byte[] buf, int offset, int numBytes) throws IOException
    {
        return file(fileDescriptor).read(buf, offset, numBytes);
    }

    public int write(int fileDescriptor, byte[] buf, int offset, int numBytes) throws IOException
    {
        file(fileDescriptor).write(buf, offset, numBytes);
        return numBytes;
    }

    /**
     * The running MIDlet's class name, from the emulator as the MIDP classes' class loader holds it
     * (the MIDlet's own class loader has fresh copies of the emulator's classes).
     */
    private static String midlet() throws IOException
    {
        try
        {
            return Class.forName("org.microemu.MIDletBridge", true, javax.microedition.midlet.MIDlet.class.getClassLoader())
                    .getMethod("getCurrentMIDlet").invoke(null).getClass().getName();
        }
        catch (Exception e)
        {
            throw new IOException(e.toString());
        }
    }

    private static RandomAccessFile file(int fileDescriptor) throws IOException
    {
        RandomAccessFile file = (RandomAccessFile) files.get(new Integer(fileDescriptor));
        if (file == null)
        {
            throw new IOException("bad file descriptor " + fileDescriptor);
        }
        return file;
    }
}
