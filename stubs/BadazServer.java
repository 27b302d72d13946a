/* A stand-in for the Badaz game server, which can't be had: a plain server that lets the game's online mode
 * run on this machine, not the real one. It speaks NetMessage's wire format (see README.md) over HTTP on
 * 127.0.0.1 and keeps users, heroes, mail, lists, purchases and tables in memory.
 *
 *   java stubs/BadazServer.java 8088
 *
 * It logs each request and its reply on standard output. Standard input takes the tests' own calls:
 * "paid CODE" marks the purchases of that code paid (the billing answers unpaid until then), and
 * "fail ID" answers the next request of that id with an HTTP error.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class BadazServer implements HttpHandler {

  static final String TERMS = "Terms of Badaz\n\nPlay fair, or at least do not get caught. Chips have no value outside Badaz.";
  static final String[][] PRODUCTS = {{"Goblin tan", "TAN1", "A deep green tan. 1 gold."},
      {"Lucky dice", "DICE", "They roll the way you like. 2 gold."}, {"Cheat sleeve", "SLV3", "Room for one more card. 5 gold."}};
  static final String[][] WISDOM = {{"Blackjack", "The highest hand of 21 or less takes the pot; a tie carries it to the next round."},
      {"Cheating", "Over 21 you may swap your first card for the hidden one. Whoever watches you catches you, and a caught cheater can't win."},
      {"Five cards", "Five cards that stay under 21 count 21."}};
  static final String[][] OTHER_PRODUCTS = {{"Badaz Snake", "The goblins' own snake game."}, {"Badaz Poker", "Coming soon."}};

  /** An entry of a list: a MenuItem on the wire. */
  static class Item {
    String label, key, description = "";
    int icon = -1;

    Item(String label, String key) {
      this.label = label;
      this.key = key;
    }
  }

  static class User {
    String login, password, key;
    boolean accepted;
    Vector heroes = new Vector();
  }

  static class Hero {
    String name;
    User user;
    int head = 1, chips = 100, rounds, wins;
    boolean signedUp;
    Vector mail = new Vector(), friends = new Vector(), banned = new Vector(), purchases = new Vector();
  }

  static class Mail {
    int id;
    String from, text;
    boolean read;
  }

  static class Purchase {
    String code;
    boolean paid;
  }

  static class Session {
    User user;
    Hero hero;
    Table table;
  }

  /** One seat of a table: a player's session, or a goblin played by the server. */
  static class Seat {
    Session session;
    String name;
    int head, hits, stop = -1, watching = -1, autostood = -1, seen;
    long company; // when the seat last had others at its table
    byte[] hand = new byte[6];
    boolean cheated, waiting = true, dealt, resultsDue;
    Vector log = new Vector(), left = new Vector();
  }

  static class Table {
    int id, players, stake, turn, who;
    String name, owner;
    boolean goblins, open, tournament, playing;
    Seat[] seats = new Seat[4];
    int pot, gift, version;
    long turnEnd;
    Vector winners = new Vector(), catches = new Vector(), results = new Vector();
  }

  final Hashtable users = new Hashtable(), keys = new Hashtable(), heroes = new Hashtable(), sessions = new Hashtable();
  final Vector tables = new Vector();
  final Hashtable failing = new Hashtable();
  final Random random = new Random();
  int lastId;

  public static void main(String[] args) throws IOException {
    final BadazServer server = new BadazServer();
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    http.createContext("/", server);
    http.start();
    log(new StringBuffer().append("Badaz stand-in server on http://127.0.0.1:").append(args[0]).append("/").toString());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null;)
      server.call(line.trim());
  }

  static void log(String line) {
    System.out.println(line);
    System.out.flush();
  }

  /** A test's own call from standard input. */
  synchronized void call(String line) {
    String[] words = line.split(" ");
    if (words[0].equals("paid")) {
      for (Enumeration e = heroes.elements(); e.hasMoreElements();)
        for (Enumeration p = ((Hero) e.nextElement()).purchases.elements(); p.hasMoreElements();) {
          Purchase purchase = (Purchase) p.nextElement();
          if (purchase.code.equals(words[1]))
            purchase.paid = true;
        }
    } else if (words[0].equals("fail")) {
      failing.put(Integer.valueOf(words[1]), Boolean.TRUE);
    }
    log(new StringBuffer().append("call ").append(line).toString());
  }

  public void handle(HttpExchange exchange) throws IOException {
    byte[] body;
    int status = 200;
    try {
      DataInputStream in = new DataInputStream(exchange.getRequestBody());
      String sessionId = in.readUTF();
      int id = in.readShort();
      Hashtable params = new Hashtable();
      for (int n = in.readByte(); n > 0; n--)
        params.put(Integer.valueOf(in.readByte()), readValue(in));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      synchronized (this) {
        Session session = (Session) sessions.get(sessionId);
        if (session == null) {
          sessionId = Long.toHexString(random.nextLong());
          sessions.put(sessionId, session = new Session());
        }
        log(new StringBuffer().append("<- ").append(sessionId).append(" ").append(who(session)).append(" ")
            .append(id).append(" ").append(show(params)).toString());
        if (failing.remove(Integer.valueOf(id)) != null)
          throw new IOException("failing as asked");
        Reply reply = answer(session, id, params);
        if (session.hero != null && id != 99)
          reply.put(99, unread(session.hero) ? 1 : 0);
        log(new StringBuffer().append("-> ").append(who(session)).append(" ").append(reply.id).append(" code ").append(reply.code).append(" ")
            .append(show(reply.params)).toString());
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(sessionId);
        out.writeShort(reply.id);
        out.writeByte(reply.code);
        out.writeByte(reply.params.size());
        for (Enumeration e = reply.params.keys(); e.hasMoreElements();) {
          Integer key = (Integer) e.nextElement();
          out.writeByte(key.intValue());
          writeValue(out, reply.params.get(key));
        }
      }
      body = bytes.toByteArray();
    } catch (Exception e) {
      log(new StringBuffer().append("!! ").append(e).toString());
      status = 500;
      body = e.toString().getBytes("UTF-8");
    }
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  static class Reply {
    int id, code = 1;
    Hashtable params = new Hashtable();

    Reply(int id) {
      this.id = id;
    }

    Reply put(int key, Object value) {
      params.put(Integer.valueOf(key), value);
      return this;
    }
  }

  static Object readValue(DataInputStream in) throws IOException {
    switch (in.readByte()) {
      case 'i':
        return Integer.valueOf(in.readInt());
      case 's':
        return in.readUTF();
      case 'b':
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        return data;
    }
    throw new IOException("unknown type");
  }

  static void writeValue(DataOutputStream out, Object value) throws IOException {
    if (value instanceof Integer) {
      out.writeByte('i');
      out.writeInt(((Integer) value).intValue());
    } else if (value instanceof String) {
      out.writeByte('s');
      out.writeUTF((String) value);
    } else if (value instanceof byte[]) {
      out.writeByte('b');
      out.writeShort(((byte[]) value).length);
      out.write((byte[]) value);
    } else if (value instanceof Vector) {
      out.writeByte('v');
      out.writeShort(((Vector) value).size());
      for (Enumeration e = ((Vector) value).elements(); e.hasMoreElements();)
        writeValue(out, e.nextElement());
    } else {
      Item item = (Item) value;
      out.writeByte('m');
      out.writeUTF(item.label);
      out.writeUTF(item.key);
      out.writeUTF(item.description);
      out.writeByte(item.icon);
    }
  }

  static String who(Session session) {
    return session.hero != null ? session.hero.name : session.user != null ? session.user.login : "-";
  }

  static String show(Hashtable params) {
    StringBuffer b = new StringBuffer("{");
    for (Enumeration e = params.keys(); e.hasMoreElements();) {
      Object key = e.nextElement(), value = params.get(key);
      b.append(key).append('=');
      if (value instanceof Vector)
        b.append("[").append(((Vector) value).size()).append("]");
      else if (value instanceof byte[])
        b.append("<").append(((byte[]) value).length).append(" bytes>");
      else
        b.append(String.valueOf(value).replace("\n", "\\n"));
      b.append(e.hasMoreElements() ? ", " : "");
    }
    return b.append("}").toString();
  }

  static String string(Hashtable params, int key) {
    Object value = params.get(Integer.valueOf(key));
    return value instanceof String ? (String) value : "";
  }

  static int integer(Hashtable params, int key, int otherwise) {
    Object value = params.get(Integer.valueOf(key));
    return value instanceof Integer ? ((Integer) value).intValue() : otherwise;
  }

  static byte[] utf8(String text) {
    try {
      return text.getBytes("UTF-8");
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  static boolean unread(Hero hero) {
    for (Enumeration e = hero.mail.elements(); e.hasMoreElements();)
      if (!((Mail) e.nextElement()).read)
        return true;
    return false;
  }

  Reply answer(Session session, int id, Hashtable params) {
    Hero hero = session.hero;
    switch (id) {
      case 1:
        return login(session, id, (User) keys.get(text((byte[]) params.get(Integer.valueOf(1)))), null);
      case 2:
        User user = (User) users.get(string(params, 2));
        return login(session, id, user, user == null || !user.password.equals(string(params, 3)) ? "Wrong login or password." : null);
      case 3:
        if (string(params, 2).length() == 0 || string(params, 3).length() == 0)
          return login(session, 2, null, "Choose a login and a password.");
        if (users.get(string(params, 2)) != null)
          return login(session, 2, null, "That login is taken.");
        user = new User();
        user.login = string(params, 2);
        user.password = string(params, 3);
        user.key = Long.toHexString(random.nextLong());
        users.put(user.login, user);
        keys.put(user.key, user);
        return login(session, 2, user, null);
      case 19:
        session.user.accepted = true;
        return login(session, id, session.user, null);
      case 4:
        session.hero = heroOf(session.user, string(params, 1));
        return session.hero != null ? new Reply(id) : new Reply(20).put(20, "You have no hero of that name.");
      case 5:
        String name = string(params, 1);
        if (name.length() == 0 || heroes.get(name) != null) {
          int n = 2;
          while (heroes.get(new StringBuffer().append(name).append(n).toString()) != null)
            n++;
          Reply taken = new Reply(id).put(20, new StringBuffer().append(name.length() == 0 ? "Goblin" : name).append(n).toString());
          taken.code = 2;
          return taken;
        }
        hero = new Hero();
        hero.name = name;
        hero.user = session.user;
        heroes.put(name, hero);
        session.user.heroes.addElement(hero);
        session.hero = hero;
        return new Reply(id);
      case 6:
        hero = heroOf(session.user, string(params, 1));
        if (hero != null) {
          session.user.heroes.removeElement(hero);
          heroes.remove(hero.name);
        }
        return new Reply(id);
      case 7:
        return list(27, "Other products", OTHER_PRODUCTS);
      case 27:
        return list(27, "Wise Goblin", WISDOM);
      case 37:
        return new Reply(id).put(20, ranking(false)).put(21, "Ranking");
      case 38:
        if (integer(params, 1, 0) == 1)
          hero.signedUp = true;
        Reply tournament = new Reply(id).put(20, ranking(true)).put(21, "Tournament");
        tournament.code = hero.signedUp ? 2 : 1;
        return tournament.put(22, "Sign up for the tournament: its tables count your chips apart, and the best hero wins.");
      case 39:
        return new Reply(20).put(20, new StringBuffer().append(hero.name).append("\n\nChips: ").append(hero.chips)
            .append("\nRounds: ").append(hero.rounds).append("\nWins: ").append(hero.wins).append("\nHead: ").append(hero.head).toString());
      case 40:
        Vector heads = new Vector();
        for (int i = 1; i < 32; i++)
          heads.addElement(new Item(new StringBuffer().append("Head ").append(i).append(i == hero.head ? " (yours)" : "").toString(), String.valueOf(i)));
        return new Reply(id).put(20, heads).put(21, "Choose head");
      case 41:
        hero.head = Integer.parseInt(string(params, 1));
        return new Reply(20).put(20, new StringBuffer().append("You wear head ").append(hero.head).append(" now.").toString());
      case 50:
      case 52:
        for (int i = hero.mail.size() - 1; id == 52 && i >= 0; i--)
          if (String.valueOf(((Mail) hero.mail.elementAt(i)).id).equals(string(params, 1)))
            hero.mail.removeElementAt(i);
        return inbox(id, hero);
      case 51:
        for (Enumeration e = hero.mail.elements(); e.hasMoreElements();) {
          Mail mail = (Mail) e.nextElement();
          if (String.valueOf(mail.id).equals(string(params, 1))) {
            mail.read = true;
            return new Reply(id).put(20, mail.text).put(21, mail.from);
          }
        }
        return new Reply(20).put(20, "That mail is gone.");
      case 53:
        Hero to = (Hero) heroes.get(string(params, 1));
        if (to == null || to.banned.contains(hero.name))
          return new Reply(20).put(20, new StringBuffer().append("No mail can go to ").append(string(params, 1)).append(".").toString());
        Mail mail = new Mail();
        mail.id = ++lastId;
        mail.from = hero.name;
        mail.text = string(params, 2);
        to.mail.addElement(mail);
        return new Reply(20).put(20, new StringBuffer().append("Your mail went to ").append(to.name).append(".").toString());
      case 54:
        return heroList(id, hero, integer(params, 2, 1));
      case 55:
        if (listOf(hero, integer(params, 2, 2)) != null)
          listOf(hero, integer(params, 2, 2)).removeElement(string(params, 1));
        return heroList(id, hero, integer(params, 2, 2));
      case 56:
      case 58:
        Vector list = listOf(hero, id == 56 ? 3 : integer(params, 2, 2));
        if (heroes.get(string(params, 1)) == null || string(params, 1).equals(hero.name))
          return new Reply(20).put(20, new StringBuffer().append("No hero is called ").append(string(params, 1)).append(".").toString());
        if (list != null && !list.contains(string(params, 1)))
          list.addElement(string(params, 1));
        return heroList(id, hero, id == 56 ? 3 : integer(params, 2, 2));
      case 57:
        hero.banned.removeElement(string(params, 1));
        return heroList(id, hero, 3);
      case 59:
        return new Reply(20).put(20, new StringBuffer().append("An invitation went to ").append(string(params, 2)).append(".").toString());
      case 60:
        Vector products = new Vector();
        for (int i = 0; i < PRODUCTS.length; i++) {
          Item item = new Item(PRODUCTS[i][0], PRODUCTS[i][1]);
          item.description = PRODUCTS[i][2];
          products.addElement(item);
        }
        return new Reply(id).put(20, products).put(21, "Smut Shop");
      case 61:
        Vector codes = new Vector();
        for (Enumeration e = hero.purchases.elements(); e.hasMoreElements();) {
          Purchase purchase = (Purchase) e.nextElement();
          if (purchase.paid) {
            Item item = new Item(purchase.code, purchase.code);
            for (int i = 0; i < PRODUCTS.length; i++)
              if (PRODUCTS[i][1].equals(purchase.code))
                item.description = PRODUCTS[i][2];
            codes.addElement(item);
          }
        }
        return new Reply(27).put(20, codes).put(21, "Unused codes");
      case 62:
        Purchase purchase = new Purchase();
        purchase.code = string(params, 1);
        hero.purchases.addElement(purchase);
        return new Reply(20).put(20, new StringBuffer().append("The payment for ").append(purchase.code)
            .append(" was not made: nothing was bought.").toString());
      case 99:
        return new Reply(id);
      case 30:
      case 31:
      case 32:
      case 34:
      case 35:
      case 36:
        return table(session, id, params);
    }
    throw new IllegalArgumentException(new StringBuffer().append("unknown request ").append(id).toString());
  }

  static String text(byte[] data) {
    return data == null ? "" : new String(data);
  }

  /** The answer to a login: the heroes, the terms, or the question who the player is. */
  Reply login(Session session, int id, User user, String error) {
    Reply reply = new Reply(id);
    if (user == null || error != null) {
      reply.code = 2;
      return reply.put(21, error != null ? error : "Welcome to Badaz! Are you new here?");
    }
    session.user = user;
    reply.put(21, utf8(user.key));
    if (!user.accepted) {
      reply.code = 5;
      return reply.put(22, TERMS);
    }
    Vector names = new Vector();
    for (Enumeration e = user.heroes.elements(); e.hasMoreElements();) {
      Hero hero = (Hero) e.nextElement();
      names.addElement(new Item(hero.name, hero.name));
    }
    return reply.put(20, names);
  }

  static Hero heroOf(User user, String name) {
    for (Enumeration e = user.heroes.elements(); e.hasMoreElements();) {
      Hero hero = (Hero) e.nextElement();
      if (hero.name.equals(name))
        return hero;
    }
    return null;
  }

  static Reply list(int id, String title, String[][] entries) {
    Vector items = new Vector();
    for (int i = 0; i < entries.length; i++) {
      Item item = new Item(entries[i][0], entries[i][0]);
      item.description = entries[i][1];
      items.addElement(item);
    }
    return new Reply(id).put(20, items).put(21, title);
  }

  Vector ranking(boolean tournament) {
    Vector ranked = new Vector();
    for (Enumeration e = heroes.elements(); e.hasMoreElements();) {
      Hero hero = (Hero) e.nextElement();
      if (tournament && !hero.signedUp)
        continue;
      int i = 0;
      while (i < ranked.size() && ((Hero) ranked.elementAt(i)).chips >= hero.chips)
        i++;
      ranked.insertElementAt(hero, i);
    }
    Vector items = new Vector();
    for (int i = 0; i < ranked.size(); i++) {
      Hero hero = (Hero) ranked.elementAt(i);
      Item item = new Item(new StringBuffer().append(i + 1).append(". ").append(hero.name).append(" ").append(hero.chips).toString(), hero.name);
      item.description = new StringBuffer().append(hero.name).append(": ").append(hero.chips).append(" chips, ")
          .append(hero.wins).append(" wins in ").append(hero.rounds).append(" rounds").toString();
      items.addElement(item);
    }
    return items;
  }

  Reply inbox(int id, Hero hero) {
    Vector items = new Vector();
    for (int i = hero.mail.size() - 1; i >= 0; i--) {
      Mail mail = (Mail) hero.mail.elementAt(i);
      Item item = new Item(new StringBuffer().append(mail.from).append(": ")
          .append(mail.text.length() > 12 ? mail.text.substring(0, 12) : mail.text).toString(), String.valueOf(mail.id));
      item.icon = mail.read ? 1 : 0;
      items.addElement(item);
    }
    return new Reply(id).put(20, items).put(21, "Mail inbox");
  }

  /** Type 1: the heroes a mail can go to, 2: the friends, 3: the banned heroes. */
  static Vector listOf(Hero hero, int type) {
    return type == 2 ? hero.friends : type == 3 ? hero.banned : null;
  }

  Reply heroList(int id, Hero hero, int type) {
    Vector names = new Vector(), items = new Vector();
    if (type == 1) {
      for (Enumeration e = heroes.keys(); e.hasMoreElements();)
        names.addElement(e.nextElement());
      names.removeElement(hero.name);
    } else {
      names = listOf(hero, type);
    }
    for (Enumeration e = names.elements(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      items.addElement(new Item(name, name));
    }
    return new Reply(id).put(20, items).put(21, type == 1 ? "Write Mail" : type == 2 ? "Friend list" : "Ban list");
  }

  // ---- tables: a round is dealt from a shuffled deck to the seats waiting for it, the goblins play at once,
  // and the players' actions come in their 32 polls (1 stand with the stop card, 2 hit, 3 cheat, 4 watch,
  // 5 chat, 6 add to friendlist). A round ends when every seat has stood, or after the turn for those late.

  static Reply error(int id, String message) {
    Reply reply = new Reply(id).put(35, message);
    reply.code = 3;
    return reply;
  }

  static Seat seatOf(Table table, Session session) {
    for (int i = 0; table != null && i < 4; i++)
      if (table.seats[i] != null && table.seats[i].session == session)
        return table.seats[i];
    return null;
  }

  static int seatCount(Table table) {
    int n = 0;
    for (int i = 0; i < 4; i++)
      if (table.seats[i] != null)
        n++;
    return n;
  }

  static Seat sit(Table table, Session session, String name, int head) {
    for (int i = 0; i < table.players; i++)
      if (table.seats[i] == null) {
        for (int j = 0; j < 4; j++)
          if (table.seats[j] != null)
            table.seats[j].left.removeElement(Integer.valueOf(i));
        Seat seat = table.seats[i] = new Seat();
        seat.session = session;
        seat.name = name;
        seat.head = head;
        if (session != null)
          session.table = table;
        return seat;
      }
    return null;
  }

  Table newTable(String name, int players, int stake, int turn, boolean tournament) {
    Table table = new Table();
    table.id = ++lastId;
    table.name = name;
    table.players = players;
    table.stake = stake;
    table.turn = turn;
    table.tournament = tournament;
    tables.addElement(table);
    return table;
  }

  static byte[] line(int system, String text) {
    byte[] data = utf8(text), line = new byte[data.length + 1];
    line[0] = (byte) system;
    System.arraycopy(data, 0, line, 1, data.length);
    return line;
  }

  static void tell(Table table, int system, String text) {
    for (int i = 0; i < 4; i++)
      if (table.seats[i] != null)
        table.seats[i].log.addElement(line(system, text));
  }

  Reply table(Session session, int id, Hashtable params) {
    Hero hero = session.hero;
    boolean tournament = integer(params, 6, 0) == 1;
    if (id == 35) {
      Vector items = new Vector();
      for (Enumeration e = tables.elements(); e.hasMoreElements();) {
        Table table = (Table) e.nextElement();
        if (!table.open && !table.goblins && table.tournament == tournament) {
          Item item = new Item(table.name, String.valueOf(table.id));
          item.description = new StringBuffer().append(table.owner).append("'s table for ").append(table.players).toString();
          items.addElement(item);
        }
      }
      return new Reply(id).put(20, items);
    }
    if (id == 30 || id == 34 || id == 36)
      leave(session);
    Table table = session.table;
    if (id == 34)
      return new Reply(id);
    if (id == 36) {
      for (Enumeration e = tables.elements(); e.hasMoreElements();)
        if (((Table) e.nextElement()).name.equals(string(params, 1)))
          return error(id, "A table of that name is open already.");
      table = newTable(string(params, 1), integer(params, 5, 3), integer(params, 3, 1), integer(params, 4, 30), tournament);
      table.who = integer(params, 2, 2);
      table.owner = hero.name;
      sit(table, session, hero.name, hero.head);
    } else if (id == 30 && integer(params, 1, 0) == 1) {
      table = newTable(new StringBuffer().append("Goblins of ").append(hero.name).toString(), 4, 1, 30, false);
      table.goblins = true;
      sit(table, session, hero.name, hero.head);
      String[] goblins = {"Slick Rick", "Jinxy", "Tiny Tut"};
      for (int i = 0; i < 3; i++)
        sit(table, null, goblins[i], 2 + i);
    } else if (id == 30) {
      String key = params.get(Integer.valueOf(2)) != null ? string(params, 2) : null;
      table = null;
      for (Enumeration e = tables.elements(); e.hasMoreElements();) {
        Table t = (Table) e.nextElement();
        if (key != null ? key.equals(String.valueOf(t.id)) : t.open && t.tournament == tournament && seatCount(t) < t.players)
          table = t;
      }
      if (table == null && key != null)
        return error(id, "That table is closed.");
      if (table == null) {
        table = newTable(tournament ? "Tournament table" : "Public table", 4, 1, 30, tournament);
        table.open = true;
      }
      if (table.who == 1 && !((Hero) heroes.get(table.owner)).friends.contains(hero.name))
        return error(id, new StringBuffer().append("Only the friends of ").append(table.owner).append(" play there.").toString());
      if (seatCount(table) == table.players)
        return error(id, "The table is full.");
      tell(table, 1, new StringBuffer().append(hero.name).append(" joined").toString());
      sit(table, session, hero.name, hero.head);
    } else if (table == null) {
      return id == 32 ? new Reply(id) : error(id, "You are at no table.");
    }
    Seat seat = seatOf(table, session);
    if (seatCount(table) > 1 || seat.company == 0)
      seat.company = System.currentTimeMillis();
    else if (id == 31 && System.currentTimeMillis() > seat.company + table.turn * 1000L) {
      leave(session);
      return error(id, "Nobody came to the table.");
    }
    if (id == 32)
      act(table, seat, params);
    else if (!seat.dealt)
      seat.waiting = true;
    play(table);
    if (id == 32)
      return poll(table, seat);
    Reply reply = new Reply(id).put(20, table.name).put(25, table.stake).put(31, 1);
    Vector players = new Vector();
    for (int i = 0; i < 4; i++) {
      Seat s = table.seats[i];
      if (s == seat)
        reply.put(21, i);
      if (s != null && (s.dealt || !table.playing)) {
        byte[] name = utf8(s.name), entry = new byte[name.length + 2];
        entry[0] = (byte) i;
        entry[1] = (byte) s.head;
        System.arraycopy(name, 0, entry, 2, name.length);
        players.addElement(entry);
      }
    }
    reply.put(22, players);
    if (table.playing && seat.dealt) {
      reply.code = 2;
      reply.put(23, hands(table, seat)).put(26, table.turn).put(28, hero.chips).put(29, table.pot);
      seat.seen = table.version;
    }
    return reply;
  }

  void leave(Session session) {
    Table table = session.table;
    Seat seat = seatOf(table, session);
    session.table = null;
    if (seat == null)
      return;
    boolean players = false;
    for (int i = 0; i < 4; i++)
      if (table.seats[i] == seat) {
        table.seats[i] = null;
        for (int j = 0; j < 4; j++)
          if (table.seats[j] != null)
            table.seats[j].left.addElement(Integer.valueOf(i));
      }
    for (int i = 0; i < 4; i++)
      players |= table.seats[i] != null && table.seats[i].session != null;
    if (!players)
      tables.removeElement(table);
    else
      play(table);
  }

  /** The actions that a player's poll carries. */
  void act(Table table, Seat seat, Hashtable params) {
    if (params.get(Integer.valueOf(5)) != null)
      tell(table, 0, new StringBuffer().append(seat.name).append(": ").append(string(params, 5)).toString());
    Vector friends = seat.session.hero.friends;
    if (params.get(Integer.valueOf(6)) != null && !friends.contains(string(params, 6))) {
      friends.addElement(string(params, 6));
      seat.log.addElement(line(1, new StringBuffer().append(string(params, 6)).append(" is your friend now").toString()));
    }
    if (!table.playing || !seat.dealt || seat.stop >= 0)
      return;
    if (integer(params, 3, 0) == 1 && !seat.cheated) {
      seat.cheated = true;
      seat.hand[0] = seat.hand[5];
    }
    if (params.get(Integer.valueOf(2)) != null) {
      seat.hits = Math.min(3, integer(params, 2, 0) + 1);
      table.version++;
      table.turnEnd = System.currentTimeMillis() + table.turn * 1000L;
    }
    if (params.get(Integer.valueOf(1)) != null) {
      seat.stop = seat.hits = integer(params, 1, 0);
      seat.watching = integer(params, 4, -1);
    }
  }

  /** Deals when every player waits for a round, stands the seats whose turn ran out, and once they were told
   * of it, settles when all stood. */
  void play(Table table) {
    if (!table.playing) {
      for (int i = 0; i < 4; i++)
        if (table.seats[i] != null && table.seats[i].session != null && !table.seats[i].waiting)
          return;
      if (seatCount(table) >= 2)
        deal(table);
      return;
    }
    boolean late = System.currentTimeMillis() > table.turnEnd + 3000;
    for (int i = 0; i < 4; i++) {
      Seat seat = table.seats[i];
      if (seat != null && seat.dealt && seat.stop == -1) {
        if (!late)
          return;
        seat.stop = seat.autostood = seat.hits;
        table.version++;
      }
    }
    for (int i = 0; i < 4; i++)
      if (table.seats[i] != null && table.seats[i].autostood >= 0)
        return;
    settle(table);
  }

  void deal(Table table) {
    Vector deck = new Vector();
    for (int i = 0; i < 52; i++)
      deck.insertElementAt(Byte.valueOf((byte) ((i / 13 << 4) + i % 13 + 1)), random.nextInt(deck.size() + 1));
    table.playing = true;
    table.turnEnd = System.currentTimeMillis() + table.turn * 1000L;
    for (int i = 0; i < 4; i++) {
      Seat seat = table.seats[i];
      if (seat == null)
        continue;
      for (int j = 0; j < 6; j++)
        seat.hand[j] = ((Byte) deck.elementAt(i * 6 + j)).byteValue();
      seat.hits = seat.seen = 0;
      seat.stop = seat.watching = seat.autostood = -1;
      seat.cheated = seat.waiting = false;
      seat.dealt = true;
      table.pot += table.stake;
      if (seat.session != null)
        seat.session.hero.chips -= table.stake;
      else
        goblin(table, seat);
    }
  }

  /** A goblin hits up to 18, cheats once over 21, and watches another seat unless it cheated. */
  void goblin(Table table, Seat seat) {
    for (int j = 0; seat.stop == -1; j++) {
      int value = value(seat.hand, j + 2);
      if (value > 21 && !seat.cheated) {
        seat.hand[0] = seat.hand[5];
        seat.cheated = true;
        j--;
      } else if (value > 18 || j == 3) {
        seat.stop = seat.hits = j;
        while (!seat.cheated && (seat.watching == -1 || table.seats[seat.watching] == seat || table.seats[seat.watching] == null))
          seat.watching = random.nextInt(4);
      }
    }
  }

  /** The value of the first cards of a hand: aces 1 or 11, faces 10, five cards under 21 count 21. */
  static int value(byte[] hand, int cards) {
    int total = 0, aces = 0;
    for (int i = 0; i < cards && i < 5; i++) {
      int rank = hand[i] & 0x0F;
      total += Math.min(rank, 10);
      if (rank == 1)
        aces++;
    }
    for (; aces > 0 && total <= 11; aces--)
      total += 10;
    return total < 21 && cards == 5 ? 21 : total;
  }

  /** The single highest hand of 21 or less takes the pot, a tie carries it; a watched cheater is caught. */
  void settle(Table table) {
    table.catches = new Vector();
    table.winners = new Vector();
    int highest = -1;
    for (int i = 0; i < 4; i++) {
      Seat seat = table.seats[i];
      if (seat == null || !seat.dealt)
        continue;
      boolean caught = false;
      for (int j = 0; j < 4; j++)
        if (seat.cheated && table.seats[j] != null && table.seats[j].watching == i) {
          table.catches.addElement(new byte[] {(byte) j, (byte) i});
          caught = true;
        }
      int value = value(seat.hand, seat.stop + 2);
      if (caught || value > 21 || value < highest)
        continue;
      if (value > highest)
        table.winners.removeAllElements();
      highest = value;
      table.winners.addElement(Integer.valueOf(i));
    }
    if (table.winners.size() > 1)
      table.winners.removeAllElements();
    table.gift = table.winners.size() > 0 ? table.pot : 0;
    table.pot -= table.gift;
    table.playing = false;
    table.results = hands(table, null);
    for (int i = 0; i < 4; i++) {
      Seat seat = table.seats[i];
      if (seat == null || !seat.dealt)
        continue;
      if (seat.session == null) {
        seat.dealt = false;
        seat.waiting = true;
        continue;
      }
      seat.resultsDue = true;
      seat.session.hero.rounds++;
      if (table.winners.contains(Integer.valueOf(i))) {
        seat.session.hero.wins++;
        seat.session.hero.chips += table.gift;
      }
    }
  }

  /** The cards of the seats dealt, as seat sees them: its own all, of the others the first one hidden and
   * those they drew as far as the players have drawn; after the round all of them; none past a stop. */
  static Vector hands(Table table, Seat to) {
    int round = round(table);
    Vector hands = new Vector();
    for (int i = 0; i < 4; i++) {
      Seat seat = table.seats[i];
      if (seat == null || !seat.dealt)
        continue;
      byte[] entry = new byte[7];
      entry[0] = (byte) i;
      for (int j = 0; j < 6; j++)
        if ((seat.stop == -1 || j < seat.stop + 2) && (seat == to || !table.playing || j == 1 || j > 1 && j - 1 <= Math.min(seat.hits, round)))
          entry[j + 1] = seat.hand[j];
      hands.addElement(entry);
    }
    return hands;
  }

  /** How many cards past the first two the players have drawn. */
  static int round(Table table) {
    int round = 0;
    for (int i = 0; i < 4; i++)
      if (table.seats[i] != null && table.seats[i].session != null && table.seats[i].dealt)
        round = Math.max(round, table.seats[i].hits);
    return round;
  }

  /** The answer to a poll in a round: who left, the log lines, and the cards dealt since, or the round's end
   * (code 4 when the player can't pay the next stake: it leaves the table). */
  Reply poll(Table table, Seat seat) {
    Reply reply = new Reply(32).put(31, 1);
    if (seat.left.size() > 0)
      reply.put(20, seat.left);
    if (seat.log.size() > 0)
      reply.put(21, seat.log);
    seat.left = new Vector();
    seat.log = new Vector();
    if (seat.resultsDue) {
      reply.code = 3;
      seat.resultsDue = seat.dealt = false;
      if (seat.session.hero.chips < table.stake) {
        reply.code = 4;
        reply.put(35, "You have too few chips left for this table.");
        leave(seat.session);
      }
      return reply.put(23, table.results).put(28, table.winners).put(29, table.gift).put(30, table.catches);
    }
    if (table.playing && seat.dealt && seat.seen < table.version) {
      reply.code = 2;
      reply.put(22, round(table)).put(23, hands(table, seat)).put(24, table.turn).put(25, seat.autostood);
      seat.seen = table.version;
      seat.autostood = -1;
    }
    return reply;
  }
}
