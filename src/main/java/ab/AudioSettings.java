/*
 * Serializes and parses a binary record of audio routing settings: broadcast mode, vocoder type, a
 * count of peer addresses each with a port, packets per chunk and a speaker flag. The static read
 * picks the IPv4 or IPv6 variant from the byte length of a given address, so both ends must agree
 * on the address family. Both variants use the same field order and differ only in address width,
 * 4 or 16 bytes.
 */
package ab;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

public abstract class AudioSettings {
 /**
  * Vocoder codes carried in iVocoderType.
  */
 public static final int vtMuLaw = 1;
 public static final int vtVoiceAge = 2;

 /**
  * Broadcast mode codes carried in iBroadcastMode.
  */
 public static final int mUnicast = 1;
 public static final int mMulticastTX = 2;
 public static final int mMulticastRX = 3; 
 public static final int mMulticastRY = 4;

 public int     iBroadcastMode;
 public int     iVocoderType;
 /**
  * Number of used entries in ipOthers and iPortOthers; toString and write index both arrays up to
  * this count.
  */
 public int     cOthers;
 public InetAddress ipOthers[];
 public int     iPortOthers[];
 public int     cPacketsPerChunk; 
 public boolean bForceSpeaker;

/**
 * Dispatches on the length of ina's raw address, where 4 bytes selects AS4 and 16 bytes selects
 * AS6, then logs the parsed settings at level 3 before returning them.
 */
public static AudioSettings read( DataInputStream is, InetAddress ina ) throws IOException {
 AudioSettings as = null;
 switch( ina.getAddress().length ) {
  case 4:
   as = AS4.read( is );
   break;
  case 16:
   as = AS6.read( is );
   break;
  default:
   Debug.fail();
 }
 Log.log( 3, as.toString() );
 return as;
}
public abstract void write( DataOutputStream ds ) throws IOException;

public String toString() {
 String s = "Mode="+iBroadcastMode+
	" VocoderType="+iVocoderType+
	" cOthers="+cOthers;

 for( int i = 0; i < cOthers; i++ ) {
  s += " ipOthers["+i+"]="+ipOthers[i].getHostAddress();
  s += " iPortOthers["+i+"]="+iPortOthers[i];
 }

 s += " cPacketsPerChunk="+cPacketsPerChunk+
	" ForceSpeaker="+bForceSpeaker;
 return s;
}

public static class AS4 extends AudioSettings {
 /**
  * Keeps the passed arrays by reference and sets bForceSpeaker to true whatever the stream held.
  */
 public AS4( int iMode, int iVocoderType, int cOthers, InetAddress ipOthers[], int iPortOthers[],
 	int cPacketsPerChunk ) {
  this.iBroadcastMode = iMode;
  this.iVocoderType = iVocoderType;
  this.cOthers = cOthers;
  this.ipOthers = ipOthers;
  this.iPortOthers = iPortOthers;
  this.cPacketsPerChunk = cPacketsPerChunk;	
  this.bForceSpeaker = true;
 }

 public static AS4 read( DataInputStream is ) throws IOException {
  int             iBroadcastMode = is.readShort();
  int             iVocoderType = is.readShort();
  int             cOthers = is.readShort();
  // readShort yields -32768 to 32767, so a negative count would make the array allocation fail;
  // rejecting it here reports the bad record as an IOException instead.
  if( cOthers < 0 ) throw new IOException( "invalid cOthers="+cOthers );
  InetAddress     ipOthers[] = new InetAddress[cOthers];
  int             iPortOthers[] = new int[cOthers];

  byte[] byaOther = new byte[4];
  for( int i = 0; i < cOthers; i++ ) {
   is.readFully( byaOther );
   ipOthers[i] = InetAddress.getByAddress( byaOther );
   // Ports are read unsigned, so a port above 32767, for example 40000, stays as it is.
   iPortOthers[i] = is.readUnsignedShort();
  }
  int cPacketsPerChunk = is.readShort();
  // The speaker flag is read only to move past it, keeping the stream aligned for the next record;
  // the constructor sets bForceSpeaker itself.
  is.readBoolean();
  return new AS4( iBroadcastMode, iVocoderType, cOthers, ipOthers, iPortOthers, cPacketsPerChunk );
 }

 public void write( DataOutputStream ds ) throws IOException {
  ds.writeShort( iBroadcastMode );
  ds.writeShort( iVocoderType );
  ds.writeShort( cOthers );
  for( int i = 0; i < cOthers; i++ ) {
   ds.writeInt( NetworkMan.getIPAddr( ipOthers[i] ) );
   // writeShort keeps the low 16 bits, so a port such as 40000 comes back unchanged through
   // readUnsignedShort.
   ds.writeShort( iPortOthers[i] );
  }
  ds.writeShort( cPacketsPerChunk );
  ds.writeBoolean( bForceSpeaker );
 }
}

public static class AS6 extends AudioSettings {
 public AS6( int iMode, int iVocoderType, int cOthers, InetAddress ipOthers[], int iPortOthers[],
 	int cPacketsPerChunk ) {
   this.iBroadcastMode = iMode;
  this.iVocoderType = iVocoderType;
  this.cOthers = cOthers;
  this.ipOthers = ipOthers;
  this.iPortOthers = iPortOthers;
  this.cPacketsPerChunk = cPacketsPerChunk;
  // Unlike AS4, this variant sets bForceSpeaker to false.
  this.bForceSpeaker = false;
 }

 public static AS6 read( DataInputStream is ) throws IOException {
  int             iBroadcastMode = is.readShort();
  int             iVocoderType = is.readShort();
  int             cOthers = is.readShort();
  if( cOthers < 0 ) throw new IOException( "invalid cOthers="+cOthers );
  InetAddress     ipOthers[] = new InetAddress[cOthers];
  int             iPortOthers[] = new int[cOthers];

  byte[] byaOther = new byte[16];
  for( int i = 0; i < cOthers; i++ ) {
   is.readFully( byaOther );
   ipOthers[i] = InetAddress.getByAddress( byaOther );
   // As in AS4, ports are read unsigned to cover the full 0 to 65535 range.
   iPortOthers[i] = is.readUnsignedShort();
  }
  int cPacketsPerChunk = is.readShort();
  is.readBoolean();
  return new AS6( iBroadcastMode, iVocoderType, cOthers, ipOthers, iPortOthers, cPacketsPerChunk );
 }

 public void write( DataOutputStream ds ) throws IOException {
  ds.writeShort( iBroadcastMode );
  ds.writeShort( iVocoderType );
  ds.writeShort( cOthers );
  for( int i = 0; i < cOthers; i++ ) {
   // Writes exactly 16 address bytes, so each entry must be an IPv6 address.
   ds.write( ipOthers[i].getAddress(), 0, 16 );
   ds.writeShort( iPortOthers[i] );
  }
  ds.writeShort( cPacketsPerChunk );
  ds.writeBoolean( bForceSpeaker );
 }
}

}
