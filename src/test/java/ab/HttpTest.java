/*
 * Checks HTTP and comet runs and the profile and bean used in-process against one server. The
 * server is started once for all tests and stopped after them. Separate runs are checked through
 * their output and CSV. In-process calls to Arguments.parse, SyvarioProfile and ApplicationBean
 * check login, authentication and the profile's server list and user.
 */
package ab;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syvario.beans.CodeElement;
import syvario.common.ApplicationBean;
import syvario.common.SyvarioProfile;

class HttpTest
{
	static Run server;

	@BeforeAll
	static void startServer() throws Exception
	{
		server = Run.server();
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		server.stop();
	}

	@Test
	void httpRunLogsInThenRunsTheCommandsOverAndOver(@TempDir File fDir) throws Exception
	{
		Files.writeString(new File(fDir, "http.cmd").toPath(), "ADDBUDDY u-jsmith\nGETBUDDIES\nDELETECONTACT u-jsmith\n"
			+ "DELETEBUDDY u-jsmith\nSENDTEXT u-bwhite hi\nSENDTEXT u0009ef0000aa hello\n");
		// a badge's user id is a recipient too, once the badge has logged in
		Files.writeString(new File(fDir, "idle.cmd").toPath(), "IDLE\n");
		// The -mac value makes this badge the u0009ef0000aa recipient of the second SENDTEXT.
		Run badge = new Run("ab.Ab", "-dir", fDir.getPath(), "-cmd", "idle.cmd", "-ipServer", "127.0.0.1", "-ip", "127.0.0.22",
							"-mac", "0009ef0000aa", "-csv", "out.csv");
		Run r = new Run("ab.Ab", "-http", "-dir", fDir.getPath(), "-cmd", "http.cmd", "-ipServer", "127.0.0.1",
						"-user", "jdoe", "-password", "secret", "-httpwait", "20", "-log", "verbose");
		try {
			assertTrue(badge.waitFor("RX Message", 30), badge.output());
			// Polls the badge's CSV for up to 5 s for the notify row.
			assertTrue(Run.waitFor(new File(fDir, "out.csv"), ",notify,Text Message -- John Doe: hello\n", 5));
			// The repeat line shows that the command list has run through at least once.
			assertTrue(r.waitFor("**** -http repeat # 1 ****", 30), r.output());
			String sOut = r.output();
			assertTrue(sOut.contains("validateLogin: Server Version 4.3, userid u-jdoe"), sOut);
			// (?s) lets .* cross lines, while [^\n]* keeps the userid on the same getBuddies line.
			assertTrue(sOut.matches("(?s).*getBuddies: <event><eventid>20</eventid><operationstatus><errormessage></errormessage>"
				+ "</operationstatus><buddies>[^\n]*<userid>u-jsmith</userid>.*"), sOut);
			assertTrue(sOut.contains("==>> Not a contact: u-jsmith"), sOut);
			assertTrue(sOut.contains("<seqno>1</seqno>"), sOut);
			assertFalse(sOut.contains("Authentication failed"), sOut);
		} finally {
			r.stop();
			badge.stop();
		}
	}

	@Test
	void cometRunIdlesThenRunsTheCommandsAsThePushedUser(@TempDir File fDir) throws Exception
	{
		Files.writeString(new File(fDir, "http.cmd").toPath(), "ADDBUDDY u-bwhite\nDELETEBUDDY u-nobody\n");
		Run r = new Run("ab.Ab", "-comet", "-dir", fDir.getPath(), "-cmd", "http.cmd", "-ipServer", "127.0.0.1",
						"-vcg", "127.0.0.1", "-mac", "aaaa00000001", "-ip", "127.0.0.2", "-httpwait", "20");
		try {
			assertTrue(r.waitFor("==>> Not a contact: u-nobody", 30), r.output());
			String sOut = r.output();
			// Any missing marker gives -1, which fails the chain of checks below, as would any
			// marker out of order.
			int iIdle = sOut.indexOf("] IDLE");
			int iPush = sOut.indexOf("Creating a push connection: http://127.0.0.1:8080/console/CometService?");
			int iPreTimeout = sOut.indexOf("-comet: serverPushPreTimeout");
			int iLogin = sOut.indexOf("-comet: serverPushLogin");
			int iAdd = sOut.indexOf("ADDBUDDY u-bwhite");
			assertTrue(0 < iIdle && iIdle < iPush && iPush < iPreTimeout && iPreTimeout < iLogin && iLogin < iAdd, sOut);
			assertFalse(sOut.contains("Authentication failed"), sOut);
		} finally {
			r.stop();
		}
	}

