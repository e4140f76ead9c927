import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Manages the high score table for the game.
 *
 * <p>Persists scores to the "ml" record and, when the game is online,
 * exchanges account data, statistics and leaderboards with the scoring
 * server via HTTP POST requests carrying DataOutputStream encoded fields.</p>
 *
 * <p>When the game is not online, the class operates in offline mode and
 * keeps a local top-5 table with player names.</p>
 */
public final class ScoreSync implements GameCallbacks, Runnable {

    // --- Static shared state ---

    private static Navigator screen;

    private static DisplayHost displayHost;

    private static GameMIDlet midlet;

    /**
     * Commands currently added to the display. They are removed before being replaced.
     */
    private static Command[] activeCommands;

    /** True when the current selection was confirmed. */
    private static boolean confirmPressed;

    /** Level definitions as text ids: levelDefinitions[levelIndex] = {labelKey, col1, col2, ...}. */
    private static int[][] levelDefinitions;

    /** Local score table: scoreTable[level][slot][column]. */
    private static int[][][] scoreTable;

    /**
     * Integer state variables:
     * [0]=level count, [1]=score columns per level,
     * [2]..[5]=values read with the leaderboard,
     * [6]=statistics reports counter, [7]=count of level -1 scores,
     * [8]=sum of level -1 scores, [9]=pending network request,
     * [12]=server result code, [13]=selected level,
     * [14]=prompt text id, [15]=state shown after a notice,
     * [16]=menu index passed back to the navigator,
     * [17]=state requested by the screen's command,
     * [18]=state currently shown, [19]=requested state,
     * [20]=pending screen change,
     * [21]/[22]=first and last level of the leaderboard request
     */
    private static int[] state;

    /** String state variables. */
    private static String[] texts;

    /** Background thread reference. */
    private static Thread worker;

    /** When true, the notice screen offers no back command. */
    private static boolean confirmOnly;

    /** True when only local scores are shown; false once a leaderboard was loaded. */
    private static boolean showLocalScores = true;

    /** True when the next requested screen may be built. */
    private static boolean menuApplied = true;

    /** Remote score data loaded from network. */
    private static String[][][] remoteTable;

    /** Metadata: [level][0]=rows, [1]=columns, [2] and [3]=values shown with text 95. */
    private static int[][] remoteMeta;

    /** Player names (offline mode only). */
    private static String[][] playerNames = null;

    /** Temporary buffer for score transfer (offline mode). */
    private static int[] offlineScore;

    /** Player rank in top 5 (offline mode). */
    private static int rank;

    /** Whether to show the rank message (offline mode). */
    private static boolean showRankMessage;

    /** Network service method names (indexed by state[9]). */
    private static final String[] serviceMethods = {
            "", "createAccount", "login", "reportStats", "getLeaderBoard", "createValidatedAccount", "findAccountByPhoneNumber"
    };

    /** Base URL derived from the server URL set in Renderer. */
    private static final String baseUrl = Renderer.serverUrl + "services/hybrid/";

    /** When true, the class operates in local-only mode without network access. */
    private boolean offlineMode = !Renderer.scoresEnabled;

    /**
     * Initialises the MIDlet, screen navigator, and display host.
     * Allocates working arrays and loads the data for the operating mode.
     *
     * @param midlet the MIDlet instance
     * @param navigator the screen navigator
     * @param displayHost the display host interface
     */
    public final void init(GameMIDlet midlet, Navigator navigator, DisplayHost displayHost) {
        // The assignments through this set static fields shared by all instances.
        this.midlet = midlet;
        screen = navigator;
        this.displayHost = displayHost;
        this.state = new int[23];
        this.texts = new String[15];
        // Default menu index handed back to the navigator when leaving.
        this.state[16] = 5;
        this.state[20] = 0;
        // The operating mode decides the record layout and which arrays exist.
        if (offlineMode)
            loadSavedData();
        else
            loadConfig();
    }

    /**
     * Records a score achieved at the specified level.
     * In offline mode: inserts into the top-5 table with a default name.
     * In online mode: inserts into the local table, or for level -1
     * adds the score to the accumulated sum.
     *
     * @param level the level index
     * @param score the score array
     * @param playerName unused
     * @return the player's rank (1-6; 6 means outside top 5)
     */
    public final int recordScore(int level, int[] score, String playerName) {
        if (offlineMode) {
            showRankMessage = true;
            // Starts outside the top five. insertScore decrements it for each slot beaten.
            rank = 6;
            int i;
            // score must have no more entries than offlineScore, which is sized to the column
            // count.
            for (i = 0; i < score.length; i++)
                offlineScore[i] = score[i];
            state[13] = level;
            // Only scores strictly above slot 4 enter the table. Both branches show the score
            // table next.
            if (offlineScore[0] > scoreTable[level][4][0]) {
                insertScore(offlineScore, "SUMEA");
                state[19] = 44;
            } else {
                state[19] = 44;
            }
            return rank;
        }

        // Level -1 scores are not ranked. They accumulate as a count and a sum for the next
        // reportStats.
        if (level == -1) {
            state[8] += score[0];
            state[7]++;
            saveState();
            return 1;
        }

        // Takes the first slot whose column 0 is strictly lower, so ties keep the older entry
        // ahead. Example: 90,70,50,30,10 and 60 give slot index 2 and return 3.
        for (int i = 0; i < 5; i++) {
            if (score[0] > scoreTable[level][i][0]) {
                for (int col = 0; col < state[1]; col++) {
                    // Shifts down into the sixth row, which the online save also persists.
                    for (int shift = 5; shift > i; shift--)
                        scoreTable[level][shift][col] = scoreTable[level][shift - 1][col];
                    scoreTable[level][i][col] = score[col];
                }
                saveState();
                state[13] = level;
                return i + 1;
            }
        }
        // 6 means the score did not reach the top five.
        return 6;
    }

