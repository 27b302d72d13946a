import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BlackjackScreen extends BaseCanvas implements CommandListener {
    private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private byte[][] hands;
    private final String[] playerNames;
    private int[] playerHeads;
    private int roundCount;
    private static int autoPlay = 1;
    private boolean cursorBlink;
    private static final int[][] cardPositions = {{60, 112}, {12, 96}, {100, 80}, {140, 96}};
    public static final int[] symbolCodes = {
            /* 0 */ -1,
            /* 1 */ 0,
            /* 2 */ 1,
            /* 3 */ 2,
            /* 4 */ 3,
            /* 5 */ 4,
            /* 6 */ 5,
            /* 7 */ 6,
            /* 8 */ 8,
            /* 9 */ 9,
            /* 10 */ 10,
            /* 11 */ 11,
            /* 12 */ 12,
            /* 13 */ 18,
            /* 14 */ 19,
            /* 15 */ 20,
            /* 16 */ 21,
            /* 17 */ 22,
            /* 18 */ 23,
            /* 19 */ 24,
            /* 20 */ 25,
            /* 21 */ 28,
            /* 22 */ 29,
            /* 23 */ 30,
            /* 24 */ 31,
            /* 25 */ 32,
            /* 26 */ 33,
            /* 27 */ 34,
            /* 28 */ 35,
            /* 29 */ 36,
            /* 30 */ 37,
            /* 31 */ 38
    };
    public int balance = 0;
    private GameListener listener;
    private final boolean[] actionEnabled = {true, true, true};
    private String[] menuItems = {"1:Hit", "2:Stand", "3:Menu"};
    private int state;
    public int seat = 0;
    private boolean cheatUsed = false;
    private byte cardIndex = 0;
    private boolean holeRevealed = false;
    private boolean standing = false;
    private BadazGame host;
    private String potText;
    private Vector logLines = new Vector();
    private long lastLogTime = System.currentTimeMillis();
    private DialogBox resultScreen = null;
    private int chips = 0;
    private int menuCursor = 0;
    private int menuWidth;
    private static final int buttonHeight = (BaseCanvas.font.getHeight() + 4);
    private Random random = new Random();
    public int turnTimeMs = 1;
    private int menuScroll;
    private long turnStart;
    private Image background;
    private static final int[][] labelPositions = {{4, 146}, {4, 12}, {172, 12}, {172, 146}};
    private byte[] headData;
    private Image headImage;
    private int flashPhase = 0;
    private TextBox chatBox;
    private Vector chatHistory = new Vector();
    private DialogBox chatDialog;
    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    private static final Command sendCommand = new Command("Send", Command.OK, 1);
    private Image cardSheet;
    private byte[] cardData;
    public int stake;

    public BlackjackScreen(int screenId, BadazGame host, GameListener listener) {
        super(screenId);
        this.hands = new byte[4][];
        this.playerNames = new String[4];
        this.playerHeads = new int[4];
        this.roundCount = 0;
        this.state = 1;
        this.host = host;
        background = GameCanvas.loadImage("gameboard");
        this.listener = listener;
        cardSheet = GameCanvas.loadImage("cards2");
        cardData = host.loadData(0);
        host.loadData(2);
        if (Component.symbolImage == null) {
            Component.symbolImage = GameCanvas.loadImage("symb");
        }
        headImage = GameCanvas.loadImage("");
        headData = host.loadData(3);
        super.limit = 300;
        autoPlay = BadazGame.readIntRecord(3, autoPlay);
        updateMenu();
    }

    public final static int toggleAutoPlay() {
        autoPlay = autoPlay == 1 ? 0 : 1;
        BadazGame.writeIntRecord(3, autoPlay);
        return autoPlay;
    }

    public final void nextRound() {
        state = 1;
        listener.nextRound(seat);
    }

    public final void pressButton(int index) {
        synchronized (this) {
            if (index < menuItems.length) {
                if (actionEnabled[index]) {
                    String label = menuItems[index];
                    if (state == 2 || state == 3) {
                        if (label == "1:Hit") {
                            hit();
                        } else if (label == "2:Stand") {
                            stand();
                        } else if (label == "1:Cheat" && !cheatUsed) {
                            useCheat();
                        } else if (label == "3:Menu") {
                            String autoLabel = new StringBuffer().append("Autowatch ").append(autoPlay == 1 ? "on" : "off").toString();
                            Vector items = BadazGame.toVector(new Object[]{autoLabel, new StringBuffer().append("").append(host.volume).append("%").toString(), "Game rules", "Leave table", "Back"});
                            if (host.loggedIn) {
                                items.insertElementAt("0:Chat", 0);
                                items.insertElementAt("Add to friendlist", 4);
                            }
                            MenuForm menu = new MenuForm(10, "3:Menu", items);
                            menu.closable = false;
                            menu.limit = super.limit;
                            host.setScreen(this, menu, false);
                            host.refresh();
                        } else if (label != "1:Game results") {
                            return;
                        } else {
                            DialogBox results;
                            if ((results = this.resultScreen) != null) {
                                this.resultScreen = null;
                                host.setScreen(this, results, false);
                                host.refresh();
                            }
                        }
                        updateMenu();
                    }
                }
            }
        }
    }

    private final void useCheat() {
        if (!cheatUsed) {
            cheatUsed = true;
            hands[seat][0] = hands[seat][5];
            listener.cheat(seat);
        }
        checkHand();
        updateMenu();
        if (!actionEnabled[0] && autoPlay == 1) {
            stand();
        }
    }

    private final void hit() {
        listener.hit(seat, cardIndex);
        cardIndex++;
        checkHand();
        updateMenu();
        if (!actionEnabled[0] && autoPlay == 1) {
            stand();
        }
    }

    private final int countPlayers() {
        int count = 0;
        for (byte slot = 0; slot < playerNames.length; slot++) {
            if (playerNames[slot] != null) {
                count++;
            }
        }
        return count;
    }

    private final void stand() {
        if (cardIndex != 3) {
            hands[seat][cardIndex + 2] = 0;
        }
        standing = true;
        holeRevealed = true;
        updateMenu();
        if (!cheatUsed && countPlayers() > 1) {
            if (autoPlay != 1 && countPlayers() != 2) {
                Vector options = new Vector();
                byte target = 0;
                for (int slot = 0; slot < 4; slot++) {
                    if (playerNames[slot] != null && slot != seat) {
                        target = (byte) slot;
                        options.addElement(new MenuItem(new StringBuffer().append('\u000b').append((char) symbolCodes[playerHeads[slot]]).append(" ").append(playerNames[slot]).toString(), new Integer(slot)));
                    }
                }
                if (options.size() == 1) {
                    listener.watch((byte) seat, cardIndex, target);
                } else {
                    MenuForm dialog = new MenuForm(60, "Watch", options);
                    dialog.closable = false;
                    dialog.limit = super.limit;
                    host.setScreen(this, dialog, false);
                }
                return;
            }
            // Pick a random other seated player to watch
            Vector options = new Vector();
            for (byte slot = 0; slot < playerNames.length; slot++) {
                if (playerNames[slot] != null && slot != seat) {
                    options.addElement(new Byte(slot));
                }
            }
            if (options.size() > 0) {
                Byte target = (Byte) options.elementAt(Math.abs(random.nextInt()) % options.size());
                listener.watch((byte) seat, cardIndex, target.byteValue());
            }
            return;
        }
        listener.setStop(seat, cardIndex);
    }

    public final boolean handleKey(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM1) {
            pressButton(0);
            return true;
        } else if (keyCode == Canvas.KEY_NUM2) {
            pressButton(1);
            return true;
        } else if (keyCode == Canvas.KEY_NUM3) {
            pressButton(2);
            return true;
        } else {
            if (state == 2 && keyCode == Canvas.KEY_NUM0) {
                openChat();
                return true;
            }
            switch (state) {
                case 2:
                    switch (gameAction) {
                        case 2:
                        case 5:
                            if (menuItems != null) {
                                menuCursor = (gameAction != 5 ? -1 : 1) + menuCursor + menuItems.length;
                                menuCursor %= menuItems.length;
                                for (int tries = 0; !actionEnabled[menuCursor] && tries < menuItems.length; tries++) {
                                    if (gameAction == 5) {
                                        menuCursor = (menuCursor + 1) % menuItems.length;
                                    } else {
                                        menuCursor--;
                                        if (menuCursor < 0) {
                                            menuCursor = menuItems.length - 1;
                                        }
                                    }
                                }
                            }
                            break;
                        case 3:
                        case 8:
                            if (menuItems != null) {
                                pressButton(menuCursor);
                            }
                            break;
                        case 4:
                            if (host.loggedIn) {
                                openChatBox();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    if (menuItems != null) {
                        switch (gameAction) {
                            case 3:
                            case 8:
                                pressButton(menuCursor);
                                break;
                        }
                    }
                    break;
            }
            return true;
        }
    }

    public final void paint(Graphics g, boolean isFocused) {
        g.setFont(smallFont);
        g.setColor(5736257);
        g.fillRect(0, 0, 176, 204);
        g.setClip(0, 0, 0, 0);
        g.drawImage(this.background, 0, 0, 20);
        g.setClip(0, 0, 176, 176);
        g.drawImage(this.background, 0, 0, 20);
        for (int row = 176; row < 204; row++) {
            g.setClip(0, row, 176, 1);
            g.drawImage(this.background, 0, row - 176 + 1, 20);
        }
        g.setClip(0, 0, 176, 204);
        switch (this.state) {
            case 2:
            case 3:
                drawMenu(g, isFocused);
                drawTimer(g);
                drawHands(g);
                drawStatus(g);
                break;
            case 1:
                drawMenu(g, isFocused);
                break;
        }
        drawLog(g);
    }

    private final void drawStatus(Graphics g) {
        g.setClip(0, 0, 176, 204);
        g.setColor(16777215);
        String label = new StringBuffer().append(this.playerNames[this.seat]).append(":").toString();
        MenuForm.drawText(g, new StringBuffer().append(label).append(formatMoney(Math.abs(this.chips))).toString(), 3, 162, 170, BaseCanvas.font);
        MenuForm.drawText(g, new StringBuffer().append('\u0002').append(this.potText).toString(), 3, 162, 170, BaseCanvas.font);
    }

    private final void updateMenu() {
        if (this.state == 3) {
            this.menuCursor = 0;
            this.menuItems = new String[]{"1:Game results"};
            this.actionEnabled[0] = true;
        } else if (this.state == 2) {
            if (menuItems.length == 1) {
                this.menuItems = new String[]{"1:Hit", "2:Stand", "3:Menu"};
            }
            if (this.standing) {
                this.actionEnabled[0] = false;
                this.actionEnabled[1] = false;
            } else {
                this.actionEnabled[1] = true;
                int total = CardRules.handValue(this.hands[this.seat], 0, this.cardIndex + 2);
                this.menuItems[0] = "1:Hit";
                if (total > 21) {
                    if (this.cheatUsed) {
                        this.actionEnabled[0] = false;
                    } else {
                        this.menuItems[0] = "1:Cheat";
                        this.actionEnabled[0] = true;
                    }
                } else if (total == 21) {
                    this.actionEnabled[0] = false;
                }
                if (this.actionEnabled[0] && this.menuItems[0] == "1:Hit") {
                    this.actionEnabled[0] = this.cardIndex != 3;
                }
            }
        }
        this.menuCursor = Math.min(this.menuItems.length - 1, this.menuCursor);
        for (int i = 0; !this.actionEnabled[this.menuCursor] && i < this.menuItems.length; i++) {
            this.menuCursor++;
            this.menuCursor %= this.menuItems.length;
        }
        int width = this.menuItems.length << 2;
        for (int j = 0; j < this.menuItems.length; j++) {
            width += BaseCanvas.font.stringWidth(this.menuItems[j]);
        }
        this.menuWidth = width;
    }

    private final void drawTimer(Graphics g) {
        g.setClip(0, 0, 176, 204);
        if (!this.standing && !this.holeRevealed) {
            int barWidth;
            if (this.state == 3) {
                barWidth = 114;
            } else {
                int elapsed;
                if ((elapsed = (int) (System.currentTimeMillis() - this.turnStart)) > this.turnTimeMs) {
                    elapsed = this.turnTimeMs;
                }
                barWidth = (elapsed * 114) / this.turnTimeMs;
            }
            g.setColor(0);
            g.fillRect(149 - barWidth, 3, barWidth, 5);
            return;
        }
        g.setColor(0);
        flashPhase = (flashPhase + 1) % 20;
        g.setClip(35, 3, 114, 5);
        for (int x = (35 + flashPhase) - 10; x < 149; x += 20) {
            g.fillRect(x, 3, 10, 5);
        }
        g.setClip(0, 0, 176, 204);
    }

    private final void drawMenu(Graphics g, boolean isFocused) {
        int x = 0;
        int menuTop = 204 - buttonHeight;
        String[] labels;
        if ((labels = this.menuItems) != null) {
            int selected = Math.min(this.menuCursor, labels.length);
            g.setFont(BaseCanvas.font);
            g.setClip(3, menuTop, 170, buttonHeight);
            int x2 = 0;
            if (this.menuWidth < 172) {
                x = 2 + (172 - this.menuWidth >> 1);
            } else if (selected != 0) {
                // Scroll so that the selected button stays inside the visible strip
                for (int i = 0; i < selected; i++) {
                    x2 += BaseCanvas.font.stringWidth(labels[i]) + 4;
                }
                if (this.menuScroll + x2 < 12) {
                    this.menuScroll = 12 - x2;
                } else if ((this.menuScroll + x2) + BaseCanvas.font.stringWidth(labels[selected]) > 164) {
                    this.menuScroll = 160 - x2;
                    this.menuScroll -= BaseCanvas.font.stringWidth(labels[selected]);
                }
                x = 4 + this.menuScroll;
            } else {
                x = 4;
            }
            for (int i2 = 0; i2 < labels.length; i2++) {
                int w = BaseCanvas.font.stringWidth(labels[i2]) + 1;
                int fill;
                int topEdge;
                int bottomEdge;
                int textColor;
                if (selected == i2) {
                    fill = 7706185;
                    topEdge = bottomEdge = (this.cursorBlink = !this.cursorBlink) && isFocused ? 16777215 : 0;
                    if (!this.actionEnabled[i2]) {
                        textColor = 2105376;
                    } else {
                        textColor = 12968887;
                    }
                } else {
                    fill = 1457686;
                    topEdge = 1212459;
                    bottomEdge = 1127189;
                    if (!this.actionEnabled[i2]) {
                        textColor = 2105376;
                    } else {
                        textColor = 10470773;
                    }
                }
                g.setColor(fill);
                g.fillRect(x - 1, menuTop + 3, w, BaseCanvas.font.getHeight());
                g.setColor(topEdge);
                g.drawLine(x - 2, menuTop + 2, (x + w) - 1, menuTop + 2);
                g.drawLine(x - 2, menuTop + 2, x - 2, (menuTop + buttonHeight) - 2);
                g.setColor(bottomEdge);
                g.drawLine(x - 2, (menuTop + buttonHeight) - 2, (x + w) - 1, (menuTop + buttonHeight) - 2);
                g.drawLine((x + w) - 1, menuTop + 2, (x + w) - 1, (menuTop + buttonHeight) - 2);
                g.setColor(textColor);
                g.drawString(labels[i2], x, menuTop + 3, 20);
                x += w + 3;
            }
        }
    }

    public final String describePlayers() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("Players:\n");
        for (int seatIndex = 0; seatIndex < 4; seatIndex++) {
            appendPlayer(buffer, seatIndex, true);
        }
        return buffer.toString();
    }

    private final void checkHand() {
        int i = this.holeRevealed ? this.cardIndex + 3 : this.cardIndex + 2;
        int total;
        if ((total = CardRules.handValue(this.hands[this.seat], 0, i)) == 21) {
            addLogMessage("BLACKJACK!!!", true);
            BaseCanvas.vibrate(Display.getDisplay(GameCanvas.midlet), 300);
            return;
        }
        if (total > 21) {
            addLogMessage("BUST!", true);
        }
    }

    private final void drawHands(Graphics g) {
        g.setFont(BaseCanvas.font);
        int index = 0;
        int seatIndex = this.seat;
        while (index < 4) {
            if (this.playerNames[seatIndex] != null) {
                byte[] cardArr = this.hands[seatIndex];
                int[] pos = cardPositions[index];
                int i2 = (this.holeRevealed && seatIndex == this.seat && this.cardIndex != 3) ? this.cardIndex + 3 : this.cardIndex + 2;
                int last;
                for (last = Math.min(cardArr.length, i2) - 1; cardArr[last] == 0; last--) {

                }
                g.setFont(smallFont);
                if (this.state == 3 || seatIndex == this.seat) {
                    int total = CardRules.handValue(this.hands[seatIndex], 0, i2);
                    int tx = pos[0] + 16;
                    int ty = (pos[1] - (last * 16)) + 3;
                    ty--;
                    String totalStr = String.valueOf(total);
                    g.setColor(0);
                    g.drawString(totalStr, tx - 1, ty, 33);
                    g.drawString(totalStr, tx + 1, ty, 33);
                    g.drawString(totalStr, tx, ty - 1, 33);
                    g.drawString(totalStr, tx, ty + 1, 33);
                    if (total != 21) {
                        if (total > 21) {
                            g.setColor(15820135);
                        } else {
                            g.setColor(16777215);
                        }
                    } else {
                        g.setColor(10092390);
                    }
                    g.drawString(totalStr, tx, ty, 33);
                }
                while (last >= 0) {
                    if (last != 0 && cardArr[last] <= 0) {
                        last--;
                    } else {
                        if (seatIndex != this.seat && last == 0 && this.state == 2) {
                            drawCard(g, (byte) 0, pos[0], pos[1]);
                        } else {
                            drawCard(g, cardArr[last], pos[0], pos[1] - (last * 16));
                        }
                        last--;
                    }
                }
                g.setFont(BaseCanvas.font);
                int[] namePos = labelPositions[index];
                int nameAlign = index < 2 ? 0 : 2;
                if (this.cardIndex > 0 || !this.cursorBlink || seatIndex != this.seat || this.roundCount > 0) {
                    BaseCanvas.drawFrame(g, this.headImage, this.headData, this.playerHeads[seatIndex], namePos[0], namePos[1], nameAlign, 20);
                }
                String nameStr = this.playerNames[seatIndex];
                while (!(BaseCanvas.font.stringWidth(nameStr) + Math.min(namePos[0], Math.abs(176 - namePos[0])) + 15 < 88)) {
                    nameStr = nameStr.substring(0, nameStr.length() - 1);
                }
                int offset = -15 - BaseCanvas.font.stringWidth(nameStr);
                int nameX = index < 2 ? 15 : offset;
                g.setColor(0);
                g.drawString(nameStr, namePos[0] + nameX + 1, namePos[1] + 1, 20);
                g.setColor(16777215);
                g.drawString(nameStr, namePos[0] + nameX, namePos[1], 20);
            }
            index++;
            seatIndex = (seatIndex + 1) % 4;
        }
    }

    private final void drawLog(Graphics g) {
        int lineHeight = g.getFont().getHeight() + 1;
        int i = 0;
        while (i < this.logLines.size()) {
            try {
                String line = (String) this.logLines.elementAt(i);
                int y = (162 - ((this.logLines.size() - i) - 1) * lineHeight);
                g.setColor(1052688);
                g.fillRect(2, y, 172, lineHeight);
                g.setColor(16777215);
                g.setClip(2, y + 1, 172, lineHeight);
                MenuForm.drawText(g, line, 2, y + 1, 172, BaseCanvas.font);
                g.setClip(0, 0, 176, 204);
                i++;
            } catch (ArrayIndexOutOfBoundsException e) {
                return;
            }
        }
    }

    public final void update() {
        switch (this.state) {
            case 2:
                if (!this.standing && System.currentTimeMillis() - this.turnStart > this.turnTimeMs) {
                    addLogMessage("Autostand", true);
                    stand();
                }
                break;
            case 3:
                if ((System.currentTimeMillis() - this.turnStart > this.turnTimeMs) && this.resultScreen != null) {
                    pressButton(0);
                }
                break;
        }
        if (this.logLines.size() > 0 && System.currentTimeMillis() - this.lastLogTime > 3500) {
            this.logLines.removeElementAt(0);
            this.lastLogTime = System.currentTimeMillis();
        }
        refresh();
    }

    public final void removeSeat(int seatIndex) {
        if (this.playerNames[seatIndex] != null) {
            if (this.state == 2) {
                addLogMessage(new StringBuffer().append(this.playerNames[seatIndex]).append(" ").append("left").toString(), true);
            }
            this.playerNames[seatIndex] = null;
        }
    }

    public final void setPlayer(String name, int seatIndex, int head) {
        if (name.equals(this.playerNames[seatIndex])) {
            return;
        }
        this.playerNames[seatIndex] = name;
        this.playerHeads[seatIndex] = head;
    }

    public final void addLogMessage(String message, boolean isSystem) {
        String line;
        if (!isSystem) {
            DialogBox dialog = this.chatDialog;
            this.chatHistory.insertElementAt(message, 0);
            if (this.chatHistory.size() > 5) {
                this.chatHistory.setSize(5);
            }
            if (dialog != null) {
                dialog.setText(chatText());
            }
            line = new StringBuffer().append("").append(message).toString();
        } else {
            line = new StringBuffer().append("").append(message).toString();
        }
        if (this.logLines.size() == 0) {
            this.lastLogTime = System.currentTimeMillis();
        }
        this.logLines.addElement(line);
        refresh();
    }

    public final void startGame(byte[][] hands, int turnTime, int pot, int chips) {
        this.balance -= this.stake;
        this.chips = chips;
        this.turnTimeMs = turnTime;
        this.turnStart = System.currentTimeMillis();
        this.cheatUsed = false;
        this.standing = false;
        this.cardIndex = 0;
        this.holeRevealed = false;
        this.potText = String.valueOf(pot);
        this.state = 2;
        this.hands = hands;
        this.logLines.setSize(0);
        addLogMessage("New Game started", true);
        dealCard((byte) 0, null, turnTime);
        this.host.goBack(null);
        this.host.refresh();
        checkHand();
        if (!(this.actionEnabled[0] || autoPlay != 1)) {
            stand();
        }
    }

    public final void dealCard(byte round, byte[] dealtCards, int turnTime) {
        this.turnTimeMs = turnTime;
        this.turnStart = System.currentTimeMillis();
        if (round != 0) {
            for (int i = 0; i < 4; i++) {
                this.hands[i][round + 1] = dealtCards[i];
            }
        }
        updateMenu();
        refresh();
    }

    public final void endRound(byte[][] finalHands, Vector winners, int gift, Vector catches) {
        if (Display.getDisplay(GameCanvas.midlet).getCurrent() != this.host) {
            Display.getDisplay(GameCanvas.midlet).setCurrent(this.host);
        }
        String title = "Round over";
        this.cardIndex = 3;
        this.roundCount++;
        this.standing = true;
        this.state = 3;
        this.turnStart = System.currentTimeMillis();
        String resultTitle = "Game results";
        StringBuffer buffer = new StringBuffer();
        if (winners.size() == 0) {
            buffer.append("No winner could be found so the pot is transferred to the next round.\n");
        } else {
            int winner = ((Integer) winners.elementAt(0)).intValue();
            buffer.append("Winner:\n");
            title = new StringBuffer().append("Winner: ").append(appendPlayer(new StringBuffer(), winner, false)).toString();
            if (winner == this.seat) {
                buffer.append(new StringBuffer().append('\u000b').append((char) symbolCodes[playerHeads[winner]]).append(" ").toString());
                buffer.append("YOU WIN!\n");
                this.balance += gift;
            } else {
                appendPlayer(buffer, winner, true);
            }
        }
        buffer.append('\n');
        if (catches.size() > 0) {
            buffer.append("");
            for (int i = 0; i < catches.size(); i++) {
                byte[] catchPair = (byte[]) catches.elementAt(i);
                appendPlayer(buffer, catchPair[0], false);
                buffer.append(" caught ");
                appendPlayer(buffer, catchPair[1], true);
            }
            buffer.append('\n');
        }
        buffer.append("");
        if (this.balance < 0) {
            buffer.append("Lost");
        } else {
            buffer.append("Won");
        }
        buffer.append(":\n");
        buffer.append("");
        buffer.append(formatMoney(Math.abs(this.balance)));
        this.hands = finalHands;
        this.resultScreen = new DialogBox(40, resultTitle, buffer.toString(), new String[]{"1:Next round", "Leave table"});
        this.resultScreen.closable = false;
        this.resultScreen.limit = super.limit;
        this.resultScreen.modal = true;
        this.logLines.setSize(0);
        addLogMessage(title, true);
        updateMenu();
        refresh();
        BaseCanvas.vibrate(Display.getDisplay(GameCanvas.midlet), 300);
    }

    private final String appendPlayer(StringBuffer sb, int seatIndex, boolean addNewline) {
        if (this.playerNames[seatIndex] != null) {
            sb.append(new StringBuffer().append('\u000b').append((char) symbolCodes[this.playerHeads[seatIndex]]).append(" ").append(this.playerNames[seatIndex]).toString());
        }
        if (addNewline) {
            sb.append("\n");
        }
        return sb.toString();
    }

    public final void openChat() {
        String[] options = {"0:Write", "Back"};
        this.chatDialog = new DialogBox(41, "Chat", "", options);
        this.chatDialog.setText(chatText());
        this.host.setScreen(null, this.chatDialog, false);
        this.host.refresh();
    }

    public final void closeChat() {
        this.host.goBack(null);
        this.chatDialog = null;
    }

    private final String chatText() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("");
        if (this.chatHistory.size() == 0) {
            buffer.append("No messages!");
        }
        for (int i = 0; i < this.chatHistory.size(); i++) {
            buffer.append((String) this.chatHistory.elementAt(i));
            if (i + 1 < this.chatHistory.size()) {
                buffer.append('\n');
            }
        }
        return buffer.toString();
    }

    public final void openChatBox() {
        this.chatBox = new TextBox("Chat", null, 120, TextField.ANY);
        this.chatBox.addCommand(sendCommand);
        this.chatBox.addCommand(cancelCommand);
        this.chatBox.setCommandListener(this);
        Display.getDisplay(GameCanvas.midlet).setCurrent(this.chatBox);
    }

    public final void commandAction(Command command, Displayable displayable) {
        synchronized (this) {
            if (this.chatBox != null) {
                if (command == sendCommand) {
                    String text = this.chatBox.getString();
                    this.listener.onMessage(this.seat, text);
                    this.host.goBack(this.chatDialog);
                    this.host.refresh();
                    this.chatDialog = null;
                }
                this.chatBox = null;
                Display.getDisplay(GameCanvas.midlet).setCurrent(this.host);
                refresh();
            }
        }
    }

    public final void drawCard(Graphics g, byte card, int x, int y) {
        int frame = 0;
        int rank = CardRules.rankOf(card);
        int suit = CardRules.suitOf(card);
        if (rank == 12) {
            switch (suit) {
                case 0:
                    frame = 14;
                    break;
                case 1:
                    frame = 15;
                    break;
                case 2:
                    frame = 16;
                    break;
                case 3:
                    frame = 17;
                    break;
            }
        } else {
            switch (suit) {
                case 0:
                    if (rank != 0) {
                        frame = 18;
                        break;
                    }
                    break;
                case 1:
                    frame = 19;
                    break;
                case 2:
                    frame = 20;
                    break;
                case 3:
                    frame = 21;
                    break;
            }
        }
        BaseCanvas.drawFrame(g, this.cardSheet, this.cardData, frame, x, y, 0, 20);
        if (!(rank == 0 || rank == 12)) {
            BaseCanvas.drawFrame(g, this.cardSheet, this.cardData, rank, x + 3, y + 4, 0, 20);
        }
    }

    public final void autoStand(byte stopCard) {
        if (stopCard == -1 || this.standing) {
            return;
        }
        this.hands[this.seat][stopCard + 2] = 0;
        this.holeRevealed = true;
        this.standing = true;
        addLogMessage("Autostand", true);
        updateMenu();
    }

    public final void showFriendMenu(BaseCanvas parent) {
        Vector names = new Vector();
        for (int i = 0; i < playerNames.length; i++) {
            if (i != this.seat && this.playerNames[i] != null) {
                names.addElement(this.playerNames[i]);
            }
        }
        names.addElement("Back");
        this.host.setScreen(parent, new MenuForm(10, "Add to friendlist", names), false);
    }

    public static final String formatMoney(int amount) {
        return new StringBuffer().append("").append(String.valueOf(amount / 10)).append(" ").append('\u000b').append('\u001a').append(" ").append(String.valueOf(amount % 10)).toString();
    }

    public final void sendChoice(int choice) {
        this.listener.watch((byte) this.seat, this.cardIndex, choice);
    }
}