	@Test
	void wrongPasswordAndWrongAuthenticationAreRefused(@TempDir File fDir) throws Exception
	{
		Files.writeString(new File(fDir, "http.cmd").toPath(), "GETBUDDIES\n");
		Run r = Run.ended(30, "ab.Ab", "-http", "-dir", fDir.getPath(), "-cmd", "http.cmd", "-ipServer", "127.0.0.1",
						  "-user", "jdoe", "-password", "wrong");
		assertTrue(r.output().contains("FAILURE: validateLogin -- Invalid password"), r.output());
		assertEquals(1, r.exitCode());

		// The arguments are parsed in this JVM before the profile is initialised and the bean is
		// used.
		Arguments.parse(new String[] {"-http", "-cmd", "x.cmd", "-ipServer", "127.0.0.1", "-user", "jdoe", "-password", "secret"});
		SyvarioProfile.init("127.0.0.1");
		Hashtable hLogin = ApplicationBean.getInstance().validateLogin("jdoe", "secret");
		// With the encpassword returned at login, getBuddies has an empty errormessage. With the
		// plain password, it reports "Authentication failed".
		for (String sPassword : new String[] {(String) hLogin.get("encpassword"), "secret"}) {
			SyvarioProfile.getInstance().changeState((String) hLogin.get("userid"), "jdoe", sPassword, "", "", "", true);
			Hashtable hStatus = (Hashtable) ApplicationBean.getInstance().getBuddies().get("operationstatus");
			assertEquals(sPassword.equals("secret") ? "Authentication failed" : "", hStatus.get("errormessage"));
		}
	}

	@Test
	void theProfileKeepsItsServersAndItsUserUntilTheUserLeaves() throws Exception
	{
		Arguments.parse(new String[] {"-http", "-cmd", "x.cmd", "-ipServer", "127.0.0.1", "-user", "jdoe", "-password", "secret"});
		// Initialised with no address, the profile has no next IP.
		SyvarioProfile.init("");
		assertNull(SyvarioProfile.getInstance().getNextIP());
		SyvarioProfile.init("127.0.0.1");
		SyvarioProfile.getInstance().setClusterIP("127.0.0.3,127.0.0.4");
		// The cluster addresses come after the one the profile was initialised with.
		assertEquals("127.0.0.1,127.0.0.3,127.0.0.4", SyvarioProfile.getInstance().getIPList());
		assertEquals("127.0.0.1", SyvarioProfile.getInstance().getCurrentIP());

		Hashtable hLogin = ApplicationBean.getInstance().validateLogin("jdoe", "secret");
		SyvarioProfile.getInstance().changeState((String) hLogin.get("userid"), "jdoe", (String) hLogin.get("encpassword"), "", "", "", true);
		// A one-slot queue hands the contact id from the listener to the test. poll waits up to 10
		// s for it.
		BlockingQueue<String> bqAdded = new ArrayBlockingQueue<String>(1);
		ApplicationBean.getInstance().addNewContactAddedListener((sResponse, sContactID) -> bqAdded.add(sContactID));
		ApplicationBean.getInstance().addContact(new CodeElement("u-bwhite", "Bob White"));
		assertEquals("u-bwhite", bqAdded.poll(10, TimeUnit.SECONDS));
		// logging out forgets the user
		SyvarioProfile.getInstance().changeState(SyvarioProfile.ConnectionState.csUserLoggedOut, "");
		assertTrue(SyvarioProfile.getInstance().isEmptyProfile());
	}
}