    /**
     * Handles menu navigation input.
     *
     * @param keyCode the key code
     * @param gameAction the key's game action
     */
    public final void onInput(int keyCode, int gameAction) {
        if (offlineMode) {
            // A nonzero state[19] is a requested screen. It is shown once and then cleared.
            if (state[19] != 0) {
                showMessage();
                state[19] = 0;
            }
            if (confirmPressed) {
                resumeAfterPrompt();
                confirmPressed = false;
            } else {
                screen.onInput(keyCode, gameAction);
            }
        } else {
            // menuApplied is cleared by buildMenu and set again by commands, actions and the
            // worker. A screen is therefore rebuilt only once per change.
            if (state[19] != 0 && menuApplied) {
                synchronized (this) {
                    buildMenu();
                    state[19] = 0;
                }
            }
            // confirmPressed is set by OK or select keys and consumed here on the input path.
            if (confirmPressed) {
                handleMenuAction();
                confirmPressed = false;
            } else {
                screen.onInput(keyCode, gameAction);
            }
        }
    }

    /**
     * Releases resources when the screen is closed.
     */
    public final void resetSession() {
        if (offlineMode) {
            // state[20] is set for states 1 and 2 and switches the navigator screen here.
            if (state[20] != 0) {
                screen.setMenuIndex(2, state[16]);
                screen.switchScreen(state[20]);
                state[20] = 0;
            }
        } else {
            if (state[20] != 0) {
                // Remote data and commands are released before leaving, because the next visit
                // starts from the menu.
                remoteTable = null;
                texts[10] = null;
                texts[0] = null;
                if (activeCommands != null)
                    for (int i = 0; i < activeCommands.length; i++)
                        displayHost.removeCommand(activeCommands[i]);
                activeCommands = null;
                screen.setMenuIndex(2, state[16]);
                screen.switchScreen(state[20]);
                state[20] = 0;
                System.gc();
            }
        }
    }

    /**
     * Renders the screen.
     *
     * @param graphics the graphics context
     * @param full unused
     */
    public final void render(Graphics graphics, boolean full) {
        MessageBox.paint(graphics);
    }

    /**
     * Handles command events.
     *
     * @param command the command that was invoked
     */
    public final void onCommand(Command command) {
        if (offlineMode) {
            switch (command.getCommandType()) {
                case Command.BACK:
                case Command.CANCEL:
                    // State 46 is name entry, where back and cancel go to the navigator's text
                    // editor.
                    if (state[18] == 46)
                        screen.handleCommand(command);
                    else
                        state[19] = state[17];
                    break;
                case Command.OK:
                    confirmPressed = true;
                    break;
            }
        } else {
            switch (command.getCommandType()) {
                case Command.BACK:
                    // Back resets the selected level so lists reopen at the first entry.
                    state[13] = 0;
                    state[19] = state[17];
                    break;
                case Command.CANCEL:
                    // Text prompts pass Cancel to the navigator. Elsewhere Cancel aborts a running
                    // request and returns to state[17].
                    if (state[18] == -4 || state[18] == -5)
                        screen.handleCommand(command);
                    else {
                        if (worker != null) {
                            // A thread that is no longer the worker drops its response and leaves
                            // the shared state alone. Clearing the reference lets a new request
                            // start a new thread.
                            worker = null;
                        }
                        state[19] = state[17];
                    }
                    break;
                case Command.OK:
                    confirmPressed = true;
                    break;
                default:
                    break;
            }
            menuApplied = true;
        }
    }

    /**
     * Checks if any action flags are set and takes appropriate action.
     */
    public final void checkPendingAction() {
        if (offlineMode) {
            if (Renderer.getValue(12) == 1) {
                showRankMessage = false;
                state[19] = 45;
                Renderer.setValue(12, 0);
            }
        } else {
            if (Renderer.getValue(12) == 1) {
                state[16] = 5;
                state[19] = -1;
                Renderer.setValue(12, 0);
            } else if (texts[3].equals("")) {
                confirmOnly = false;
                texts[11] = ImageStore.text(88);
                state[19] = 8;
                state[15] = -2;
            } else {
                state[9] = 3;
                startWorker();
            }
            menuApplied = true;
        }
    }

