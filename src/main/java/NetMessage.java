import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** One request to the game server, and once answered its reply, shown as a status screen while it is on its way.
 * It is POSTed to the URL of the JAD attribute Server-URL. Request: the session (writeUTF, empty until the
 * server gives one), id (short), then the params; reply: the session, id (short), resultCode (byte), then the params. Params: their count (byte), then each as
 * key (byte), type (byte) and value: 'i' int, 's' String (writeUTF), 'b' byte[] (short length),
 * 'v' Vector (short count, then each element as type and value), 'm' MenuItem (label, key and
 * description as writeUTF, icon as byte).
 */
public class NetMessage extends StatusScreen implements Runnable {

  public int resultCode;
  public final Hashtable params = new Hashtable();
  public final BaseCanvas screen;
  public final boolean silent;
  private static String session = "";

  public NetMessage(int id, BaseCanvas screen) {
    this(id, screen, null, false);
  }

  public NetMessage(int id, BaseCanvas screen, String text) {
    this(id, screen, text, false);
  }

  public NetMessage(int id, BaseCanvas screen, String text, boolean silent) {
    super(id, text);
    this.screen = screen;
    this.silent = silent;
  }

  public final void putInt(int key, int value) {
    params.put(new Integer(key), new Integer(value));
  }

  public final void putString(int key, String value) {
    params.put(new Integer(key), value);
  }

  public final void putBytes(int key, byte[] value) {
    params.put(new Integer(key), value);
  }

  public final int getInt(int key) {
    Object value = params.get(new Integer(key));
    return value instanceof Integer ? ((Integer) value).intValue() : 0;
  }

  public final String getString(int key) {
    return (String) params.get(new Integer(key));
  }

  public final Vector getVector(int key) {
    return (Vector) params.get(new Integer(key));
  }

  /** Nothing has been put in it yet: it waits for the player. */
  public final boolean isPending() {
    return params.isEmpty();
  }

  public static final String decodeString(byte[] data, int offset, int length) {
    try {
      return new String(data, offset, length, "UTF-8");
    } catch (IOException e) {
      return new String(data, offset, length);
    }
  }

  /** Sends the request, reads the reply into this object, then hands it to the canvas. */
  public final void run() {
    Throwable error = null;
    try {
      HttpConnection connection = (HttpConnection) Connector.open(GameCanvas.midlet.getAppProperty("Server-URL"));
      try {
        connection.setRequestMethod(HttpConnection.POST);
        DataOutputStream out = connection.openDataOutputStream();
        out.writeUTF(session);
        out.writeShort(id);
        out.writeByte(params.size());
        for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
          Integer key = (Integer) keys.nextElement();
          out.writeByte(key.intValue());
          writeValue(out, params.get(key));
        }
        out.close();
        if (connection.getResponseCode() != HttpConnection.HTTP_OK)
          throw new IOException(connection.getResponseMessage());
        DataInputStream in = connection.openDataInputStream();
        session = in.readUTF();
        id = in.readShort();
        resultCode = in.readByte();
        for (int n = in.readByte(); n > 0; n--)
          params.put(new Integer(in.readByte()), readValue(in));
        in.close();
      } finally {
        connection.close();
      }
    } catch (Throwable t) {
      error = t;
    }
    active = false;
    try {
      canvas.handleResponse(screen, this, error);
    } catch (Exception e) {
      canvas.showError("net", screen, null, e, false);
    }
    canvas.goBack(this);
  }

  private static final void writeValue(DataOutputStream out, Object value) throws IOException {
    if (value instanceof Integer) {
      out.writeByte('i');
      out.writeInt(((Integer) value).intValue());
    } else if (value instanceof String) {
      out.writeByte('s');
      out.writeUTF((String) value);
    } else {
      out.writeByte('b');
      out.writeShort(((byte[]) value).length);
      out.write((byte[]) value);
    }
  }

  private static final Object readValue(DataInputStream in) throws IOException {
    switch (in.readByte()) {
      case 'i':
        return new Integer(in.readInt());
      case 's':
        return in.readUTF();
      case 'b':
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        return data;
      case 'v':
        Vector vector = new Vector();
        for (int n = in.readShort(); n > 0; n--)
          vector.addElement(readValue(in));
        return vector;
      case 'm':
        String label = in.readUTF(), key = in.readUTF();
        MenuItem item = new MenuItem(label, in.readUTF(), key);
        item.icon = in.readByte();
        return item;
    }
    throw new IOException("Unknown type");
  }
}
