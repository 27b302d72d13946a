/*
 * Starts a game server from stubs/BadazServer.java on a free port, with its output gathered into a
 * log, and a copy of the game's JAD whose Server-URL points at it. The constructor waits until the
 * server has logged its startup line, so a test can send requests as soon as it gets the object.
 * Client writes and reads the same framing as NetMessage: session, id, then typed params.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

/** The stand-in server of stubs/, started as the README starts it, on a free port, with its log kept,
 * a JAD that points the game at it, and a client of the test's own that speaks NetMessage's wire format. */
public class GameServer {

  final Process process;
  final Vector log = new Vector();
  final PrintWriter calls;
  final String url, jad;

  GameServer() throws Exception {
    // Binding port 0 lets the system pick a free port; the socket is closed so the server process
    // can bind that port itself.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    url = "http://127.0.0.1:" + port + "/";
    // Standard error is merged into standard output, so the reader thread puts both into log.
    process = new ProcessBuilder("java", "stubs/BadazServer.java", String.valueOf(port)).redirectErrorStream(true).start();
    calls = new PrintWriter(process.getOutputStream(), true);
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    // Draining the output keeps the process from blocking on a full pipe; as a daemon thread, it
    // does not keep the test JVM alive.
    Thread reader = new Thread(() -> {
      try {
        for (String line; (line = out.readLine()) != null;)
          log.addElement(line);
      } catch (IOException e) {}
    });
    reader.setDaemon(true);
    reader.start();
    File file = File.createTempFile("badaz", ".jad");
    file.deleteOnExit();
    // In the regex, '.' does not match line ends, so only the Server-URL line is rewritten, up to
    // its end.
    Files.write(file.toPath(), new String(Files.readAllBytes(new File("target/BadazBlackjack.jad").toPath()), "UTF-8")
        .replaceAll("Server-URL: .*", "Server-URL: " + url).getBytes("UTF-8"));
    jad = file.getPath();
    logged("Badaz stand-in server on");
  }

  void stop() {
    process.destroy();
  }

  /** The first line of the log that holds all these parts. */
  String logged(String... parts) throws Exception {
    // The lambda returns null while no line matches; log is a Vector, so reading it here is
    // synchronized with the reader thread's appends.
    return Phone.waitFor(() -> {
      for (int i = 0; i < log.size(); i++) {
        String line = (String) log.elementAt(i);
        boolean all = true;
        for (String part : parts)
          all &= line.contains(part);
        if (all)
          return line;
      }
      return null;
    });
  }

  /** A client of the test's own: one session, one request at a time. */
  class Client {
    /**
     * Each reply replaces session, starting from empty, so later sends stay in the session the
     * server gave.
     */
    String session = "";
    int id, code;

    Hashtable send(int request, Object... params) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setDoOutput(true);
      DataOutputStream out = new DataOutputStream(connection.getOutputStream());
      out.writeUTF(session);
      out.writeShort(request);
      // Params come as key, value pairs: send(3, 2, login, 3, "pw") writes a count of 2.
      out.writeByte(params.length / 2);
      for (int i = 0; i < params.length; i += 2) {
        out.writeByte((Integer) params[i]);
        if (params[i + 1] instanceof Integer) {
          out.writeByte('i');
          out.writeInt((Integer) params[i + 1]);
        } else {
          out.writeByte('s');
          out.writeUTF((String) params[i + 1]);
        }
      }
      DataInputStream in = new DataInputStream(connection.getInputStream());
      session = in.readUTF();
      id = in.readShort();
      code = in.readByte();
      Hashtable reply = new Hashtable();
      for (int n = in.readByte(); n > 0; n--)
        reply.put((int) in.readByte(), read(in));
      return reply;
    }

    Object read(DataInputStream in) throws IOException {
      int type = in.readByte();
      if (type == 'i')
        return in.readInt();
      if (type == 's')
        return in.readUTF();
      if (type == 'm') {
        // An 'm' entry keeps only its label and key; the description and icon are read and
        // dropped.
        String[] item = {in.readUTF(), in.readUTF()};
        in.readUTF();
        in.readByte();
        return item;
      }
      if (type == 'b') {
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        return data;
      }
      // Any type not matched above is read as a vector.
      Vector vector = new Vector();
      for (int n = in.readShort(); n > 0; n--)
        vector.addElement(read(in));
      return vector;
    }

    /** Registers login, accepts the terms and creates that hero. */
    Client hero(String login, String name) throws IOException {
      send(3, 2, login, 3, "pw");
      send(19);
      send(5, 1, name, 2, 1);
      return this;
    }
  }
}