    /**
     * Handles key-pressed events.
     *
     * @param keyCode the key code
     * @param gameAction the key's game action
     */
    public final void onKeyPress(int keyCode, int gameAction) {
        if (offlineMode) {
            // KEY_NUM5 or the fire action acts as select. In name entry the key goes to the
            // navigator.
            if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                if (state[18] != 46) {
                    // Only the level list confirms on select. Other offline screens swallow the
                    // key.
                    if (state[18] == 45) {
                        confirmPressed = true;
                    }
                    return;
                }
            }
            screen.onKeyPress(keyCode, gameAction);
        } else {
            if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                // Text prompts need the key for typing, so only other screens treat it as confirm.
                if (state[18] != -4 && state[18] != -5) {
                    confirmPressed = true;
                    return;
                }
            }
            screen.onKeyPress(keyCode, gameAction);
        }
    }

    /**
     * Handles key-released events.
     *
     * @param keyCode the key code
     * @param gameAction the key's game action
     */
    public final void onKeyRelease(int keyCode, int gameAction) {}

    /**
     * Returns the score for a given level and rank.
     *
     * @param level the level index
     * @param rank the rank (0-4)
     * @return the score array
     */
    public final int[] getScores(int level, int rank) {
        // Level -1 yields the accumulated sum in a new array. Other levels return the live table
        // row, so changes by the caller alter the table.
        if (level == -1)
            return new int[]{state[8]};
        return scoreTable[level][rank];
    }

    /**
     * Sets the menu index passed back to the navigator.
     *
     * @param index the menu item index
     */
    public final void setMode(int index) {
        state[16] = index;
    }

    // -------------------------------------------------------------------------
    // Network: background thread
    // -------------------------------------------------------------------------

    /**
     * Starts the network operation thread.
     */
    private void startWorker() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Builds the JSON string for the score synchronization request.
     *
     * @return the JSON score payload string
     */
    private String buildScoreJson() {
        StringBuffer json = new StringBuffer("{");
        for (int i = 0; i < state[0]; i++) {
            if (i > 0) json.append(",");
            // Only slot 0, the best entry, of each level is sent. Example with one level and one
            // column holding 120:
            // {"T-0":{"key":"T-0-C-0","order":"d","table":[{"T-0-C-0":[120]}]}}.
            json.append("\"T-" + i + "\":{\"key\":\"T-" + i + "-C-0\",\"order\":\"d\",\"table\":[");
            for (int col = 0; col < state[1]; col++) {
                if (col > 0) json.append(",");
                json.append("{\"T-" + i + "-C-" + col + "\":[" + scoreTable[i][0][col] + "]}");
            }
            json.append("]}");
        }
        json.append("}");
        return json.toString();
    }

    /**
     * Network operations thread entry point.
     * Executes HTTP POST requests to the scoring server until no
     * request is pending in state[9].
     *
     * Request flow:
     *   1: createAccount ends the flow
     *   2: login, 5: createValidatedAccount, 6: findAccountByPhoneNumber
     *      -> 3: reportStats -> 4: getLeaderBoard
     */
    public final void run() {
        HttpConnection connection = null;
        DataInputStream networkIn = null;
        DataOutputStream networkOut = null;
        ByteArrayOutputStream outBuffer = null;
        texts[10] = null;
        // State 3 is the busy screen with a Cancel command. onInput builds it once menuApplied
        // allows.
        state[19] = 3;
        displayHost.setBusy(false);

        // Requests chain until a step sets state[9] to 0. Login-type requests are followed by
        // reportStats and then getLeaderBoard. createAccount, an error or an exception end the
        // chain; a cancel ends it without touching state[9], which a new request may hold.
        while (state[9] != 0 && worker == Thread.currentThread()) {
            try {
                connection = (HttpConnection) Connector.open(baseUrl + serviceMethods[state[9]]);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("Accept-Language", ImageStore.text(109));
                outBuffer = new ByteArrayOutputStream();
                networkOut = new DataOutputStream(outBuffer);

                // Common request fields for all operations
                networkOut.writeUTF(texts[12]);
                networkOut.writeUTF(texts[6]);
                networkOut.writeUTF(midlet.getAppProperty("MIDlet-Version"));

                // Operation-specific fields
                switch (state[9]) {
                    case 1: // createAccount
                    case 5: // createValidatedAccount
                        networkOut.writeUTF(texts[1]); // player name
                        networkOut.writeUTF(texts[2]);
                        networkOut.writeUTF(ImageStore.text(109));
                        networkOut.writeUTF(texts[7]);
                        networkOut.writeUTF(texts[5]);
                        networkOut.writeUTF(texts[13]);
                        break;
                    case 2: // login
                        networkOut.writeUTF(texts[1]); // player name
                        networkOut.writeUTF(texts[4]);
                        networkOut.writeUTF(texts[5]);
                        break;
                    case 3: // reportStats
                        networkOut.writeUTF(texts[3]); // auth token
                        networkOut.writeInt(state[6]);
                        networkOut.writeInt(state[7]);
                        networkOut.writeInt(state[8]);
                        // writeUTF caps the encoded string at 65535 bytes. A larger JSON throws
                        // and ends on the error screen.
                        networkOut.writeUTF(buildScoreJson()); // score JSON
                        break;
                    case 4: // getLeaderBoard
                        networkOut.writeUTF(texts[3]); // auth token
                        networkOut.writeInt(5);
                        networkOut.writeInt(1);
                        networkOut.writeInt(state[21]);
                        networkOut.writeInt(state[22]);
                        break;
                }
                try {
                    networkOut.close();
                } catch (IOException e) {}

                // The body is buffered first so Content-Length is known before the connection's
                // output stream is opened and written.
                connection.setRequestProperty("Content-Length", "" + outBuffer.toByteArray().length);
                networkOut = connection.openDataOutputStream();
                try {
                    networkOut.write(outBuffer.toByteArray());
                } finally {
                    try {
                        outBuffer.close();
                    } catch (IOException e) {}
                    try {
                        networkOut.close();
                    } catch (IOException e) {}
                }

                networkIn = connection.openDataInputStream();
                // The response is read under the same lock onInput uses for buildMenu. A screen is
                // then never built from half-updated state[19] and texts[11].
                synchronized (this) {
                    // After a cancel the response is discarded unread and the request chain ends.
                    if (worker == Thread.currentThread()) {
                        state[12] = networkIn.readInt(); // response code

                        if (state[12] == 0) {
                            // Success
                            switch (state[9]) {
                                case 1: // createAccount success
                                    saveState();
                                    confirmOnly = true;
                                    state[15] = -1;
                                    state[19] = 8;
                                    texts[11] = ImageStore.formatText(86, new String[]{texts[1]});
                                    state[9] = 0;
                                    break;
                                case 2: // login
                                case 5: // createValidatedAccount
                                case 6: // findAccountByPhoneNumber
                                    // A fresh token resets the report counter before reportStats
                                    // is chained.
                                    state[6] = 1;
                                    texts[3] = networkIn.readUTF();
                                    saveState();
                                    state[9] = 3;
                                    break;
                                case 3: // reportStats
                                    // The accumulated level -1 count and sum are cleared only
                                    // after the server accepted them.
                                    state[7] = 0;
                                    state[8] = 0;
                                    state[6]++;
                                    saveState();
                                    state[9] = 4;
                                    break;
                                case 4: // getLeaderBoard
                                    texts[0] = networkIn.readUTF();
                                    // The read order differs from the index order and must follow
                                    // the wire format: [5],[4],[2],[3] here and [0],[1],[3],[2] in
                                    // remoteMeta below.
                                    state[5] = networkIn.readInt();
                                    state[4] = networkIn.readInt();
                                    state[2] = networkIn.readInt();
                                    state[3] = networkIn.readInt();
                                    int li = 0;
                                    // One extra level row holds the summary table. Each row has
                                    // room for rank and name plus state[1] score columns, and
                                    // there are at most 6 rows. A server table larger than this
                                    // throws and ends on the error screen.
                                    remoteTable = new String[state[0] + 1][6][state[1] + 2];
                                    // Each true flag introduces one level table. A false flag ends
                                    // the list.
                                    while (networkIn.readBoolean()) {
                                        remoteMeta[li][0] = networkIn.readInt();
                                        remoteMeta[li][1] = networkIn.readInt();
                                        remoteMeta[li][3] = networkIn.readInt();
                                        remoteMeta[li][2] = networkIn.readInt();
                                        for (int i = 0; i < remoteMeta[li][0]; i++)
                                            for (int j = 0; j < remoteMeta[li][1]; j++)
                                                remoteTable[li][i][j] = networkIn.readUTF();
                                        li++;
                                    }
                                    saveState();
                                    // From here on the score views use the remote tables, and the
                                    // level list gains the summary and account entries.
                                    showLocalScores = false;
                                    state[19] = -3;
                                    state[9] = 0;
                                    break;
                                default:
                                    state[9] = 0;
                                    break;
                            }
                        } else {
                            // Error from server
                            texts[10] = networkIn.readUTF();
                            state[19] = 7;
                            texts[11] = texts[10];
                            state[9] = 0;
                        }
                    }
                }
            } catch (Exception e) {
                synchronized (this) {
                    // A cancelled request leaves the screens and a new request's state alone.
                    if (worker == Thread.currentThread()) {
                        // Only if the last code read was 100 or 200 and the request then threw are
                        // the token and texts[4] cleared and saved. The next send then asks for an
                        // account again. state[12] keeps its value from earlier requests.
                        if (state[12] == 100 || state[12] == 200) {
                            texts[3] = "";
                            texts[4] = "";
                            saveState();
                        }
                        state[19] = 7;
                        // texts[10] is still null unless the server sent an error text. buildMenu
                        // state 7 turns null into the generic message.
                        texts[11] = texts[10];
                        state[9] = 0;
                    }
                }
            }
            // Close failures are ignored, including a stream that was never opened because the
            // request failed early.
            try {
                networkIn.close();
            } catch (Exception e) {}
            networkIn = null;
            try {
                connection.close();
            } catch (Exception e) {}
            connection = null;
        }
        displayHost.setBusy(true);
        // Lets onInput build the screen that the request chose in state[19].
        menuApplied = true;
        MessageBox.scroll(0);
        // A cancelled thread keeps its hands off the worker that a new request started.
        if (worker == Thread.currentThread()) worker = null;
        System.gc();
    }

    // -------------------------------------------------------------------------
    // Network: initialization
    // -------------------------------------------------------------------------

    /**
     * Sets the request fields from the game settings, initializes
     * local data structures and loads the saved state.
     */
    private void loadConfig() {
        texts[0] = "";
        texts[11] = "";
        texts[3] = "";
        texts[1] = "";
        texts[12] = "82";
        texts[13] = "yes";
        texts[5] = "" + Renderer.gameId;
        texts[6] = "" + Renderer.platformId;
        texts[7] = ImageStore.text(109) + "-" + ImageStore.text(110);
        levelDefinitions = midlet.getLevelIds();
        state[0] = levelDefinitions.length;
        // Column count is taken from the first level's entry minus its label id. All levels are
        // assumed to share it.
        state[1] = levelDefinitions[0].length - 1;
        scoreTable = new int[state[0]][6][state[1]];
        // One extra row holds the summary table's metadata.
        remoteMeta = new int[state[0] + 1][4];
        // The leaderboard request covers all levels. Example: 3 levels request 0 to 2.
        state[21] = 0;
        state[22] = state[0] - 1;
        // Loaded after the arrays are allocated, since loading fills them.
        loadState();
    }

    // -------------------------------------------------------------------------
    // Network: menu building
    // -------------------------------------------------------------------------

    /**
     * Builds and displays the current menu based on state[19].
     * Configures the MessageBox display and sets appropriate
     * command actions for each menu state.
     */
    private void buildMenu() {
        // Commands from the previous screen are removed before new ones are added.
        if (activeCommands != null)
            for (int i = 0; i < activeCommands.length; i++)
                displayHost.removeCommand(activeCommands[i]);
        activeCommands = null;

        int messageId = 0;
        int listSize = 0;
        switch (state[19]) {
            case 1:
                // States 1 and 2 only request a screen change, which resetSession carries out.
                state[20] = 1;
                break;
            case 2:
                state[20] = 2;
                break;
            case 3: // Network request in progress
                messageId = 78;
                texts[11] = ImageStore.text(79);
                state[17] = -1;
                activeCommands = new Command[]{new Command(ImageStore.text(15), Command.CANCEL, 1)};
                break;
            case 4: // Level score list
                messageId = currentDisplayId();
                texts[11] = buildDisplayText();
                // Next is offered only when there is more than one view to cycle through.
                if (state[0] > 1 || !showLocalScores) {
                    activeCommands = new Command[]{new Command(ImageStore.text(100), Command.OK, 1), new Command(ImageStore.text(14), Command.BACK, 1)};
                    state[17] = -3;
                } else {
                    activeCommands = new Command[]{new Command(ImageStore.text(14), Command.BACK, 1)};
                    state[17] = -1;
                }
                break;
            case 5: // Confirm account reset
                messageId = 96;
                state[17] = -1;
                texts[11] = ImageStore.text(97);
                activeCommands = new Command[]{new Command(ImageStore.text(12), Command.OK, 1), new Command(ImageStore.text(14), Command.BACK, 1)};
                break;
            case 6: // Message for the last main menu item
                messageId = 75;
                texts[11] = ImageStore.formatText(76, new String[]{ImageStore.text(0)});
                activeCommands = new Command[]{new Command(ImageStore.text(14), Command.BACK, 1)};
                state[17] = -1;
                break;
            case 7: // Error
                messageId = 80;
                if (texts[11] == null)
                    texts[11] = "";
                if (texts[11].equals(""))
                    texts[11] = ImageStore.text(81);
                else
                    texts[11] = ImageStore.text(81) + "\\n\\n" + texts[11];
                state[17] = -1;
                activeCommands = new Command[]{new Command(ImageStore.text(14), Command.BACK, 1)};
                break;
            case 8: // Notice, confirming leads to state[15]
                messageId = 87;
                // Back from a notice goes to state 2, which leaves this screen.
                state[17] = 2;
                // With confirmOnly the notice can only be confirmed.
                if (confirmOnly)
                    activeCommands = new Command[]{new Command(ImageStore.text(12), Command.OK, 1)};
                else
                    activeCommands = new Command[]{new Command(ImageStore.text(12), Command.OK, 1), new Command(ImageStore.text(14), Command.BACK, 1)};
                break;
            case -4: // Text input prompt titled by state[14]
                MessageBox.showMessage(null, ImageStore.text(state[14]), 0, 0, 0, -1, -1, null);
                activeCommands = new Command[]{new Command(ImageStore.text(12), Command.OK, 1), new Command(ImageStore.text(14), Command.BACK, 1)};
                // Name prompts are prefilled with the stored name.
                if (state[14] == 82 || state[14] == 83) {
                    Renderer.setStatus(0, texts[1]);
                    screen.showMenu(3, 0, activeCommands);
                } else if (state[14] == 105) {
                    Renderer.setStatus(0, ImageStore.text(104) + (Renderer.errorDetail == null ? "" : Renderer.errorDetail));
                    screen.showMenu(3, 1, activeCommands);
                } else {
                    Renderer.setStatus(0, "");
                    screen.showMenu(3, 1, activeCommands);
                }
                state[17] = -1;
                break;
            case -3: // Level list
                // Remote data adds the summary and account entries after the levels.
                if (showLocalScores)
                    listSize = state[0];
                else
                    listSize = state[0] + 2;
                activeCommands = new Command[]{new Command(ImageStore.text(11), Command.OK, 1), new Command(ImageStore.text(14), Command.BACK, 1)};
                MessageBox.showList(listSize, null, ImageStore.text(71), 0, 0, 0, -1, -1, Renderer.title);
                for (int i = 0; i < state[0]; i++)
                    MessageBox.addItem(i, null, ImageStore.text(levelDefinitions[i][0]), 0);
                if (!showLocalScores) {
                    MessageBox.addItem(state[0], null, ImageStore.text(98), 0);
                    MessageBox.addItem(state[0] + 1, null, ImageStore.text(99), 0);
                }
                screen.showMenu(0, listSize, activeCommands);
                // Reopens the list on the previously selected level.
                Renderer.cursor = state[13];
                state[17] = -1;
                break;
            case -2: // Choose login or new account
                activeCommands = new Command[]{new Command(ImageStore.text(11), Command.OK, 1), new Command(ImageStore.text(14), Command.BACK, 1)};
                MessageBox.showList(2, null, ImageStore.text(71), 0, 0, 0, -1, -1, null);
                MessageBox.addItem(0, null, ImageStore.text(89), 0);
                MessageBox.addItem(1, null, ImageStore.text(90), 0);
                screen.showMenu(0, 2, activeCommands);
                Renderer.cursor = 0;
                state[17] = -1;
                break;
            case -1: { // Main menu list
                int itemCount = 3;
                // With a token, the account entry is shown and the last item moves to index 3.
                if (!texts[3].equals(""))
                    itemCount = 4;
                activeCommands = new Command[]{new Command(ImageStore.text(11), Command.OK, 1), new Command(ImageStore.text(14), Command.BACK, 1)};
                MessageBox.showList(itemCount, null, ImageStore.text(71), 0, 0, 0, -1, -1, Renderer.title);
                MessageBox.addItem(0, null, ImageStore.text(72), 0);
                MessageBox.addItem(1, null, ImageStore.text(74), 0);
                MessageBox.addItem(2, null, ImageStore.text(77) + " (" + texts[1] + ")", 0);
                // Without a token this overwrites index 2, so the account entry is replaced by the
                // last item.
                MessageBox.addItem(itemCount - 1, null, ImageStore.text(75), 0);
                screen.showMenu(0, itemCount, activeCommands);
                Renderer.cursor = 0;
                state[17] = 2;
                break;
            }
        }
        // List screens are fully built in the switch. Other states except 2 get a message box with
        // messageId and texts[11].
        if (state[19] < 0) {
            MessageBox.scroll(0);
        } else if (state[19] != 2) {
            screen.showMenu(1, 1, activeCommands);
            MessageBox.showMessage(null, ImageStore.text(messageId), 0, 0, 0, -1, -1, null);
            MessageBox.setText(texts[11]);
        }
        // texts[11] is consumed so a later screen does not show stale text.
        texts[11] = "";
        // state[18] records what is shown, and actions dispatch on it.
        state[18] = state[19];
        menuApplied = false;
    }

    /**
     * Handles menu action based on the current overlay state.
     */
    private void handleMenuAction() {
        int selected = Renderer.cursor;
        switch (state[18]) {
            case -4: // Text input confirmed
                // New account asks for prompt 83 and then 105 before createAccount. Login asks for
                // prompt 82 and then 84 before login.
                switch (state[14]) {
                    case 83: // new account: name entered
                        texts[1] = Renderer.getInput(0);
                        state[19] = -4;
                        state[14] = 105;
                        break;
                    case 82: // login: name entered
                        texts[1] = Renderer.getInput(0);
                        state[19] = -4;
                        state[14] = 84;
                        break;
                    case 84: // login: second field entered
                        texts[4] = Renderer.getInput(0);
                        state[9] = 2;
                        startWorker();
                        break;
                    case 105: // new account: second field entered
                        texts[2] = Renderer.getInput(0);
                        state[9] = 1;
                        startWorker();
                        break;
                }
                break;
            case 5: // Account reset confirmed
                state[6] = 0;
                texts[3] = "";
                texts[4] = "";
                state[19] = -1;
                saveState();
                break;
            case -2: // Login or new account chosen
                if (selected == 1) {
                    state[19] = 8;
                    texts[11] = ImageStore.text(94);
                    state[15] = -4;
                    state[14] = 82;
                } else {
                    state[6] = 0;
                    texts[4] = "";
                    texts[3] = "";
                    texts[2] = "";
                    saveState();
                    state[19] = 8;
                    texts[11] = ImageStore.text(106);
                    state[15] = -4;
                    state[14] = 83;
                }
                break;
            case -1: // Main menu selection
                if (selected == 0) { // Show score
                    showLocalScores = true;
                    if (state[0] > 1)
                        state[19] = -3;
                    else
                        state[19] = 4;
                } else if (selected == 1) { // Send score
                    if (texts[3].equals("")) {
                        confirmOnly = false;
                        texts[11] = ImageStore.text(88);
                        state[19] = 8;
                        state[15] = -2;
                    } else {
                        state[9] = 3;
                        startWorker();
                    }
                } else if (selected == 2 && !texts[3].equals("")) { // Account reset
                    state[19] = 5;
                } else { // Last menu item
                    state[19] = 6;
                }
                break;
            case 8:
                state[19] = state[15];
                break;
            case 4: // Cycle to next level score
                state[13]++;
                // Views wrap at state[0] for local scores, or at state[0]+2 with the summary and
                // account views. Example with 3 levels and remote data: 0,1,2,3,4,0.
                if (state[13] >= state[0] && showLocalScores || state[13] >= state[0] + 2)
                    state[13] = 0;
                state[19] = 4;
                break;
            case -3: // Level selected from list
                state[19] = 4;
                state[13] = selected;
                break;
            default:
                break;
        }
        menuApplied = true;
    }

    /**
     * Returns the current display string ID based on state[13].
     */
    private int currentDisplayId() {
        if (state[13] < state[0])
            return levelDefinitions[state[13]][0];
        // Index state[0] is the summary view. Any higher index is the account view.
        if (state[13] == state[0])
            return 98;
        else
            return 99;
    }

    /**
     * Builds the display text for the selected score view: the local
     * table, a remote level table, the remote summary table, or the
     * player's account values.
     */
    private String buildDisplayText() {
        StringBuffer text = new StringBuffer("");
        if (showLocalScores) {
            for (int i = 0; i < 5; i++) {
                text.append(i + 1);
                text.append(". ");
                for (int col = 0; col < state[1]; col++) {
                    text.append(" ");
                    text.append(midlet.formatScore(state[13], col, scoreTable[state[13]][i][col]));
                    text.append(" ");
                }
                text.append("\\n");
            }
            // The column legend is shown only when a level has several score columns.
            if (state[1] > 1) {
                text.append("\\n");
                text.append(ImageStore.text(101));
                text.append("\\n");
                for (int i = 1; i <= state[1]; i++) {
                    text.append("  ");
                    text.append(ImageStore.text(levelDefinitions[state[13]][i]));
                }
            }
            text.append("\\n\\n");
            text.append(ImageStore.text(91));
            text.append(": ");
            // Local view ends with the accumulated level -1 sum.
            text.append(state[8]);
        } else if (state[13] < state[0]) {
            for (int i = 0; i < remoteMeta[state[13]][0]; i++) {
                text.append(remoteTable[state[13]][i][0]);
                text.append(". ");
                text.append(remoteTable[state[13]][i][1]);
                text.append(": ");
                // Remote cells start at column 2 after rank and name, which is score column 0.
                // Non-numeric cells are shown as received.
                for (int col = 2; col < remoteMeta[state[13]][1]; col++) {
                    try {
                        text.append(midlet.formatScore(state[13], col - 2, Integer.parseInt(remoteTable[state[13]][i][col])));
                    } catch (NumberFormatException nfe) {
                        text.append(remoteTable[state[13]][i][col]);
                    }
                }
                text.append("\\n");
            }
            if (state[1] > 1) {
                text.append(ImageStore.text(101));
                text.append("\\n");
                for (int i = 1; i <= state[1]; i++) {
                    text.append("  ");
                    text.append(ImageStore.text(levelDefinitions[state[13]][i]));
                }
            }
            text.append("\\n\\n");
            text.append(ImageStore.formatText(95, new String[]{"" + remoteMeta[state[13]][2], "" + remoteMeta[state[13]][3]}));
            text.append("\\n\\n");
            text.append(texts[0]);
        } else if (state[13] == state[0]) {
            // The summary holds points as the level tables do, so it takes level 0's format.
            for (int i = 0; i < remoteMeta[state[13]][0]; i++) {
                text.append(remoteTable[state[13]][i][0]);
                text.append(". ");
                text.append(remoteTable[state[13]][i][1]);
                text.append(": ");
                for (int col = 2; col < remoteMeta[state[13]][1]; col++) {
                    try {
                        text.append(midlet.formatScore(0, col - 2, Integer.parseInt(remoteTable[state[13]][i][col])));
                    } catch (NumberFormatException nfe) {
                        text.append(remoteTable[state[13]][i][col]);
                    }
                }
                text.append("\\n");
            }
            text.append("\\n");
            text.append(ImageStore.formatText(95, new String[]{"" + remoteMeta[state[0]][2], "" + remoteMeta[state[0]][3]}));
            text.append("\\n\\n");
            text.append(texts[0]);
        } else {
            text.append(ImageStore.text(102));
            text.append(": ");
            text.append(texts[1]);
            text.append("\\n\\n");
            text.append(ImageStore.text(0));
            text.append(" ");
            text.append(ImageStore.text(92));
            text.append(": ");
            text.append(state[5]);
            text.append("\\n");
            text.append(ImageStore.text(93));
            text.append(": ");
            text.append(state[4]);
            text.append("\\n\\n");
            text.append(texts[0]);
        }
        return text.toString();
    }

    // -------------------------------------------------------------------------
    // Offline mode
    // -------------------------------------------------------------------------

    /**
     * Loads saved scores from persistent storage and initializes
     * local data structures for local-only play.
     */
    private void loadSavedData() {
        DataInputStream input = null;
        levelDefinitions = midlet.getLevelIds();
        playerNames = new String[levelDefinitions.length][6];
        int cols = levelDefinitions[0].length - 1;
        // A level defined with only a label still gets one score column.
        if (cols == 0) cols = 1;
        offlineScore = new int[cols];
        scoreTable = new int[levelDefinitions.length][6][cols];
        try {
            input = Renderer.openInput("ml");
            // An existing record is loaded. Otherwise zero scores with the default name are
            // written, so the record exists next start.
            if (input != null) {
                input.close();
                Renderer.commitStore();
                loadState();
            } else {
                Renderer.commitStore();
                // Initialize default entries: zero scores with the default name
                texts[1] = "SUMEA";
                for (int level = 0; level < scoreTable.length; level++) {
                    for (int slot = 0; slot < scoreTable[level].length; slot++) {
                        playerNames[level][slot] = "SUMEA";
                        for (int col = 0; col < scoreTable[level][slot].length; col++) {
                            scoreTable[level][slot][col] = 0;
                        }
                    }
                }
                saveState();
            }
        } catch (Exception e) {}
    }

    /**
     * Displays the appropriate message screen based on the current
     * overlay state.
     */
    private void showMessage() {
        if (activeCommands != null) {
            for (int i = 0; i < activeCommands.length; i++)
                displayHost.removeCommand(activeCommands[i]);
            activeCommands = null;
        }
        if (state[19] == 45) {
            // Level select
            if (levelDefinitions.length != 1) {
                int levelCount = levelDefinitions.length;
                MessageBox.showList(levelCount, null, ImageStore.text(124), 0, 0, 0, -1, -1, null);
                for (int i = 0; i < levelCount; i++)
                    MessageBox.addItem(i, null, ImageStore.text(levelDefinitions[i][0]), 0);
                state[17] = 2;
                activeCommands = new Command[]{new Command(ImageStore.text(11), Command.OK, 1), new Command(ImageStore.text(14), Command.BACK, 1)};
                screen.showMenu(0, levelCount, activeCommands);
            } else {
                // With a single level the list is skipped and level 0's table is shown directly.
                state[13] = 0;
                state[19] = 42;
                showMessage();
            }
        } else if (state[19] == 46) {
            // Player name entry
            MessageBox.showMessage(null, ImageStore.text(126), 0, 0, 0, -1, -1, null);
            Renderer.setStatus(0, texts[1]);
            activeCommands = new Command[]{new Command(ImageStore.text(12), Command.OK, 1)};
            screen.showMenu(3, 0, activeCommands);
        } else if (state[19] == 42) {
            // Score table of the selected level
            state[17] = 2;
            MessageBox.showMessage(null, ImageStore.text(levelDefinitions[state[13]][0]), 0, 0, 0, -1, -1, "");
            MessageBox.setText(buildSummaryText());
            activeCommands = new Command[]{new Command(ImageStore.text(14), Command.BACK, 1)};
            screen.showMenu(1, 1, activeCommands);
        } else if (state[19] == 44) {
            // Score table after a new score
            state[17] = 2;
            MessageBox.showMessage(null, ImageStore.text(levelDefinitions[state[13]][0]), 0, 0, 0, -1, -1, "");
            MessageBox.setText(buildSummaryText());
            activeCommands = new Command[]{new Command(ImageStore.text(14), Command.BACK, 1)};
            screen.showMenu(1, 1, activeCommands);
        }
        // Back from a table returns to the level list if there are several levels, otherwise it
        // leaves via state 2.
        if (state[19] == 42) {
            if (levelDefinitions.length != 1)
                state[17] = 45;
            else
                state[17] = 2;
        }
        if (state[19] == 2)
            state[20] = 2;
        if (state[19] == 1)
            state[20] = 1;
        state[18] = state[19];
    }

    /**
     * Returns from screen entry and continues processing.
     */
    private void resumeAfterPrompt() {
        int selected = Renderer.cursor;
        switch (state[18]) {
            case 45:
                state[13] = selected;
                state[19] = 42;
                break;
            case 46:
                state[19] = 44;
                // The entered name is stored and used for the insertion.
                texts[1] = Renderer.getInput(0);
                insertScore(offlineScore, texts[1]);
                break;
        }
    }

    /**
     * Builds the summary text for a just-submitted score.
     */
    private String buildSummaryText() {
        StringBuffer text = new StringBuffer();
        // The rank message appears only on the first display after a new score and is cleared at
        // the end.
        if (rank <= 5 && showRankMessage) {
            // Player entered top 5
            text.append(ImageStore.formatText(119, new String[]{"" + rank}) + "\\n");
        } else if (showRankMessage) {
            // Player did not enter top 5
            text.append(ImageStore.formatText(120, new String[]{"5"}) + "\\n");
        }
        // A header row is added only when the level has more than one score column, since length
        // includes the label.
        if (levelDefinitions[state[13]].length > 2) {
            // Multiple score columns: header row
            text.append("  ");
            for (int i = 1; i < levelDefinitions[state[13]].length; i++)
                text.append(ImageStore.text(levelDefinitions[state[13]][i]) + "  ");
            text.append("\\n");
        }
        for (int i = 0; i < 5; i++) {
            text.append(i + 1 + ".");
            for (int col = 0; col < scoreTable[state[13]][i].length; col++) {
                text.append("  " + midlet.formatScore(state[13], col, scoreTable[state[13]][i][col]));
            }
            if (i < 4)
                text.append("\\n");
        }
        showRankMessage = false;
        return text.toString();
    }

    /**
     * Inserts the score into the top-5 table in descending order.
     */
    private void insertScore(int[] score, String name) {
        // The copy keeps the table independent of the caller's array, which recordScore refills on
        // every call.
        int[] copy = new int[score.length];
        for (int i = 0; i < score.length; i++)
            copy[i] = score[i];
        boolean inserted = false;
        // Walks up from slot 4. Each slot the new score beats is moved down one row and lowers
        // rank by one. The score lands just below the first slot it does not beat, or in slot 0.
        // Example: slots 90,70,50,30,10 and score 60 give 90,70,60,50,30, with 10 pushed to slot 5
        // and rank 3.
        for (int i = 4; i >= 0; i--) {
            if (score[0] > scoreTable[state[13]][i][0] && !inserted) {
                // Row arrays are moved by reference, not copied. Only the inserted row is a fresh
                // copy, so the reused offlineScore buffer never aliases a table row.
                scoreTable[state[13]][i + 1] = scoreTable[state[13]][i];
                playerNames[state[13]][i + 1] = playerNames[state[13]][i];
                rank--;
                if (i == 0) {
                    scoreTable[state[13]][i] = copy;
                    playerNames[state[13]][i] = name;
                    inserted = true;
                }
            }
            // A score not above slot 4 only lands in the sixth row, which saveState never writes.
            // Rank then stays at 6.
            if (score[0] <= scoreTable[state[13]][i][0] && !inserted) {
                scoreTable[state[13]][i + 1] = copy;
                playerNames[state[13]][i + 1] = name;
                inserted = true;
            }
        }
        saveState();
    }

    // -------------------------------------------------------------------------
    // Persistence
    // -------------------------------------------------------------------------

    /**
     * Loads all state variables from the "ml" storage record.
     */
    private void loadState() {
        DataInputStream input = null;
        try {
            input = Renderer.openInput("ml");
            // Offline and online records have different layouts. Each read must mirror saveState
            // field for field.
            if (offlineMode) {
                texts[1] = input.readUTF();
                for (int i = 0; i < levelDefinitions.length; i++) {
                    for (int j = 0; j < 5; j++) {
                        playerNames[i][j] = input.readUTF();
                        for (int col = 0; col < scoreTable[i][j].length; col++) {
                            scoreTable[i][j][col] = input.readInt();
                        }
                    }
                }
            } else {
                state[6] = input.readInt();
                state[7] = input.readInt();
                state[8] = input.readInt();

                texts[1] = input.readUTF();
                texts[3] = input.readUTF();
                for (int i = 0; i < state[0]; i++) {
                    for (int j = 0; j < scoreTable[0].length; j++) {
                        for (int col = 0; col < state[1]; col++) {
                            scoreTable[i][j][col] = input.readInt();
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // A record that ends early still closes its stream and releases the store.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {}
                Renderer.commitStore();
            }
        }
    }

    /**
     * Saves all state variables to the "ml" storage record.
     */
    private void saveState() {
        DataOutputStream output = null;
        try {
            output = Renderer.openOutput("ml");
            if (offlineMode) {
                output.writeUTF(texts[1]);
                for (int i = 0; i < levelDefinitions.length; i++) {
                    // Offline saves five rows with names. Online saves all six rows without names.
                    for (int j = 0; j < 5; j++) {
                        output.writeUTF(playerNames[i][j]);
                        for (int col = 0; col < scoreTable[i][j].length; col++) {
                            output.writeInt(scoreTable[i][j][col]);
                        }
                    }
                }
            } else {
                output.writeInt(state[6]);
                output.writeInt(state[7]);
                output.writeInt(state[8]);

                output.writeUTF(texts[1]);
                output.writeUTF(texts[3]);
                for (int i = 0; i < state[0]; i++) {
                    for (int j = 0; j < scoreTable[0].length; j++) {
                        for (int col = 0; col < state[1]; col++) {
                            output.writeInt(scoreTable[i][j][col]);
                        }
                    }
                }
            }
            output.close();
            Renderer.commitStore();
        } catch (Exception e) {}
    }
}
