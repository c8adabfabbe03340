package ab;

import java.net.InetAddress;

/**
 * What sets one badge apart: its MAC and IP address, the AP it is on, and its audio channel,
 * which is also its index among Ab's badges.
 */
public class BadgeConfig implements Constants
{
	private MACAddr		ma;
	private InetAddress	ina;
	private MACAddr		maAP;
	private int			iChannel;

	public BadgeConfig(MACAddr ma, InetAddress ina, MACAddr maAP, int iChannel)
	{
		this.ma = ma;
		this.ina = ina;
		this.maAP = maAP;
		this.iChannel = iChannel;
	}

	public MACAddr getMACAddr()
	{
		return ma;
	}

	public InetAddress getInetAddr()
	{
		return ina;
	}

	public String getInetAddrAsString()
	{
		// Gives the numeric text form of the address without any name lookup.
		return ina.getHostAddress();
	}

	public MACAddr getMACAddrAP()
	{
		return maAP;
	}

	/**
	 * This is the only field with a setter, so a badge's AP can change after construction.
	 */
	public void setMACAddrAP(MACAddr maAP)
	{
		this.maAP = maAP;
	}

	public int getAudioChannel()
	{
		return iChannel;
	}
}
