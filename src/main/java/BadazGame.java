/*
 * Runs a blackjack game inside a phone app: a splash, a choice between online and offline play, a
 * town menu of places, and table, mail, friend and shop menus. handleCommand turns a choice on a
 * screen, keyed by screen id, into a NetMessage request and pushes it with pushScreen.
 * handleResponse receives the reply by response id and result code and builds the next screen.
 * During a table game, pendingMessage holds the next request. The table callbacks (hit, setStop,
 * cheat, watch, onMessage) write values into it and notify lock to wake the thread waiting in
 * handleResponse, which then sends it. Small settings live in number-named record stores via
 * readIntRecord and writeIntRecord, and music plays through a looping MIDI Player.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class BadazGame extends GameCanvas 
    implements GameListener, CommandListener {

    /**
     * Drawn while the screen id is 0; showScreen(-1) clears it, and that null check keeps the mode
     * dialog from being shown twice.
     */
    private Image splashImage;
    /**
     * Set true only when "Online" (index 0) is picked in the mode dialog. It decides which town
     * entries can be selected, which menus offer server actions, and whether leaveTable and
     * showError talk to the server.
     */
    public boolean loggedIn;
    /**
     * Set true by the town entry with icon 8 and false by icon 0. It adds param 6 = 1 to table
     * requests, renames private tables to custom tables, and makes addScore credit
     * tournamentResult.
     */
    private boolean tournamentMode;
    /**
     * Running totals of table balances, added by addScore when a table is left; the Town Gate exit
     * dialog shows them as won or lost.
     */
    private int cashResult = 0, tournamentResult = 0;

    /**
     * Table screen for the current game, online or offline; set to null when the table is left.
     */
    private BlackjackScreen table;
    private static String playerTitle = "Player";
    /**
     * Request being filled in during a table game. Action callbacks write into it, and
     * handleResponse sends it after its wait ends. Null means no action is currently accepted.
     */
    private NetMessage pendingMessage = null;
    /**
     * Monitor for the wait/notify handshake between handleResponse and the action callbacks;
     * onSuspend notifies all waiters.
     */
    private final Object lock = new Object();
    /**
     * Text from a round-end reply with result code 4. Screen 40 shows it instead of starting the
     * next round, then clears it.
     */
    private String errorMessage;

    /**
     * This client's seat, 0 to 3; updateSeats always counts it as occupied.
     */
    private int playerSeat;
    /**
     * Name last applied by setTableInfo. Repeated updates with the same name are skipped, and
     * sendHands clears it so the next update applies again.
     */
    private String tableName = null;

    /**
     * Four seconds after construction; tick leaves the splash once this has passed.
     */
    private final long splashEndTime;

    /**
     * Local rules engine for offline play. It is created from screen 24 and stopped and dropped in
     * leaveTable.
     */
    private CardRules offlineGame;
    /**
     * One Tavern menu item reused by every Tavern menu. Its icon changes whenever a response
     * carries param 99.
     */
    private MenuItem mailInbox = new MenuItem(
        "Mail inbox", null, "Mail inbox" );

    /**
     * Compared by reference in playMusic, so asking again for the same name object doesn't rebuild
     * the player.
     */
    private String currentMusic;
    private Player musicPlayer;
    private VolumeControl volumeControl;
    /**
     * Music level from 0 to 100 in steps of 25. It is stored as record 1 with 50 as the default,
     * and each press of the sound entry moves it by (v+25)%125: 0, 25, 50, 75, 100, then back to
     * 0.
     */
    public int volume = 0;
    /**
     * Loaded whenever the town screen is shown and set to null when a table opens; paintMenuBar
     * draws nothing while it is null.
     */
    private Image townImage;
    /**
     * Index shared by menuLabels, menuEnabled and menuIcons; handleMenuKey moves it with
     * wrap-around.
     */
    private int selectedIndex = 0;
    /**
     * Counts town repaints; animFrame % 5 moves the selected icon down by 0, 2, 4, 6 or 8 pixels
     * in turn.
     */
    private int animFrame = 0;

    /**
     * Indexed by icon number (the values in menuIcons), not by menu index. Each entry is the x, y
     * of that icon in the fixed 176x204 layout; entry 6 also places the sound indicator.
     */
    public static final int[][] menuPositions = { { 40, 60 }, { 110, 40 }, { 20, 110 }, { 140, 80 },
         { 80, 100 }, { 150, 150 }, { 6, 170 }, { 80, 160 }, { 120, 120 } };
    /**
     * Indexed by menu index. Entries set to false (Tavern, Smut Shop, Tournament) are skipped
     * while not logged in.
     */
    public static final boolean[] menuEnabled = 
         new boolean[] { true, false, true, false, true, 
         true, false, true, true };

    /**
     * Text shown in the town label box for each menu index; for the sound entry the volume is
     * appended.
     */
    private static final String[] menuLabels = new String[] { 
    "Gaming Den", 
    "Tavern", 
    "Your hideout", 
    "Smut Shop", 
    "Wise Goblin", 
    "Credits",
    "Tournament", 
    "Town Gate", 
    "Sound" };

    /**
     * Maps menu index to icon number, which is both the menuPositions row and the action chosen in
     * handleMenuKey. For example, index 6 "Tournament" maps to 8 and index 8 "Sound" maps to 6.
     */
    private static int[] menuIcons = { 0, 1, 2, 3, 4, 5, 8, 7, 6 };

    private static final Font menuFont = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );

    /**
     * Text box for writing mail; commandAction sends its text, and its title is used as the
     * recipient.
     */
    private TextBox messageBox;
    private final Command cancelCommand = 
    new Command( "Cancel", Command.CANCEL, 1 );

    private final Command sendCommand = 
    new Command( "Send", Command.OK, 1 );

    /**
     * Screen the composed mail request is pushed from, recorded by showTextBox.
     */
    private BaseCanvas returnScreen;

    public BadazGame( MIDlet app ) {
         
        // The first screen has id 0, which paintScreen draws as the splash and handleKeyAction and
        // tick dismiss.
        super( app, new BaseCanvas( 0 ) );
        splashEndTime = 
        System.currentTimeMillis() + 4000L;
        super.firstScreen.limit = 1000;

        this.initCanvas();

        // MIDP 2.0 supported?
        String profiles = 
        System.getProperty( "microedition.profiles" );

        // Full-screen mode is a MIDP 2.0 call, so it is only made when the profile list names
        // MIDP-2.0.
        if ( ( profiles != null ) && 
            ( profiles.indexOf( "MIDP-2.0" ) >= 0 ) ) {

            this.enableFullScreen();
        }

        splashImage = loadImage( "splash" );

        // The volume is read before playMusic, so a stored 0 creates the player without starting
        // it.
        volume = readIntRecord( 1, 50 );
        playMusic( "/sound.mid" );
    }

    private final void enableFullScreen() {

        setFullScreenMode( true );
    }
    
    public static final String getPlayerTitle() {
        
        return playerTitle;
    }
    
    /**
     * Handles a server reply to a request pushed earlier. It reads response.id and params before
     * looking at error, so response must not be null even when error is set. On success it
     * switches on the request id and then the result code, and builds the next screen. If a table
     * request is pending, it waits for an action or the timeout before sending the next one.
     */
    public final void handleResponse( BaseCanvas screen, 
        NetMessage response, Throwable error )
        throws Exception {

        // Id 99 is the error report that showError sends; its reply is dropped so a failing report
        // can't produce another report.
        if ( response.id == 99 ) {

            return;
        }

        // Any reply may carry param 99. A value of 1 shows the unread icon (0) on the Tavern mail
        // entry; any other value hides it (-1).
        if ( response.params.get( 
            new Integer( 99 ) ) != null ) {

            int unread = response.getInt( 99 );
            this.mailInbox.icon = ( unread == 1 ) ? 0 : -1;
        }

        // Seconds from param 31 of table replies, which bounds the wait at the end. It stays 0 for
        // other replies, which only yield.
        int timeoutSec = 0;

        if ( error == null ) {

            switch ( response.id ) {

                case 1:
                case 2:
                // Replies to login (1, sent from the mode dialog), login form (2) and accepting
                // the dialog 9 text (19). A registration reply (3) is routed here as 2.
                case 19: {

                    byte[] key;

                    // keep the login key handed out by the server
                    if ( ( response.resultCode == 1 ||
                        response.resultCode == 5 ) 
                        && ( ( key =  
                        (byte[])response.params.get(
                        new Integer( 21 ) ) )
                        != null ) ) {

                        // Only one key is kept: record 1 of store "key" is created or overwritten.
                        // The store is always closed, even when the write throws. handleCommand
                        // reads it back as param 1 of the next login.
                        RecordStore store = 
                        RecordStore.openRecordStore( "key", true );

                        try {

                            if ( store.getNumRecords() == 0 ) {

                                store.addRecord( key, 
                                0, key.length );
                            }

                            else {

                                store.setRecord( 1, 
                                key, 0, key.length );
                            }
                        }

                        finally {

                            try {

                                store.closeRecordStore();
                            }

                            catch ( RecordStoreException ignored ) { }
                        }
                    }

                    // Code 1 gives the hero list, 2 asks whether the user is new, 4 opens the same
                    // canvas as "Exit game", and 5 shows text to accept or decline.
                    switch ( response.resultCode ) {

                        case 1: {

                            Vector heroes;

                            if ( ( heroes = 
                                response.getVector( 20 ) ).size() == 0 ) {

                                // With no heroes, the player goes straight to the create-hero
                                // form.
                                this.showScreen( screen, 6, true );

                                return;
                            }

                            // "Create hero" is offered only while fewer than two heroes are
                            // listed; "Delete hero" is always offered last.
                            if ( heroes.size() < 2 ) {

                                heroes.addElement(
                                "Create hero" );
                            }

                            heroes.addElement(
                            "Delete hero" );

                            this.setScreen( null, 
                                new MenuForm( 5, 
                                "Select hero", heroes ), true );

                            break;
                        }

                        case 2: {

                            // Index 0 "New user" leads to the register form (4); "Existing user"
                            // leads to the login form (3).
                            this.setScreen( null, 
                                new DialogBox( 2, null, 
                                response.getString( 21 ), 
                                new String[] { "New user", 
                                "Existing user" } ), true );

                            break;
                        }

                        case 4: {

                            this.setScreen( screen, 
                                new BaseCanvas( 200, 1 ), false );

                            break;
                        }

                        case 5: {

                            // "Accept" on dialog 9 sends request 19, whose reply comes back
                            // through the login branch; "Decline" opens the exit canvas.
                            this.setScreen( screen, 
                                new DialogBox( 9, null, 
                                response.getString( 22 ), 
                                new String[] { 
                                "Accept", "Decline" } ), false );

                            break;
                        }
                    }
                    
                    break;
                }

                case 3: {

                    switch ( response.resultCode ) {
 
                        case 1: {

                            // A successful registration is then handled exactly like a login reply
                            // by changing the id to 2 and dispatching again.
                            response.id = 2;
                            handleResponse( screen, response, error );
                            break;
                        }
                    }
                    
                    break;
                }

                case 4: {

                    switch ( response.resultCode ) {

                        case 1: {

                            // Hero selected: go to the town.
                            this.showScreen( screen, 8, true );
                            break;
                        }
                    }

                    break;
                }

                case 5: {

                    switch ( response.resultCode ) {

                        case 1: {

                            // Hero created: show the town, then step back one screen from it.
                            this.showScreen( screen, 8, true );
                            this.goBack( screen );
                            break;
                        }

                        case 2: {

                            String suggestedName = 
                            response.getString( 20 );

                            // Code 2 puts the server's suggested name into the first field of the
                            // create-hero form, clearing and refilling its StringBuffer in place
                            // so the form shows it.
                            if ( ( suggestedName != null ) 
                                && ( screen instanceof MenuForm ) ) {

                                StringBuffer buffer;
                                ( buffer = ( ( MenuForm
                                    )screen ).getItem( 0 ).text ).setLength( 0 );
                                buffer.append( suggestedName );
                            }

                            break;
                        }
                    }

                    break;
                }

                case 20: {

                    this.setScreen( screen, 
                        new DialogBox( 100, "Hero info", 
                        (String)response.params.get( new Integer( 20 ) ) ), false );

                    break;
                }

                // List replies: the items are in param 20 and the title in param 21, with "Back"
                // always added last. The form id depends on the request id and decides how a later
                // choice is handled in handleCommand.
                case 27: 
                case 37: 
                case 40: 
                case 50: 
                case 52: 
                case 54: 
                case 55: 
                case 56: 
                case 57: 
                case 58: 
                case 60: {

                    Vector menuItems = 
                        response.getVector( 20 );

                    String title = 
                        response.getString( 21 );

                    menuItems.addElement( "Back" );
                    
                    int formId;

                    switch ( response.id ) {

                        case 40: 
                            // Reply to "Choose head" (40): form 23 sends request 41 with the
                            // chosen key.
                            formId = 23; 
                            break;
                        case 50: 
                        case 52: 
                            formId = 50; 
                            // Mail lists: when only "Back" is present, a "No mail" placeholder
                            // goes above it; handleCommand ignores that placeholder.
                            if ( menuItems.size() == 1 ) {
                                menuItems.insertElementAt(
                                    "No mail", 0 );
                            }
                            break;
                        case 54: 
                        case 55: 
                        case 56: 
                        case 57: 
                        case 58: 
                            // Name lists (54 to 58) start with "Add hero" and use form 51.
                            menuItems.insertElementAt( 
                            "Add hero", 0 );
                            formId = 51; 
                            break;
                        case 60: 
                            formId = 55; 
                            // Inserted at size()-1 so it sits just above "Back". For items [A, B,
                            // Back] the result is [A, B, Unused codes, Back].
                            menuItems.insertElementAt( 
                            "Unused codes", 
                            menuItems.size() - 1 );
                            break;
                        default: 
                            formId = 29;
                            break;
                    }

                    this.setScreen( screen, 
                        new MenuForm( formId, title, menuItems ), false );

                    this.refreshMenu(); break;
                }

                case 30:
                case 36: {

                    // Code 3 means the join or create failed. The pending request is cleared, the
                    // town is shown, and the message in param 35 opens over it.
                    if ( response.resultCode == 3 ) {

                        this.pendingMessage = null;
                        this.showScreen( screen, 8, true );

                        this.refreshMenu();

                        String message = 
                            response.getString( 35 );

                        this.setScreen( null, 
                            new DialogBox( 
                            100, null, message ), false );

                        this.refreshMenu();

                        return;
                    }
                    
                    // Opening a table drops the town image so paintMenuBar stops drawing;
                    // showScreen(8) loads it again.
                    this.townImage = null;
                    table = new BlackjackScreen( 10, this, this );
                    this.setScreen( screen, table, true );
                }

                // falls through: a created table is joined right away
                case 31: {

                    // Join replies (31), including those reached by falling through from 30 and
                    // 36, fail in the same way with code 3.
                    if ( response.resultCode == 3 ) {

                        this.pendingMessage = null;
                        this.showScreen( screen, 8, true );

                        this.refreshMenu();

                        String message = 
                        response.getString( 35 );

                        this.setScreen( null, 
                            new DialogBox( 
                            100, null, message ), false );

                        this.refreshMenu();

                        return;
                    }

                    // Param 22 holds the occupied seats, param 20 the table name, param 21 this
                    // client's seat and param 25 the stake. setTableInfo runs before updateSeats
                    // because updateSeats depends on playerSeat.
                    Object[][] players = 
                        readSeats( 
                        response.getVector( 22 ) );

                    String bjTableName = 
                        response.getString( 20 );

                    playerSeat = 
                        response.getInt( 21 );

                    int stake = response.getInt( 25 );

                    setTableInfo( bjTableName, 
                        playerSeat, stake );

                    updateSeats( players );

                    // Seconds to wait for a player action before the pending request is sent
                    // anyway.
                    timeoutSec = response.getInt( 31 );

                    switch ( response.resultCode ) {

                        case 1: {

                            // Code 1: still waiting for players. A new join request (31) with the
                            // player description is armed, and the wait below sends it again.
                            pendingMessage = new NetMessage( 
                            31, screen, 
                            table.describePlayers() );

                            pendingMessage.setText( "Waiting for players" );

                            break;
                        }

                        // start game
                        case 2: {

                            Vector hands = 
                            response.getVector( 23 );

                            // Param 26 is in seconds; multiplying by 1024 gives roughly
                            // milliseconds, so 30 becomes 30720.
                            int turnTime = 
                            response.getInt( 26 ) * 1024;

                            int chips = 
                            response.getInt( 28 );
                            
                            int pot = 
                            response.getInt( 29 );

                            // Code 2: the game starts. A fresh action request (32) is armed
                            // against the table for the player's first move.
                            this.pendingMessage = 
                            new NetMessage( 
                            32, table, 
                            null, true );

                            this.sendHands( hands, 
                            turnTime, chips, pot );

                            break;
                        }
                    }

                    break;
                }

                case 32: {

                    // Param 20 lists the seat numbers of players who left; each seat is cleared
                    // from the table.
                    Vector leftPlayers = 
                        response.getVector( 20 );
                        
                    for ( int s = 0; ( leftPlayers != null ) && 
                        ( s < leftPlayers.size() ); s++ ) {

                        Integer integer = (Integer)
                            leftPlayers.elementAt( s );

                        this.table.removeSeat(
                        integer.intValue() );
                    }

                    Vector logLines = 
                        response.getVector( 21 );

                    for ( int s = 0; ( logLines != null ) && 
                        ( s < logLines.size() ); s++ ) {

                        byte[] chatBytes;

                        // In each log line, a first byte of 1 marks a system message; the
                        // remaining bytes are decoded as the text.
                        boolean isSystem = 
                            ( ( chatBytes = (byte[])logLines.elementAt( s ) )[0] == 1 );

                        String message = 
                            NetMessage.decodeString( chatBytes, 
                            1, chatBytes.length - 1 );

                        this.table.addLogMessage( 
                        message, isSystem );
                    }

                    timeoutSec = response.getInt( 31 );

                    switch ( response.resultCode ) {

                        case 2: {
 
                            // Code 2: more cards were dealt. Param 22 is the number of rounds,
                            // param 23 the per-seat card entries, param 24 the delay in seconds
                            // (scaled like turnTime) and param 25 the stop card given to
                            // autoStand.
                            byte roundCount = 
                            (byte)response.getInt( 22 );

                            Vector cards = 
                            response.getVector( 23 );

                            int delay = 
                            response.getInt( 24 ) * 1024;

                            byte stopCard = 
                            (byte)response.getInt( 25 );

                            this.table.autoStand( stopCard );

                            // Each entry starts with the seat, and the card for round r sits at
                            // index r+2. For entry {1, x, y, c1, c2}, round 1 gives seat 1 c1 and
                            // round 2 gives c2. A seat whose entry is too short keeps 0 for that
                            // round.
                            for ( byte round = 1; round <= roundCount; round++ ) {

                                byte[] roundCards = new byte[4];

                                for ( int c = 0; c < cards.size(); c++ ) {

                                    byte[] playerCards;

                                    byte seat = 
                                        ( playerCards = (byte[])cards.elementAt( c ) )[0];

                                    if ( playerCards.length > round + 2 ) {

                                        roundCards[seat] = 
                                        playerCards[round + 2];
                                    }
                                }

                                this.table.dealCard( round, 
                                roundCards, delay );
                            }
                            
                            break;
                        }

                        case 3: 
                        case 4: {

                            // Codes 3 and 4 end the round, so no further action request is armed.
                            this.pendingMessage = null;

                            Vector cards = 
                            response.getVector( 23 );

                            // Each entry is the seat followed by at most six card bytes, copied
                            // into that seat's row; a seat with no entry keeps six zeros.
                            byte[][] playerCards = new byte[4][6];

                            for ( int c = 0; 
                                c < cards.size(); c++ ) {

                                byte[] entry;
                                byte[] hand = 
                                playerCards[ ( entry = (byte[]) 
                                cards.elementAt( c ) )[0] ];

                                System.arraycopy( entry, 1, hand, 0, entry.length - 1 );
                            }

                            Vector winners = 
                            response.getVector( 28 );

                            int gift = 
                            response.getInt( 29 );

                            Vector catches = 
                            response.getVector( 30 );

                            // Code 4 also carries a message. Screen 40 shows it in place of the
                            // next round.
                            if ( response.resultCode == 4 ) {

                                this.errorMessage = 
                                response.getString( 35 );
                            }

                            this.table.endRound( playerCards, 
                            winners, gift, catches );
                            
                            break;
                        }
                    }

                    break;
                }

                case 34: {

                    // Reply to leaving (34): return to the town and drop the table.
                    this.pendingMessage = null;
                    this.showScreen( null, 8, true );

                    this.table = null;
                    break;
                }

                case 35: {

                    Vector tables;
                    ( tables = response.getVector( 20 ) ).addElement( "Back" );
                    tables.insertElementAt( "Create table", 0 );

                    String title;

                    if ( tournamentMode ) {

                        title = "Custom table";

                    } else {

                        title = "Private table";
                    }

                    this.setScreen( screen, new MenuForm( 21, 
                        title, tables ), false );

                    this.refreshMenu(); break;
                }

                case 38: {

                    Vector vector = 
                        response.getVector( 20 );

                    String title = 
                        response.getString( 21 );

                    // Code 1 adds a "Sign up" item whose data is the text in param 22; code 2 adds
                    // "Table types", which opens the play menu.
                    if ( response.resultCode == 1 ) {

                        String signUpText = 
                            response.getString( 22 );

                        vector.insertElementAt( 
                        new MenuItem( "Sign up", signUpText ), 0 );
                    }

                    else if ( response.resultCode == 2 ) {

                        vector.insertElementAt( 
                        "Table types", 0 );
                    }

                    vector.addElement( "Back" );

                    this.setScreen( screen, 
                        new MenuForm( 29, 
                        title, vector ), false );

                    this.refreshMenu(); break;
                }

                case 51: {

                    String post = 
                        response.getString( 20 );

                    String sender = 
                        response.getString( 21 );

                    // A single mail, titled with the sender. "Reply" opens a text box with that
                    // title, which commandAction then uses as the recipient.
                    this.setScreen( screen, new DialogBox( 
                        29, sender, post, 
                        new String[] { "Back", "Reply" } ), false );

                    this.refreshMenu(); break;
                }
            }

            if ( pendingMessage != null ) {

                long waitTime;

                // Waits only while the request is still pending and a timeout was given, for
                // example 20 s gives up to 20480 ms. An action callback or onSuspend wakes it
                // early.
                if ( ( ( waitTime = timeoutSec * 1024 ) > 0L ) 
                    && pendingMessage.isPending() ) {

                    synchronized ( this.lock ) {

                        this.lock.wait( waitTime );
                    }
                }

                else {

                    Thread.yield();
                }

                NetMessage current;

                // onSuspend may have cleared the request during the wait. Otherwise the current
                // request is sent and a fresh one with the same id is armed first, so actions
                // arriving after this point go to the next request.
                if ( ( current = pendingMessage ) != null ) {

                    pendingMessage = new NetMessage( 
                    current.id, table, null, true );

                    synchronized ( this.lock ) {

                        this.lock.wait( 200L );
                    }

                    this.pushScreen( 
                        null, current );
                }
            }

            return;
        }

        // Any transport error is shown as a non-modal dialog naming the request id, for example
        // "net(31)".
        this.showError( 
        new StringBuffer().append( "net(" ).append( 
        response.id ).append( ")" ).toString(), 
        screen, "Network error", error, false );
    }

    /**
     * Turns seat entries [seat, head, name bytes...] into rows {Byte seat, Byte head, String
     * name}, the shape updateSeats reads. An empty vector gives an empty array.
     */
    private static final Object[][] readSeats( Vector vector ) {
        
        Object[][] seats = 
        new Object[vector.size()][3];

        for ( int i = 0; i < vector.size(); i++ ) {

            byte[] entry = (byte[])vector.elementAt( i );
            seats[i][0] = new Byte( entry[0] );
            seats[i][1] = new Byte( entry[1] );
            seats[i][2] = NetMessage.decodeString( entry, 2, entry.length - 2 );
        }

        return seats;
    }

    public final void paintScreen( Graphics graphics, 
        BaseCanvas screen ) {

        graphics.setClip( 0, 0, this.getWidth(), this.getHeight() );

        // The layout is drawn for 176x204. Larger displays are blanked and the origin centred; for
        // 240x320 the offset is (32, 58). Subtracting the current translation makes the offset
        // absolute rather than additive.
        if ( ( this.getHeight() > 204 )
            || ( this.getWidth() > 176 ) ) {

            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 
            this.getWidth(), this.getHeight() );

            graphics.translate( ( ( this.getWidth() - 176 ) >> 1 ) 
                - graphics.getTranslateX(), ( ( this.getHeight() - 204 ) 
                >> 1 ) - graphics.getTranslateY() );
        }

        Image splash = this.splashImage;

        if ( ( screen.id == 0 ) && ( splash != null ) ) {

            // Anchor 20 is TOP|LEFT.
            graphics.drawImage( splash, 0, 0, 20 );
        }

        else if ( screen.id == 8 ) {

            this.paintMenuBar( graphics, true );
        }

        else {

            BaseCanvas topScreen;

            // Dialogs and menus opened from a table are drawn over the table, which is painted
            // first as inactive. Status screens (NetMessage) are not drawn over it.
            if ( ( ( topScreen = currentScreen() ) != screen ) 
                && ( topScreen instanceof BlackjackScreen ) && 
                !( screen instanceof NetMessage ) ) {

                topScreen.paint( graphics, false );
            }

            screen.paint( graphics, true );
        }
    }

    /**
     * Key handling by screen id: any key leaves the splash, the town screen moves or activates its
     * selection, and on screens 40 and 41 one digit acts like key 5. Action 4 goes back from every
     * screen. A repaint follows every key.
     */
    public final void handleKeyAction( int keyCode, int action, BaseCanvas screen )
        throws IOException, Exception {
        
        switch ( screen.id ) {

            case 0: {

                this.showScreen( screen, -1, true );
                break;
            }

            case 8: {

                this.handleMenuKey( keyCode, action, screen );
                break;
            }

            case 40: {

                if ( keyCode == '1' ) {

                    this.keyPressed( KEY_NUM5 );
                }

                break;
            }

            case 41: {

                if ( keyCode == '0' ) {

                    this.keyPressed( KEY_NUM5 );
                }

                break;
            }
        }

        if ( action == 4 ) {

            goBack( screen );
        }

        this.repaint();
    }

    /**
     * Runs the choice made on a menu or dialog, keyed by the screen's id. Choices are matched with
     * == against the string literals placed in the menus here, so an equal string built at run
     * time won't match. Any request built is pushed at the end from whichever screen `screen`
     * points to after the goBack calls.
     */
    public final void handleCommand( BaseCanvas screen, int index, Object choice )
        throws IOException {

        if ( ( ( choice == "Back" ) || ( choice == "Cancel" ) ) ) {

            this.goBack( screen );
            return;
        }

        NetMessage msg = 
            null;

        MenuForm form = ( screen instanceof MenuForm ) ? 
            (MenuForm)screen : null;

        MenuItem item = ( choice instanceof MenuItem ) ? 
            (MenuItem)choice : null;

        switch ( screen.id ) {

            case -1: {

                // Index 0 is "Online" and also sets loggedIn; "Offline" goes straight to the town.
                if ( this.loggedIn = ( index == 0 ) ) {

                    byte[] key = null;
                    RecordStore store = null;

                    // If the key store doesn't exist, key and store stay null. Closing a null
                    // store throws, and the catch-all swallows it.
                    try {

                        store = RecordStore.openRecordStore( 
                        "key", false );

                        key = store.getRecord( 1 );
                    }

                    catch ( RecordStoreNotFoundException e ) { }

                    catch ( RecordStoreException e ) { }

                    finally {

                        try {

                            store.closeRecordStore();
                        }

                        catch ( Exception ignored ) { }
                    }

                    // The login request carries the stored key (param 1) when there is one, fixed
                    // client fields (params 2 to 6), the platform property (7) and the app's INFO
                    // property (8); the last two are only added when present.
                    msg = new NetMessage( 1, screen );

                    if ( key != null ) {

                        msg.putBytes( 1, key );
                    }

                    msg.putString( 2, "1.0.0" );
                    msg.putInt( 3, 1 );
                    msg.putInt( 4, 10 );
                    msg.putInt( 5, 2 );
                    msg.putString( 6, "motov" );

                    String platform = 
                        System.getProperty( "microedition.platform" );

                    if ( platform != null ) {

                        msg.putString( 7, platform );
                    }

                    String info = 
                        this.midlet.getAppProperty( "INFO" );

                    if ( info != null ) {

                        msg.putString( 8, info );
                    }
                }

                else { this.showScreen( screen, 8, true ); }

                break;
            }

            case 2: {

                // Dialog 2: "New user" (index 0) opens the register form, "Existing user" the
                // login form.
                this.showScreen( screen, 
                    ( index == 0 ) ? 4 : 3, false );

                break;
            }

            case 3: 
            case 4: {

                ( msg = new NetMessage( 
                ( ( screen.id == 3 ) 
                ? 2 : 3 ), screen ) ).putString( 2, 
                form.getItem( 0 ).text.toString() );

                msg.putString( 3, 
                form.getItem( 1 ).text.toString() );

                break;
            }

            case 5: {

                if ( choice == "Create hero" ) {

                    this.showScreen( screen, 6, false );

                } else if ( choice == "Delete hero" ) {

                    // Only MenuItem entries are heroes; the plain "Create hero" and "Delete hero"
                    // strings are skipped. "Cancel" goes first so that it closes the dialog.
                    Vector vector = new Vector();
                    vector.addElement( "Cancel" );

                    for ( int i = 0; i < form.items.size(); i++ ) {

                        Object entry;

                        if ( ( entry = form.items.elementAt( i ) ) 
                            instanceof MenuItem ) {

                            vector.addElement( 
                            ( (MenuItem)entry ).label );
                        }
                    }

                    String[] heroNames = 
                    new String[vector.size()];

                    vector.copyInto( heroNames );

                    this.setScreen( screen, new DialogBox( 
                        7, "Confirm", 
                        "Select the hero you want to delete below.\nAction can not be undone!", 
                        heroNames ), false );

                } else {

                    ( msg = new NetMessage( 
                        4, screen ) ).putString( 1, 
                        item.getValue() );

                }

                break;
            }

            // Create-hero form: a gender must be chosen. The request (5) sends the name and the
            // chosen option's value, 1 or 2.
            case 6: {

                MenuItem genderItem = 
                    form.getItem( 1 );

                if ( genderItem.selection == -1 ) {

                    this.setScreen( screen, new DialogBox( 
                        29, "Error", 
                        "Choose gender" ), false );

                    return;
                }
                
                ( msg = new NetMessage( 
                    5, screen ) ).putString( 
                    1, form.getItem( 0 ).text.toString() );

                msg.putInt( 2, 
                    ( (Integer) genderItem.options[genderItem.selection][1] ).intValue() );

                break;
            }

            case 7: {

                // Deletes the hero (request 6) and updates the list behind the dialog at once,
                // adding "Create hero" and removing the deleted name without waiting for the
                // reply.
                if ( choice != "Cancel" ) {

                    ( msg = new NetMessage( 
                        6, screen ) ).putString( 1, 
                        (String)choice );

                    ( (MenuForm)this.findScreen( 
                    screen ) ).items.addElement( "Create hero" );

                    ( (MenuForm)this.findScreen( 
                    screen ) ).removeItem( choice );
                }

                this.goBack( screen );
                break;
            }

            case 9: {

                // Dialog 9: "Accept" sends request 19; any other choice opens the exit canvas.
                if ( choice == "Accept" ) {

                    msg = new NetMessage( 19, screen );
                    break;
                }

                this.setScreen( screen, 
                    new BaseCanvas( 200, 1 ), false );

                break;
            }

            // Table menu (form 10) and its submenus, which are matched by choice or by form title.
            case 10: {

                if ( choice == "Game rules" ) {

                    this.setScreen( screen, new DialogBox( 
                        29, "Game rules", 
                        "The object of the game is to have a higher point total than the other players without going over 21. Each ace counts as either 1 point or 11 points, Jacks/Queens/Kings count as 10 points each, and all other cards count as their number value." ), false );

                } else if ( choice == "Add to friendlist" ) {

                    this.table.showFriendMenu( screen );

                } else if ( choice == "Leave table" ) {

                    leaveTable( screen );

                } else if ( choice == "Credits" ) {

                    this.setScreen( screen, new DialogBox( 
                        100, "Credits", 
                        new StringBuffer().append( this.midlet.getAppProperty( "MIDlet-Name" ) ).append( "\n" ).append( 
                        this.midlet.getAppProperty( "MIDlet-Vendor" ) ).append( "\nVersion " ).append( 
                        this.midlet.getAppProperty( "MIDlet-Version" ) ).toString() ), false );

                } else if ( form != null && form.title == "Add to friendlist" ) {

                    // The friend choice sits two screens above the table. It becomes param 6 of
                    // the pending action request, which is then sent early.
                    screen = this.goBack( this.goBack( screen ) );

                    if ( pendingMessage != null ) {

                        pendingMessage.putString( 6, (String)choice );

                        synchronized ( this.lock ) {

                            this.lock.notify();
                        }
                    }

                } else if ( choice == "0:Chat" ) {

                    screen = this.goBack( screen );
                    this.table.openChat();

                } else if ( choice.toString().startsWith( "Autowatch" ) ) {

                    // The auto-play flag is static on BlackjackScreen; the item text is rebuilt in
                    // place to show the new state.
                    int autoState = 
                    BlackjackScreen.toggleAutoPlay();

                    form.items.setElementAt( 
                    new StringBuffer().append( "Autowatch " ).append( 
                    ( autoState == 1 ) ? "on" : "off" ).toString(), index );

                } else {

                    // The remaining choice is the sound item. It cycles the volume as in the town
                    // menu, stores it, and shows it as "75%".
                    int level = 
                    ( this.volume + 25 ) % 125;

                    this.setVolume( level );
                    writeIntRecord( 1, level );

                    form.items.setElementAt( new StringBuffer().append( "" ).append( 
                        this.volume ).append( "%" ).toString(), index );

                    form.refresh();
                }

                break;
            }

            case 21: {

                if ( choice == "Back" ) {

                    this.goBack( screen );

                } else if ( choice == "Create table" ) {

                    // Form fields in order: name, number of players, access (only outside
                    // tournaments), stake, turn length, then the "Create table" and "Back"
                    // buttons. Case 22 reads them back by these positions.
                    Vector vector = new Vector();
                    vector.addElement( new MenuItem( "Tablename", null, 14 ) );

                    vector.addElement( new MenuItem( "Number of players", 
                        new Object[][] { { "3", new Integer( 3 ) }, 
                        { "4", new Integer( 4 ) } } ) );

                    if ( !tournamentMode ) {

                        vector.addElement( new MenuItem( "Who can play?", 
                            new Object[][] { { "Friendlist", new Integer( 1 ) }, 
                            { "All online players", new Integer( 2 ) } } ) );
                    }

                    vector.addElement( new MenuItem( "Stake", 
                        new Object[][] { { "1 silver", new Integer( 1 ) }, 
                        { "2 silver", new Integer( 2 ) }, 
                        { "5 silver", new Integer( 5 ) }, 
                        { "1 gold", new Integer( 10 ) }, 
                        { "2 gold", new Integer( 20 ) }, 
                        { "5 gold", new Integer( 50 ) } } ) );

                    vector.addElement( new MenuItem( "Turn length", 
                        new Object[][] { { "20 seconds", new Integer( 20 ) }, 
                        { "30 seconds", new Integer( 30 ) }, 
                        { "45 seconds", new Integer( 45 ) }, 
                        { "60 seconds", new Integer( 60 ) }, 
                        { "90 seconds", new Integer( 90 ) } } ) );

                    vector.addElement( "Create table" );
                    vector.addElement( "Back" );

                    this.setScreen( screen, new MenuForm( 
                        22, "Create table", vector ), false );

                } else {

                    ( msg = new NetMessage( 
                        30, screen ) ).putString( 2, 
                        item.key );

                    if ( tournamentMode ) {

                        msg.putInt( 6, 1 );
                    }
                }

                break;
            }

            case 22: {

                if ( choice == "Create table" ) {

                    MenuItem nameItem = 
                    (MenuItem) form.items.elementAt( 0 );
                    MenuItem playersItem = 
                    (MenuItem) form.items.elementAt( 1 );
                    MenuItem accessItem = 
                    (MenuItem) form.items.elementAt( 2 );

                    if ( tournamentMode ) {

                        // In tournament mode the form has no access field, so a fixed "All online
                        // players" choice stands in, and stake and turn length move up one
                        // position.
                        accessItem = new MenuItem( "", 
                        new Object[][] { { "All online players", new Integer( 2 ) } } );

                        accessItem.selection = 0;
                    }

                    MenuItem stakeItem = 
                    (MenuItem) form.items.elementAt( tournamentMode ? 2 : 3 );
                    MenuItem turnItem = 
                    (MenuItem) form.items.elementAt( tournamentMode ? 3 : 4 );

                    // Nothing is sent and the form stays open unless the name is non-empty and
                    // every choice is set. Params: 1 name, 2 access, 3 stake (1 gold counts as
                    // 10), 4 turn seconds, 5 players, and 6 in tournaments.
                    if ( ( nameItem.text.length() > 0 ) && ( playersItem.selection > -1 ) && ( accessItem.selection > -1 ) && ( stakeItem.selection > -1 ) && ( turnItem.selection > -1 ) ) {

                        ( msg = new NetMessage( 
                            36, screen ) ).putString( 1, 
                            nameItem.text.toString() );

                        msg.putInt( 2, 
                            ( (Integer) accessItem.options[accessItem.selection][1] ).intValue() );

                        msg.putInt( 3, 
                            ( (Integer) stakeItem.options[stakeItem.selection][1] ).intValue() );

                        msg.putInt( 4, 
                            ( (Integer) turnItem.options[turnItem.selection][1] ).intValue() );

                        msg.putInt( 5, 
                            ( (Integer) playersItem.options[playersItem.selection][1] ).intValue() );

                        if ( tournamentMode ) {

                            msg.putInt( 6, 1 );
                        }

                    }

                }

                break;
            }

            case 23: {

                // Chosen head: the list is closed and request 41 is sent from the screen below it.
                screen = this.goBack( screen );

                ( msg = new NetMessage( 41, screen ) ).putString( 1, 
                    item.key );

                break;
            }

            case 24: {

                // The player count is the first character of the label, so "3 Players" gives 3.
                int players = Integer.valueOf( new StringBuffer().append( "" ).append( 
                    choice.toString().charAt( 0 ) ).toString() ).intValue();

                townImage = null;

                // The offline start balance is record 2, defaulting to 100.
                int startBalance = readIntRecord( 2, 100 );

                this.offlineGame = new CardRules( 20000L, players, startBalance );
                table = new BlackjackScreen( 10, this, this.offlineGame );
                this.offlineGame.startGame( table );

                this.setScreen( null, table, true );
                break;
            }

            // Generic menu form used by the Tavern, hideout, Wise Goblin, play menu, tournament
            // info and info lists.
            case 29: {

                if ( choice == "Unban" ) {

                    BaseCanvas parent;

                    // Unban is reached from the ban-list entry menu. The name comes from the
                    // selected item one screen down and the list title from the same form; the
                    // request is sent from below both.
                    String heroName = ( (MenuForm)( parent = 
                        this.goBack( screen ) ) ).getSelected().label;

                    String listTitle = ( (MenuForm)parent ).title;

                    screen = this.goBack( parent );

                    ( msg = new NetMessage( 57, screen ) ).putString( 1, heroName );
                    msg.params.put( new Integer( 21 ), listTitle );

                } else if ( choice == "Reply" ) {

                    this.showTextBox( ( (DialogBox)screen ).title, screen );

                } else if ( choice == "Choose head" ) {

                    msg = new NetMessage( 40, screen );

                } else if ( choice == "Play Snake" ) {

                    StatusScreen snake;
                    ( snake = new NetMessage( 0, screen, "\n\n\n" ) ).setText( "Play Snake" );
                    snake.active = false;

                    this.setScreen( screen, snake, false );

                } else if ( choice == "Other products" ) {

                    ( msg = new NetMessage( 7, screen ) ).putInt( 1, 6660 );

                } else if ( choice == "Wapsite" ) {

                    this.midlet.platformRequest( "http://wap.portal.example/" );

                } else if ( choice == "Table types" ) {

                    this.showPlayMenu( screen );

                } else if ( choice == "Ranking" ) {

                    msg = new NetMessage( 37, screen );

                } else if ( choice == "My stats" ) {

                    msg = new NetMessage( 39, screen );

                } else if ( choice == "Tell a friend" ) {

                    MenuItem emailItem = new MenuItem( "By email", "", 50 );

                    this.setScreen( screen, new MenuForm( 54, "Tell a friend", 
                        toVector( new Object[] { emailItem, "Send", "Back" } ) ), false );

                } else if ( choice != "Write Mail" && choice != "Friend list" && choice != "Ban list" ) {

                    if ( item != null ) {

                        // The shared mail item is matched by its key, not its label.
                        if ( item.key == "Mail inbox" ) {

                            msg = new NetMessage( 50, screen );

                        } else if ( item.label == "Sign up" ) {

                            String signUpText = (String)item.data;

                            this.setScreen( screen, new DialogBox( 58, "Sign up", 
                                signUpText, new String[] { "Sign up", "Back" } ), false );

                        } else if ( item.label != "Public table" && item.label != "Goblin table" ) {

                            if ( item.label != "Private table" && item.label != "Custom table" ) {

                                String description;

                                // Other items only open their description, if they have one.
                                if ( ( description = item.getDescription() ) != null ) {

                                    this.setScreen( screen, new DialogBox( 
                                        100, item.label, description ), false );
                                }

                            } else {

                                // Private or custom table: request 35 asks for the table list.
                                msg = new NetMessage( 35, screen );

                                if ( tournamentMode ) {

                                    msg.putInt( 6, 1 );
                                }
                            }

                        } else {

                            ( msg = new NetMessage( 30, screen ) ).setText( "Waiting for players" );

                            // Goblin and public tables send a join request (30) shown as "Waiting
                            // for players"; param 1 = 1 marks the goblin table.
                            if ( item.label == "Goblin table" ) {

                                msg.putInt( 1, 1 );
                            }

                            if ( tournamentMode ) {

                                msg.putInt( 6, 1 );
                            }
                        }
                    }

                } else {

                    ( msg = new NetMessage( 54, screen ) ).params.put( new Integer( 21 ), choice );

                    int listType;

                    if ( choice == "Write Mail" ) {

                        listType = 1;

                    } else if ( choice == "Friend list" ) {

                        listType = 2;

                    } else {

                        listType = 3;
                    }

                    msg.putInt( 2, listType );
                }

                break;
            }

            case 40: {

                // Screen 40: index 0 continues; any other index leaves the table.
                if ( index != 0 ) {

                    this.leaveTable( screen );

                } else if ( errorMessage != null ) {

                    this.showScreen( null, 8, true );

                    this.setScreen( null, 
                        new DialogBox( 100, null, 
                        errorMessage ), false );

                    this.refreshMenu();

                } else {

                    ( (BlackjackScreen) findScreen( screen ) ).nextRound();

                    // Starting the next round closes this screen through the base goBack, skipping
                    // this class's handling.
                    super.goBack( null );
                    this.refreshMenu();
                }

                errorMessage = null;
                break;
            }

            case 41: {

                // "0:Write" steps back to the table, taking one or two screens depending on
                // whether a menu lies between, and opens the chat box.
                if ( choice == "0:Write" ) {

                    if ( ( screen = this.goBack( screen ) ) instanceof MenuForm ) {

                        screen = this.goBack( screen );
                    }

                    this.table.openChatBox();

                } else if ( choice == "Back" ) {

                    this.table.closeChat();
                }

                break;
            }

            // Form 50 serves both the mail list and a single mail's Read/Delete menu; a "Read"
            // item tells them apart.
            case 50: {

                if ( choice == "No mail" ) {

                    break;
                }

                if ( choice == "Delete" ) {

                    this.setScreen( screen, new DialogBox( 57, "Confirm", 
                        "Delete?", new String[] { "Cancel", "Delete" } ), false );

                    break;
                }

                // Reading marks the mail as read in the list below (icon 1) and asks for its text
                // with request 51.
                if ( item.label == "Read" ) {

                    ( (MenuForm)( screen = 
                        this.goBack( screen ) ) ).getSelected().icon = 1;

                    ( msg = new NetMessage( 51, screen ) ).putString( 1, item.key );
                    break;
                }

                MenuItem readItem = new MenuItem( "Read", null, item.key );

                this.setScreen( screen, new MenuForm( 50, "Mail inbox", 
                    toVector( new Object[] { readItem, "Delete", "Back" } ) ), false );

                break;
            }

            // Form 51 lists names. "Add hero" opens a name form; in the ban list a name opens
            // Unban; elsewhere it opens Write Mail and Delete for that name.
            case 51: {

                if ( choice == "Add hero" ) {

                    MenuItem nameItem = new MenuItem( "Hero name", "", 14 );

                    this.setScreen( screen, new MenuForm( 52, (String)choice, 
                        toVector( new Object[] { nameItem, "Add", "Back" } ) ), false );

                    break;
                }

                if ( form.title.equals( "Ban list" ) ) {

                    this.setScreen( screen, new MenuForm( 29, item.key, 
                        toVector( new Object[] { "Unban", "Back" } ) ), false );

                    break;
                }

                MenuItem writeItem = new MenuItem( "Write Mail", null, item.key );
                MenuItem deleteItem = new MenuItem( "Delete", null, item.key );

                this.setScreen( screen, new MenuForm( 53, item.key, 
                    toVector( new Object[] { writeItem, deleteItem, "Back" } ) ), false );

                break;
            }

            case 52: {

                if ( choice == "Add" ) {

                    MenuItem nameItem = form.getItem( 0 );

                    BaseCanvas parent;
                    // The list title decides the request: the ban list sends 56; other lists send
                    // 58 with type 2 for the friend list and 1 otherwise. The title also rides
                    // along as param 21.
                    String listTitle = ( (MenuForm)( parent = 
                        this.goBack( screen ) ) ).title;

                    screen = this.goBack( parent );

                    if ( listTitle.equals( "Ban list" ) ) {

                        ( msg = new NetMessage( 56, screen ) ).putString( 1, 
                            nameItem.text.toString() );

                    } else {

                        ( msg = new NetMessage( 58, screen ) ).putString( 1, 
                            nameItem.text.toString() );

                        if ( listTitle.equals( "Friend list" ) ) {

                            msg.putInt( 2, 2 );

                        } else {

                            msg.putInt( 2, 1 );
                        }
                    }

                    msg.params.put( new Integer( 21 ), listTitle );
                }

                break;
            }

            case 53: {

                if ( item.label == "Write Mail" ) {

                    screen = this.goBack( screen );
                    // Mail to the selected name: the text box title is the name, which
                    // commandAction sends as param 1.
                    this.showTextBox( item.key, screen );
                    break;
                }

                if ( item.label == "Delete" ) {

                    this.setScreen( screen, new DialogBox( 57, "Confirm", 
                        new StringBuffer().append( "Delete " ).append( 
                        item.key ).append( "?" ).toString(), 
                        new String[] { "Cancel", "Delete" } ), false );
                }

                break;
            }

            case 54: {

                if ( choice == "Send" ) {

                    screen = this.goBack( screen );

                    String email = form.getItem( 0 ).text.toString();

                    ( msg = new NetMessage( 59, screen ) ).putString( 2, email );
                }

                break;
            }

            case 55: {

                if ( choice == "Unused codes" ) {

                    msg = new NetMessage( 61, screen );
                    break;
                }

                String description = item.getDescription();

                this.setScreen( screen, new DialogBox( 56, item.label, 
                    description, new String[] { "Buy", "Back" } ), false );

                break;
            }

            case 56: {

                // Buy dialog (56): "Back" was handled at the top, so any choice here buys. The
                // code is the key of the item selected in the shop form below.
                BaseCanvas parent;

                String code = ( (MenuForm)( parent = 
                    this.goBack( screen ) ) ).getSelected().key;

                screen = this.goBack( parent );

                ( msg = new NetMessage( 62, screen ) ).putString( 1, code );
                break;
            }

            // Confirm dialog shared by the Town Gate exit and the deletes; "Cancel" and "Back"
            // never reach here.
            case 57: {

                if ( choice == "Exit game" ) {

                    this.setScreen( screen, 
                        new BaseCanvas( 200, 1 ), false );
                }

                // The screen under the dialog decides what is deleted: from a mail menu (50) the
                // mail selected in the inbox, via request 52; from a name menu (53) the selected
                // name, via request 55 with type 1 for the Write Mail list and 2 otherwise.
                switch ( ( screen = this.goBack( screen ) ).id ) {

                    case 50: {

                        BaseCanvas parent;

                        MenuItem mail = ( (MenuForm)( parent = 
                            this.goBack( screen ) ) ).getSelected();

                        screen = this.goBack( parent );

                        ( msg = new NetMessage( 52, screen ) ).putString( 1, mail.key );
                        break;
                    }

                    case 53: {

                        BaseCanvas parent;

                        String listTitle = ( (MenuForm)( parent = 
                            this.goBack( screen ) ) ).title;

                        screen = this.goBack( parent );

                        ( msg = new NetMessage( 55, screen ) ).putString( 1, ( (MenuForm)parent ).getSelected().label );
                        msg.putInt( 2, listTitle.equals( "Write Mail" ) ? 1 : 2 );
                        msg.params.put( new Integer( 21 ), listTitle );
                        break;
                    }
                }

                break;
            }

            case 58: {

                // Sign-up: closes the dialog and the tournament menu, then sends request 38 with
                // param 1 = 1.
                screen = this.goBack( this.goBack( screen ) );

                ( msg = new NetMessage( 38, screen ) ).putInt( 1, 1 );
                break;
            }

            case 60: {

                this.goBack( screen );

                // The option number travels in the item's data field to the table.
                Integer option = (Integer)item.data;
                this.table.sendChoice( option.intValue() );
                break;
            }
        }

        if ( msg != null ) {

            this.pushScreen( screen, msg );
        }
    }

    /**
     * Adds the table balance to the running totals. Online, the table is dropped only when the
     * reply to request 34 arrives; offline, the engine is stopped and the town shown at once.
     */
    private final void leaveTable( BaseCanvas screen ) {

        addScore( this.table.balance );

        if ( this.loggedIn ) {

            this.pushScreen( screen, 
                new NetMessage( 
                34, screen ) );

        } else {

            this.offlineGame.stop();
            this.offlineGame = null;
            this.showScreen( screen, 8, true );

            this.table = null;
        }
    }

    /**
     * The splash returns 1000 while its four seconds have not yet passed and moves on after them;
     * the town screen repaints each tick so the selected icon keeps bouncing. Every other path
     * returns Integer.MAX_VALUE.
     */
    public final int tick( BaseCanvas screen ) {

        switch ( screen.id ) {

            case 0: {

                if ( splashEndTime < 
                    System.currentTimeMillis() ) {

                    this.showScreen( screen, -1, true );

                } else {

                    return 1000;
                }

                break;
            }

            case 8: {

                this.repaint();
                break;
            }
        }

        return Integer.MAX_VALUE;
    }

    public final void showError( String message, BaseCanvas screen, 
        String title, Throwable error, boolean modal ) {

        String detail = "";

        if ( error != null ) {

            String text;
            String className;

            // short class name, or the message for runtime exceptions
            if ( ( className = ( text = error.toString() ).substring( 
                text.lastIndexOf( '.', text.indexOf( ':' ) ) + 1 ) ).startsWith( "Run" ) ) {

                className = error.getMessage();
            }

            detail = new StringBuffer().append( className ).append( "\n\n" ).toString();
        }

        DialogBox dialog = new DialogBox( 
            101, ( title == null ) ? 
            "Error" : title, new StringBuffer().append( message ).append( "\n\n" ).append( 
            detail ).append( "Screen " ).append( ( screen == null ) ? -1 : screen.id ).append( "\nVersion " ).append( 
            this.midlet.getAppProperty( "MIDlet-Version" ) ).toString() );

        // Online, a report (request 99) with the screen id and detail is sent too, and
        // handleResponse drops its reply.
        if ( this.loggedIn ) {

            NetMessage report;
            ( report = new NetMessage( 99, screen, null, true ) ).putInt( 
            1, ( screen == null ) ? -1 : screen.id );

            report.putString( 2, detail );

            this.pushScreen( screen, report );
        }

        if ( modal ) {

            this.pushScreen( screen, dialog );

        } else {

            this.setScreen( screen, dialog, false );
        }
    }

    /**
     * Opens a screen by id: -1 the online/offline dialog (only once, while the splash image is
     * still set), 3 and 4 the login and register forms, 6 the create-hero form, 8 the town.
     */
    private final void showScreen( BaseCanvas screen, int id, boolean modal ) {

        switch ( id ) {

            case -1: {

                if ( this.splashImage != null ) {

                    this.splashImage = 
                        null;

                    setActive( false );

                    DialogBox modeDialog;
                    ( modeDialog = new DialogBox( id, "Badaz Blackjack", 
                    "You can play Badaz in two ways:\nOnline Multiplayer\nOffline Singleplayer", 
                    new String[] { "Online", "Offline" } ) ).closable = 
                    false;

                    this.setScreen( null, modeDialog, true );
                }

                this.refreshMenu();
                break;
            }

            case 3: 
            case 4: {

                this.setScreen( screen, new MenuForm( 
                    id, ( id == 3 ) ?
                    "Please login" : "Please register", toVector( 
                        new Object[] { new MenuItem( 
                            "Type login", null, 
                            14 ), new MenuItem( "Type password", 
                            null, 14 ), 
                        "Continue", "Back" } ) ), 
                    modal );

                break;
            }

            case 6: {

                this.setScreen( screen, new MenuForm( 
                    id, "Create hero", 
                    toVector( new Object[] { 
                        new MenuItem( "Hero name", 
                        null, 14 ), 
                        new MenuItem( "Choose gender", new Object[][] { 
                            { "Male", new Integer( 1 ) }, { "Female", new Integer( 2 ) } } ), 
                        "Create hero", "Cancel" } ) ), modal );

                break;
            }

            case 8: {

                this.townImage = 
                loadImage( "town" );

                // Both town images are reloaded on every visit because entering a table drops
                // townImage.
                MenuForm.itemsImage = 
                loadImage( "items" );

                BaseCanvas town = new BaseCanvas( 8 );
                town.limit = 150;

                this.setScreen( screen, town, modal );

                // greet the player on the first visit only
                if ( readIntRecord( 4, 0 ) == 0 ) {

                    this.setScreen( town, new DialogBox( 
                        100, null, "Welcome to the underground town of Badaz!\n\nVisit the Gaming Den to play fun games of Blackjack." ), false );

                    writeIntRecord( 4, 1 );
                }

                this.refreshMenu();
                break;
            }
        }
    }

    public static final Vector toVector( Object[] values ) {

        Vector vector = 
        new Vector( values.length );

        for ( int i = 0; i < values.length; i++ ) {

            vector.addElement( values[i] );
        }

        return vector;
    }

    /**
     * Arms a join request (31) as pendingMessage for the wait loop and also sends a separate one
     * immediately, both labelled "Waiting for players".
     */
    public final void nextRound( int seat ) {

        this.pendingMessage = new NetMessage( 
        31, table, table.describePlayers() );

        this.pendingMessage.setText( "Waiting for players" );

        NetMessage waiting;
        ( waiting = new NetMessage( 
        31, table, table.describePlayers() ) ).setText( "Waiting for players" );

        this.pushScreen( table, waiting );
    }

    /**
     * The table callbacks only fill in and wake the pending request, each with its own param: chat
     * text 5, watched seat 4 plus stop card 1, stop card 1, cheat flag 3, hit card 2. With nothing
     * pending the action is dropped.
     */
    public final void onMessage( int seat, String text ) {

        NetMessage current;

        if ( ( current = this.pendingMessage ) != null ) {

            current.putString( 5, text );

            synchronized ( this.lock ) {

                this.lock.notify();
            }

        }
    }

    public final void watch( byte seat, byte stopCard, int watchedSeat ) {

        NetMessage current;

        if ( ( current = this.pendingMessage ) != null ) {

            current.putInt( 4, watchedSeat );
            current.putInt( 1, stopCard );

            synchronized ( this.lock ) {

                this.lock.notify();
            }

        }
    }

    public final void setStop( int seat, byte stopCard ) {

        this.sendValue( 1, stopCard );
    }

    public final void cheat( int seat ) {

        NetMessage current;

        if ( ( current = this.pendingMessage ) != null ) {

            current.putInt( 3, 1 );

            synchronized ( this.lock ) {

                this.lock.notify();
            }

        }
    }

    public final void hit( int seat, byte card ) {

        this.sendValue( 2, card );
    }

    /**
     * Shared by setStop and hit. The notify cuts short the wait in handleResponse, so the request
     * goes out soon after the action.
     */
    private final void sendValue( int code, int value ) {

        NetMessage current;

        if ( ( current = this.pendingMessage ) != null ) {

            current.putInt( code, value );

            synchronized ( this.lock ) {

                this.lock.notify();
            }

        }
    }

    public final void setTableInfo( String name, int seat, int stake ) {

        // Repeated updates for the same table keep the seat and stake already set; name must not
        // be null.
        if ( name.equals( this.tableName ) ) {

            return;
        }

        this.tableName = 
            name;

        this.playerSeat = seat;
        this.table.seat = seat;
        this.table.stake = stake;
    }

    /**
     * Each row's seat must be 0 to 3. Seats that are neither listed nor this client's are removed,
     * so a list with only seat 2 while sitting at 0 removes seats 1 and 3.
     */
    public final void updateSeats( Object[][] seats ) {

        boolean[] occupied;
        ( occupied = new boolean[] { false, false, false, false } )[ this.playerSeat ] = true;

        for ( int i = 0; i < seats.length; i++ ) {

            Byte seat = (Byte)seats[i][0];
            Byte head = (Byte)seats[i][1];
            String name = (String)seats[i][2];
            occupied[ seat.byteValue() ] = true;

            this.table.setPlayer( name, seat.byteValue(), head.byteValue() );
        }

        for ( int i = 0; i < occupied.length; i++ ) {

            if ( !occupied[i] ) {

                this.table.removeSeat( i );
            }
        }

    }

    public final void sendHands( Vector vector, int turnTime, int chips, int pot ) {

        // Clearing the name makes the next setTableInfo apply seat and stake again, even for the
        // same table.
        tableName = null;
        byte[][] hands = new byte[4][6];
        for ( int i = 0; i < vector.size(); i++ ) {

            byte[] entry;
            // Entries are seat then at most six cards, as in the round-end reply.
            byte[] hand = hands[ ( entry = (byte[]) vector.elementAt( i ) )[0] ];
            System.arraycopy( entry, 1, hand, 0, entry.length - 1 );
        }

        this.table.startGame( hands, turnTime, pot, chips );
    }

    public final void addScore( int delta ) {

        if ( this.tournamentMode ) {

            this.tournamentResult += delta;
            return;
        }

        this.cashResult += delta;
    }

    /**
     * Reads record 1 of the store named by the decimal id as a 4-byte big-endian int, so {0, 0, 0,
     * 50} gives 50. A missing store, another length or any error gives fallback. The close in
     * finally runs on every path; when the store was never opened, its NullPointerException is
     * swallowed.
     */
    public static final int readIntRecord( int id, int fallback ) {

        RecordStore store = null;
        int value = 0;
        byte[] record;

        try {

            if ( ( record = ( store = 
                RecordStore.openRecordStore( 
                String.valueOf( id ), false ) ).getRecord( 1 ) ).length == 4 ) {

                value = ( ( ( record[3] & 255 ) << 0 ) + ( ( ( record[2] & 255 ) << 8 ) + 
                ( ( ( record[1] & 255 ) << 16 ) + ( ( ( record[0] & 255 ) << 24 ) + 0 ) ) ) );

                return value;
            }
        }

        catch ( RecordStoreNotFoundException e ) {

            return fallback;
        }

        catch ( Exception e ) {

            return fallback;
        }

        finally {

            try {

                store.closeRecordStore();
            }

            catch ( Exception ignored ) { }
        }

        return fallback;
    }

    /**
     * Writes value big-endian to record 1 of the store named by id, creating the store or the
     * record as needed. Failures are silently dropped, so the setting simply isn't saved.
     */
    public static final void writeIntRecord( int id, int value ) {

        try {

            RecordStore store = 
            RecordStore.openRecordStore( String.valueOf( id ), true );

            byte[] record = new byte[4];
            record[3] = (byte)( value >>> 0 );
            record[2] = (byte)( value >>> 8 );
            record[1] = (byte)( value >>> 16 );
            record[0] = (byte)( value >>> 24 );

            if ( store.getNumRecords() == 0 ) {

                store.addRecord( record, 0, record.length );
            }

            else {

                store.setRecord( 1, record, 0, record.length );
            }

            store.closeRecordStore();
        }

        catch ( Exception e ) { }
    }

    /**
     * Replaces the music, closing any previous player. The new one loops forever (-1) and starts
     * only when the volume is above 0; setVolume starts it later. Any failure leaves the game
     * silent.
     */
    private final void playMusic( String name ) {

        try {

            if ( currentMusic == name ) {

                return;
            }

            currentMusic = name;

            if ( musicPlayer != null ) {

                musicPlayer.close();
            }

            if ( name != null ) {

                musicPlayer = 
                Manager.createPlayer( getClass().getResourceAsStream( name ), "audio/midi" );

                musicPlayer.setLoopCount( -1 );

                if ( volume > 0 ) {

                    startPlayback();
                }

            }

        }

        catch ( Exception e ) { }
    }

    private final void startPlayback() throws MediaException {

        // Calling start on a running player is skipped; the level is set on every call. The 0 to
        // 100 volume scale matches VolumeControl's range.
        if ( musicPlayer.getState() != Player.STARTED ) {

            musicPlayer.start();
        }

        volumeControl = 
            (VolumeControl) musicPlayer.getControl( 
            "VolumeControl" );
            
        if ( volumeControl != null ) {

            volumeControl.setLevel( volume );
        }
    }

    public final void setVolume( int level ) {

        this.volume = level;

        if ( musicPlayer != null ) {

            try {

                if ( level > 0 ) {

                    startPlayback();

                } else {

                    // A level of 0 stops the player instead of setting the volume to 0; a later
                    // non-zero level starts it again.
                    musicPlayer.stop();
                }

            }

            catch ( Exception e ) { }
        }
    }

    /**
     * Actions 1 and 5 move forward and 2 and 6 move back, wrapping around; actions 3 and 8 open
     * the selected place by its icon number. Offline, disabled entries are skipped: from index 0,
     * forward passes the Tavern and lands on index 2. Index 0 is always enabled, so the loop ends.
     * The result is always true.
     */
    public final boolean handleMenuKey( int keyCode, int action, BaseCanvas screen ) {

        switch ( action ) {

            case 1: 
            case 5: {

                do {

                    this.selectedIndex = ( this.selectedIndex + 1 ) % menuIcons.length;

                } while ( !this.loggedIn && ( !menuEnabled[ this.selectedIndex ] ) );

                return true;
            }

            case 2: 
            case 6: {

                do {

                    if ( this.selectedIndex == 0 ) {

                        this.selectedIndex = menuIcons.length - 1;

                    } else {

                        this.selectedIndex--;
                    }

                } while ( !this.loggedIn && ( !menuEnabled[ this.selectedIndex ] ) );

                return true;
            }

            case 3: 
            case 8: {

                NetMessage request = null;

                switch ( menuIcons[ this.selectedIndex ] ) {

                    case 0: {

                        // Gaming Den: online it opens the play menu; offline it offers 2 to 4
                        // local players (screen 24).
                        this.tournamentMode = false;

                        if ( this.loggedIn ) {

                            this.showPlayMenu( screen );

                        } else {

                            this.setScreen( screen, new MenuForm( 
                                24, "Play", 
                                toVector( new Object[] { 
                                    "2 Players", 
                                    "3 Players", "4 Players", 
                                    "Back" } ) ), false );

                        }

                        break;
                    }

                    case 1: {

                        Vector vector = 
                        toVector( new Object[] { 
                            this.mailInbox, 
                            "Write Mail", 
                            "Friend list", "Ban list", 
                            "Ranking", 
                            "Other products", 
                            "Wapsite", 
                            "Back" } );

                        this.setScreen( screen, new MenuForm( 29, 
                            "Tavern", vector ), false );

                        break;
                    }

                    case 2: {

                        Vector vector;

                        if ( this.loggedIn ) {

                            vector = toVector( new Object[] { "My stats", 
                                "Choose head", "Tell a friend", "Play Snake", 
                                "Back" } );

                        } else {

                            vector = toVector( new Object[] { "Play Snake", "Back" } );
                        }

                        this.setScreen( screen, new MenuForm( 29, 
                            "Your hideout", vector ), false );

                        break;
                    }

                    case 3: {

                        // Smut Shop: request 60; its reply opens the shop form (55).
                        request = new NetMessage( 
                        60, screen );

                        break;
                    }

                    case 4: {

                        if ( this.loggedIn ) {

                            request = new NetMessage( 
                            27, screen );

                        } else {

                            this.setScreen( screen, new DialogBox( 
                                29, "Game rules", 
                                "The object of the game is to have a higher point total than the other players without going over 21. Each ace counts as either 1 point or 11 points, Jacks/Queens/Kings count as 10 points each, and all other cards count as their number value." ), false );

                        }

                        break;
                    }

                    case 5: {

                        this.setScreen( screen, new DialogBox( 
                            100, "Credits", 
                            new StringBuffer().append( this.midlet.getAppProperty( "MIDlet-Name" ) ).append( "\n" ).append( 
                            this.midlet.getAppProperty( "MIDlet-Vendor" ) ).append( "\nVersion " ).append( 
                            this.midlet.getAppProperty( "MIDlet-Version" ) ).toString() ), false );

                        break;
                    }

                    case 6: {

                        // Sound: the same five-step cycle as the table menu, stored as record 1.
                        int level = 
                            ( this.volume + 25 ) % 125;

                        this.setVolume( level );
                        writeIntRecord( 1, level );
                        break;
                    }

                    case 7: {

                        // Totals are shown as amounts with Won or Lost, so cashResult -30 becomes
                        // formatMoney(30) followed by "Lost". The tournament line is only added
                        // online.
                        String results = new StringBuffer().append( "Your results:\n" ).append( 
                            BlackjackScreen.formatMoney( Math.abs( 
                            this.cashResult ) ) ).append( " " ).toString();

                        String message;

                        if ( this.cashResult < 0 ) {

                            message = new StringBuffer().append( 
                                results ).append( "Lost" ).toString();

                        } else {

                            message = new StringBuffer().append( 
                                results ).append( "Won" ).toString();

                        }

                        if ( this.loggedIn ) {

                            String tournament = new StringBuffer().append( 
                                message ).append( "\nTournament:\n" ).append( 
                                BlackjackScreen.formatMoney( Math.abs( 
                                this.tournamentResult ) ) ).append( " " ).toString();

                            if ( this.tournamentResult < 0 ) {

                                message = new StringBuffer().append( 
                                    tournament ).append( "Lost" ).toString();

                            } else {

                                message = new StringBuffer().append( 
                                    tournament ).append( "Won" ).toString();

                            }

                        }

                        // "Exit game" is handled as screen 57 in handleCommand.
                        this.setScreen( screen, new DialogBox( 
                            57, "Leaving Badaz", 
                            message, new String[] { "Exit game", 
                            "Back" } ), false );

                        break;
                    }

                    case 8: {

                        // Tournament: request 38 fetches the tournament menu. The flag is set
                        // first so that tables opened from it are tournament tables.
                        this.tournamentMode = true;
                        request = new NetMessage( 
                            38, screen );

                        break;
                    }
                }

                this.refreshMenu();

                if ( request != null ) {

                    this.pushScreen( screen, request );
                }

                return true;
            }
        }

        return true;
    }

    /**
     * Offline-style goblin tables are offered only outside tournaments. The private/custom entry
     * is matched by label in the generic form handler.
     */
    private final void showPlayMenu( BaseCanvas screen ) {

        Vector vector = new Vector();

        if ( !this.tournamentMode ) {

            MenuItem goblinTable;
            ( goblinTable = new MenuItem( "Goblin table" ) ).subtitle = "Singleplayer";
            vector.addElement( goblinTable );
        }

        MenuItem publicTable;
        ( publicTable = new MenuItem( "Public table" ) ).subtitle = "Multiplayer";
        vector.addElement( publicTable );

        MenuItem privateTable;
        ( privateTable = new MenuItem( 
            this.tournamentMode ? "Custom table" : 
            "Private table", null, "Multiplayer" ) ).subtitle = "Multiplayer";

        vector.addElement( privateTable );
        vector.addElement( "Back" );
        this.setScreen( screen, new MenuForm( 29, 
            "Play", vector ), false );

    }

    /**
     * Draws the town screen: background, sound indicator, bouncing selected icon and a centred
     * label box. It draws nothing while no town image is loaded, and the active flag is not read.
     */
    public final void paintMenuBar( Graphics graphics, boolean active ) {

        Image town;

        if ( ( town = this.townImage ) == null ) {

            return;
        }
        
        graphics.drawImage( town, 0, 0, 20 );

        // sound icon with volume bars
        int iconX = menuPositions[6][0];
        // The speaker sits 22 pixels below the sound entry's position and is drawn in a highlight
        // colour while that entry is selected.
        int iconY = menuPositions[6][1] + 9 + 13;
        graphics.setColor( ( menuIcons[ this.selectedIndex ] == 6 ) 
            ? 16777215 : 8421504 );

        for ( int bar = 0; bar <= 4; bar++ ) {

            // Five vertical lines widen from the centre to form the speaker cone.
            graphics.drawLine( iconX + bar, iconY + Math.min( 4 - bar, 3 ), 
            iconX + bar, iconY + Math.max( 4 + bar, 5 ) );

            // One filled bar for each 25 % of volume: at 75, bars 0 to 2 are drawn with heights 2,
            // 4 and 6, each starting 3 pixels further right.
            if ( bar < this.volume / 25 ) {

                graphics.fillRect( iconX + 6 + ( bar * 3 ), iconY + 6 - ( bar * 2 ), 2, ( bar * 2 ) + 2 );
            }
        }

        // At 0 volume two diagonal lines cross out the speaker.
        if ( this.volume == 0 ) {

            graphics.setColor( ( menuIcons[ this.selectedIndex ] == 6 ) 
                ? 16777215 : 16711680 );

            graphics.drawLine( iconX - 1, iconY - 1, iconX + 9, iconY + 9 );
            graphics.drawLine( iconX - 1, iconY + 9, iconX + 9, iconY - 1 );
        }

        this.animFrame++;

        int bounceY = menuPositions[ menuIcons[ this.selectedIndex ] ][1] + 2 * ( this.animFrame % 5 );

        // The clip shows a 13x14 window of the items image at the icon's position, moved down by
        // the bounce; the clip is then reset to the full layout.
        graphics.setClip( menuPositions[ menuIcons[ this.selectedIndex ] ][0], bounceY, 13, 14 );
        graphics.drawImage( MenuForm.itemsImage, menuPositions[ menuIcons[ this.selectedIndex ] ][0] - 28, bounceY, 20 );
        graphics.setClip( 0, 0, 176, 204 );

        String label = menuLabels[ this.selectedIndex ];

        if ( menuIcons[ this.selectedIndex ] == 6 ) {

            label = new StringBuffer().append( label ).append( ": " ).append( this.volume ).append( 
                "%" ).toString();
        }

        int boxY = 2;
        int boxWidth = menuFont.stringWidth( label ) + 7;
        graphics.setColor( 16777215 );

        int height = menuFont.getHeight();

        // A label box next to an icon at y ≤ 2 would cover it, so the box moves below the icon.
        if ( menuPositions[ menuIcons[ this.selectedIndex ] ][1] <= 2 ) {

            boxY = menuPositions[ menuIcons[ this.selectedIndex ] ][1] + 14 + 16;
        }

        // The box is centred on x = 88, the middle of the 176-pixel layout, and is 7 pixels wider
        // than the text.
        graphics.fillRect( 88 - ( boxWidth >> 1 ), boxY, boxWidth, height + 3 );

        graphics.setColor( 0 );
        graphics.drawRect( 88 - ( boxWidth >> 1 ), boxY, boxWidth, height + 3 );

        graphics.setFont( menuFont );
        // Anchor 17 is TOP|HCENTER, centring the text at x = 88.
        graphics.drawString( label, 
        88, boxY + 2, 17 );
    }

    public final void onSuspend() {

        super.onSuspend();

        // Dropping the pending request and waking every waiter lets the wait in handleResponse end
        // and find nothing to send.
        synchronized ( this.lock ) {

            pendingMessage = null;
            this.lock.notifyAll();
        }
    }

    public final void commandAction( Command command, 
        Displayable displayable ) {

        synchronized ( this ) {

            // Only commands from the mail box count, and only while it is on screen in place of
            // this canvas.
            if ( ( displayable == messageBox && 
                Display.getDisplay( 
                this.midlet ).getCurrent() != this ) ) {

                if ( command == sendCommand ) {

                    NetMessage mail;
                    ( mail = new NetMessage( 
                    53, returnScreen ) ).putString( 2, messageBox.getString() );
                    mail.putString( 1, messageBox.getTitle() );
                    this.pushScreen( returnScreen, mail );
                }

                // Both Send and Cancel return the display to the game canvas.
                Display.getDisplay( 
                this.midlet ).setCurrent( this );
            }
        }
    }

    private final void showTextBox( String title, BaseCanvas screen ) {

        // Mail text is limited to 200 characters of any kind; commandAction picks up Send and
        // Cancel from this box.
        messageBox = 
        new TextBox( title, null, 200, TextField.ANY );

        messageBox.addCommand( sendCommand );
        messageBox.addCommand( cancelCommand );
        messageBox.setCommandListener( this );
        this.returnScreen = screen;

        Display.getDisplay( 
        this.midlet ).setCurrent( messageBox );
    }
}
