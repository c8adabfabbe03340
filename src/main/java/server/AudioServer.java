/*
 * Java wrapper around a native audio-playback library that plays files on numbered channels. init
 * builds a DLL name from the audio format and JVM architecture, loads it, runs the native init,
 * and starts one thread that runs the native prompt-played loop. The public channel methods
 * forward directly to their native counterparts. Subclasses supply promptPlayed. main is a test
 * driver: it sends a start-audio signal to a badge, plays a file to it, waits for promptPlayed on
 * the Test subclass, then sends an end-call signal.
 */
package server;

import ab.Ab;
import ab.AudioReader;
import ab.AudioSettings;
import ab.BadgeSignal;
import ab.Debug;
import ab.MACAddr;
import ab.Signal;
import ab.SignalMan;
import ab.StoredDllFileMgr;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public abstract class AudioServer
    {
    public final static int cMaxAudioChannels = 100;

    private static native boolean _init(String sLocalIPAddr);

    private native boolean _establishTCPConnection(
	int iChannel, 
	String sIPAddr, 
	int iPort);

    private native boolean _startTCPSilencePlay(int iChannel);

    private native boolean _startPlay(
	int iChannel, 
	String sFileName, 
	String sIPAddr, 
	int iPort);

    private native boolean _startTCPPlay(int iChannel, String sFileName);
    private native void _endPlay(int iChannel);
    private native void _endTCPSilencePlay(int iChannel);
    private native void _closeTCPConnection(int iChannel);
    private native void _checkPromptPlayedLoop();

    public boolean init(
	String sLocalIPAddr,
	String sAudioFormat)
	{
	// The name joins "audioserver-", the format, and Ab.jvmArch with ".dll", and StoredDllFileMgr
	// resolves it to a stored file path.
	String	sDLLFile = StoredDllFileMgr.get().getStoredDllFile(
					  "audioserver-" +
					  sAudioFormat + 
					  Ab.jvmArch + ".dll");

	try
	    {
	    // The library must be loaded before any native method is called, so this comes before
	    // _init.
	    System.load(sDLLFile);
	    }
	catch(Exception e)
	    {
	    Debug.fail("Failed to load " + sDLLFile);
	    }

	// If native init fails, false is returned and the prompt-played thread is never started.
	if (!_init(sLocalIPAddr))
	    return false;

	new PromptPlayedThread().start();

	return true;
	}

    public boolean establishTCPConnection(
	int iChannel, 
	String sIPAddr, 
	int iPort)
	{
	// Like the other channel wrappers, this passes the arguments to native code unchanged, with no
	// range check on the channel.
	return _establishTCPConnection(iChannel, sIPAddr, iPort);
	}

    public boolean startTCPSilencePlay(int iChannel)
	{
	return _startTCPSilencePlay(iChannel);
	}

    public boolean startPlay(
	int iChannel, 
	String sFileName, 
	String sIPAddr, 
	int iPort)
	{
	return _startPlay(iChannel, sFileName, sIPAddr, iPort);
	}

    public boolean startTCPPlay(int iChannel, String sFileName)
	{
	return _startTCPPlay(iChannel, sFileName);
	}


    public void endPlay(int iChannel)
	{
	_endPlay(iChannel);
	}

    public void endTCPSilencePlay(int iChannel)
	{
	_endTCPSilencePlay(iChannel);
	}

    public void closeTCPConnection(int iChannel)
	{
	_closeTCPConnection(iChannel);
	}

    public abstract void promptPlayed(int iChannel);

    /**
     * Runs the native loop on its own named thread; run returns only when that native call
     * returns.
     */
    private class PromptPlayedThread extends Thread
	{
	public PromptPlayedThread()
	    {
	    super("PromptPlayed");
	    }

	public void run()
	    {
	    _checkPromptPlayedLoop();
	    }
	}

    /**
     * Always sends to the badge's signal port, SignalMan.cSignalRxPort; send errors are ignored.
     */
    private static void sendSignal(
    	DatagramSocket so, 
        Signal si, 
        InetAddress ina)
	{
	try
	    {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream os = new DataOutputStream(bos);
            si.write(os);
	    byte bySignal[] = bos.toByteArray();
	    so.send(new DatagramPacket(bySignal, bySignal.length, ina, SignalMan.cSignalRxPort));
	    }
	catch(IOException e)
	    {
	    }
	}

    /**
     * Arguments: saArgs[0] is the file to play, saArgs[1] the badge's IP address, and saArgs[2]
     * the badge's MAC address in hex.
     */
    public static void main(String[] saArgs)
	{
	try
	    {
	    String sIPDest = saArgs[1];
	    InetAddress iaDest = InetAddress.getByName(sIPDest);
	    MACAddr maDest = MACAddr.fromHexString(saArgs[2]);
	    DatagramSocket so = new DatagramSocket();

	    // The audio settings name one other endpoint: this host on port 5251.
	    InetAddress[] ipOthers = new InetAddress[1];
	    int[] iPortOthers = new int[1];
            ipOthers[0] = InetAddress.getLocalHost();
            iPortOthers[0] = 5251;

	    AudioSettings as =
		new AudioSettings.AS4(
		    AudioSettings.mUnicast, AudioSettings.vtMuLaw, 1, ipOthers, iPortOthers, 2);

	    // The start-audio signal goes out before playback begins, on channel 1, the same channel
	    // the play below uses.
	    sendSignal(
		so,
	    	new BadgeSignal.StartAudioSignal(
		    null,
		    1,
		    maDest,
		    iaDest,
		    as),
		iaDest);

	    // The DLL manager is initialized before t.init, which looks up the stored DLL through it.
	    StoredDllFileMgr.get().init();

	    Test t = new Test();

	    // Without a play nothing reports it played, so a failure ends the run here.
	    if (!t.init("", "vrtp"))
		Debug.failQuick("AudioServer init fails");

	    // Plays the file to the badge's IP address on AudioReader.iAudioRxPort.
	    if (!t.startPlay(
		1,
		saArgs[0],
		saArgs[1],
		AudioReader.iAudioRxPort))
		Debug.failQuick("AudioServer can't play " + saArgs[0] + " to " + saArgs[1]);

	    synchronized(t)
		{
		// Waiting inside a loop on the flag covers spurious wakeups; promptPlayed sets the flag
		// under the same lock.
		while(!t.played)
		    t.wait();
		}

	    sendSignal(
		so,
	    	new BadgeSignal.EndCallSignal(
		    null,
		    1,
		    maDest,
		    iaDest),
		iaDest);

	    Thread.sleep(10);
	    // System.exit also ends the non-daemon PromptPlayedThread, which would otherwise keep the
	    // JVM running.
	    System.exit(0);
	    }
	catch(Exception e)
	    {
	    Debug.fail(e);
	    }
	}

    public static class Test extends AudioServer
	{
	/**
	 * Read and written only while holding this Test's monitor.
	 */
	public boolean played = false;

	public void promptPlayed(int iChannel)
	    {
	    System.out.println(
		"Prompt played channel " + iChannel);
	    synchronized(this)
		{
		played = true;
		// A single notify is enough because main's wait is the only waiter.
		notify();
		}
	    }
	}
    }
