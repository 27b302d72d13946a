import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/** Tests of the online mode: the stand-in server started for the class, the game against it for each test. */
public abstract class AgainstServer {

  static GameServer server;
  Phone phone;

  @BeforeClass
  public static void startServer() throws Exception {
    // One server process serves all the tests of the class.
    server = new GameServer();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  @Before
  public void start() throws Exception {
    // Each test gets a fresh phone on that server's JAD.
    phone = new Phone(server.jad);
  }
}
