package com.siemens.mp.io.file;

/**
 * Stand-in for the Siemens phone's file API (com.siemens.mp.io.file), which MicroEmulator lacks.
 * The Siemens FileConnection has the shape of JSR-75's, so it takes every member from there;
 * PhoneFileSystem makes Connector.open("file:///...") return one.
 */
public interface FileConnection extends javax.microedition.io.file.FileConnection
{
}
