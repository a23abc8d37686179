/*
 * A MIDlet chat client that keeps its settings in a record store and exchanges command arrays with
 * the service through the client object on one worker thread. commandAction only builds screens
 * and queues tasks. run takes tasks in FIFO order, or a poll once the interval is due, and
 * handleTask sends each to hello, loadChats, openChat, loadOlder, sendMessage, search or poll,
 * which parse the reply lines and update the screens. The chat list lives in four parallel vectors
 * that share one order and are guarded by this object's lock, and refreshChatList redraws the list
 * from them. startApp must run first, since it sets up the display, the settings and the worker.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SignalME extends MIDlet implements Runnable, CommandListener {

    /** Abfrage-Intervalle der Einstellungen, in Sekunden (0 = aus). */
    private static final int[] POLL_INTERVALS = {0, 30, 60, 120, 300};
    /** Anzeigetexte zu POLL_INTERVALS. */
    private static final String[] POLL_LABELS = {"Aus", "30 s", "1 min", "2 min", "5 min"};

    private Display display;
    /* startApp() kann mehrfach aufgerufen werden; eingerichtet wird nur
     * beim ersten Mal. */
    private boolean started;

    // ---- Einstellungen -------------------------------------------------
    private String serverUrl = "http://signal.example/j2me";
    private String key = "";
    /**
     * Index into both POLL_INTERVALS and POLL_LABELS; loadConfig resets a stored value outside
     * 0..4 to 2.
     */
    private int pollIndex = 2;    // 1 Minute
    /**
     * Bit set: with vibration and sound both chosen the value is 1 | 2 = 3, and 0 turns off both,
     * though notifyNew still flashes the backlight.
     */
    private int notifyFlags = 1;  // 1 = Vibrationsalarm, 2 = Ton
    /**
     * Passed to each new d, and raised by one in every loadConfig before being saved back.
     */
    private int sessionCount;     // Anzahl der Programmstarts

    // ---- Verbindung ----------------------------------------------------
    private d client;

    // ---- Oberflaeche ---------------------------------------------------
    private List chatList;
    private Form messageForm;
    private TextBox replyBox;
    private TextBox searchBox;
    private List searchResults;
    private Form settingsForm;
    private TextField urlField;
    private TextField keyField;
    private ChoiceGroup pollChoice;
    private ChoiceGroup notifyChoice;
    private final Ticker loadingTicker = new Ticker("Lade ...");
    private Displayable previousDisplayable;

    private final Command openCommand = new Command("\u00d6ffnen", Command.ITEM, 1);
    private final Command reloadCommand = new Command("Neu laden", Command.SCREEN, 3);
    private final Command contactsCommand = new Command("Kontakte", Command.SCREEN, 4);
    private final Command settingsCommand = new Command("Einstellungen", Command.SCREEN, 5);
    private final Command exitCommand = new Command("Ende", Command.EXIT, 9);
    private final Command writeCommand = new Command("Schreiben", Command.SCREEN, 1);
    private final Command olderCommand = new Command("\u00c4ltere", Command.SCREEN, 2);
    private final Command backCommand = new Command("Zur\u00fcck", Command.BACK, 1);
    private final Command sendCommand = new Command("Senden", Command.OK, 1);
    private final Command cancelCommand = new Command("Abbrechen", Command.BACK, 2);
    private final Command searchCommand = new Command("Suchen", Command.OK, 1);
    private final Command saveCommand = new Command("Speichern", Command.OK, 1);

    // ---- Chat-Liste ----------------------------------------------------
    private final Vector chatIds = new Vector();
    private final Vector chatNames = new Vector();
    private final Vector chatPreviews = new Vector();
    private final Vector chatUnread = new Vector();
    /**
     * Snapshot of chatIds taken at the last redraw, so refreshChatList can find the chat id of the
     * selected row even after updateChat has reordered chatIds.
     */
    private Vector listedIds = new Vector(); // die Ids der Zeilen, wie sie gezeigt werden
    /**
     * Holds one id per row of searchResults, in the same order, so a selected row index maps
     * straight to its chat id.
     */
    private Vector searchIds = new Vector();

    // ---- offener Chat --------------------------------------------------
    private String currentChatId;
    private String currentChatName = "";
    /**
     * First message id of the open chat's page, sent as the starting point when older messages are
     * requested.
     */
    private String oldestMsgId = "0";
    /**
     * Used as a set (key and value are the same id), so poll, sendMessage and loadOlder never add
     * one message twice to the open form.
     */
    private Hashtable shownMessageIds = new Hashtable();

    // ---- Abfrage und Arbeitsfaden ---------------------------------------
    private String pollCursor = "";
    /**
     * Returned by hello and each poll together with pollCursor, and sent back on the next poll.
     */
    private String pollSeq = "0";
    /**
     * Worker waits until this time before it runs a poll on its own; handleTask moves it forward
     * after every task.
     */
    private long nextPollTime;
    /**
     * Last known connection state; only a change redraws the title.
     */
    private boolean offline;

    /**
     * Holds Object[]{Integer type, arg1, arg2} entries, taken from the front, and also serves as
     * the monitor the worker waits on.
     */
    private final Vector taskQueue = new Vector();
    /**
     * Volatile because destroyApp clears it on the UI thread while the worker reads it in its
     * loop.
     */
    private volatile boolean running;

    // ===================================================================
    //  Programmablauf
    // ===================================================================

    protected void startApp() {
        // A second call, for example after the application was paused, must not create a second
        // worker thread or reset the screens.
        if (started) {
            return;
        }
        started = true;
        display = Display.getDisplay(this);
        loadConfig();

        // IMPLICIT with openCommand as select command, so pressing select on a row sends
        // openCommand to commandAction.
        chatList = new List("Signal", List.IMPLICIT);
        chatList.setFitPolicy(Choice.TEXT_WRAP_OFF);
        chatList.setSelectCommand(openCommand);
        chatList.addCommand(reloadCommand);
        chatList.addCommand(contactsCommand);
        chatList.addCommand(settingsCommand);
        chatList.addCommand(exitCommand);
        chatList.setCommandListener(this);

        // Worker starts before any client exists; with client null it computes no timeout and
        // waits until a task is queued.
        running = true;
        new Thread(this).start();

        // Only when f.a_4 accepts the stored key is a client built and hello queued; otherwise the
        // settings form is shown and client stays null.
        if (f.a_4(key)) {
            client = new d(new b(), serverUrl, key, sessionCount);
            display.setCurrent(chatList);
            enqueue(TASK_HELLO, null, null);
        } else {
            showSettings();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing running and notifying wakes the worker from its wait so run returns; a task
        // already running finishes first.
        running = false;
        synchronized (taskQueue) {
            taskQueue.notify();
        }
    }

    // ===================================================================
    //  Einstellungen im Programmspeicher
    // ===================================================================

    private void loadConfig() {
        try {
            // Opens with create set to true, so a first start gets an empty store and keeps the
            // defaults from the field initializers.
            RecordStore store = RecordStore.openRecordStore("cfg", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(store.getRecord(1)));
                // Read order must match the write order in saveConfig; if reading fails part way,
                // the fields read so far keep their new values.
                serverUrl = in.readUTF();
                key = in.readUTF();
                pollIndex = in.readInt();
                notifyFlags = in.readInt();
                sessionCount = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception ignore) {
            // noch keine gespeicherten Einstellungen
        }
        // Guards the array lookups in run and handleTask against a corrupt or missing value.
        if (pollIndex < 0 || pollIndex >= POLL_INTERVALS.length) {
            pollIndex = 2;
        }
        // zaehlt die Programmstarts
        sessionCount++;
        // Writes at once, so the raised sessionCount survives even if the user never saves
        // settings.
        saveConfig();
    }

    private void saveConfig() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.writeUTF(serverUrl);
            data.writeUTF(key);
            data.writeInt(pollIndex);
            data.writeInt(notifyFlags);
            data.writeInt(sessionCount);
            byte[] blob = out.toByteArray();

            RecordStore store = RecordStore.openRecordStore("cfg", true);
            // In a new store the first added record gets id 1, which is the id loadConfig reads
            // and later saves overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(blob, 0, blob.length);
            } else {
                store.setRecord(1, blob, 0, blob.length);
            }
            store.closeRecordStore();
        } catch (Exception ignore) {
            // ohne Speicher merkt sich das Programm die Werte nur bis zum Ende
        }
    }

    private void showSettings() {
        settingsForm = new Form("Einstellungen");
        urlField = new TextField(
            "Server-URL", serverUrl, 120, TextField.URL);
        keyField = new TextField(
            "Schl\u00fcssel (26 Zeichen)", key, 40, TextField.NON_PREDICTIVE);
        pollChoice = new ChoiceGroup(
            "Neue Nachrichten abfragen", Choice.EXCLUSIVE, POLL_LABELS, null);
        pollChoice.setSelectedIndex(pollIndex, true);
        notifyChoice = new ChoiceGroup(
            "Bei neuer Nachricht", Choice.MULTIPLE,
            new String[]{"Vibrieren", "Ton"}, null);
        notifyChoice.setSelectedIndex(0, (notifyFlags & 1) != 0);
        notifyChoice.setSelectedIndex(1, (notifyFlags & 2) != 0);

        settingsForm.append(urlField);
        settingsForm.append(keyField);
        settingsForm.append(pollChoice);
        settingsForm.append(notifyChoice);
        settingsForm.addCommand(saveCommand);
        // Without a client there is no working chat list to go back to, so a first start offers
        // only saving or exiting.
        if (client != null) {
            settingsForm.addCommand(cancelCommand);
        } else {
            settingsForm.addCommand(exitCommand);
        }
        settingsForm.setCommandListener(this);
        display.setCurrent(settingsForm);
    }

    private void saveSettings() {
        String newKey = f.c(keyField.getString());
        String newUrl = urlField.getString().trim();
        // Leaves the form shown with an alert when f.a_4 rejects the normalized key; nothing is
        // stored in that case.
        if (!f.a_4(newKey)) {
            showError(
                "Der Schl\u00fcssel muss 26 Zeichen lang sein (a-z, 2-7).",
                settingsForm);
            return;
        }
        if (!(newUrl.startsWith("http://") || newUrl.startsWith("https://"))) {
            showError("Die URL muss mit http:// anfangen.", settingsForm);
            return;
        }

        // A new client is needed only when the key or URL changed or none exists yet; changing
        // only poll or notify options keeps the session.
        boolean reconnect = !newKey.equals(key)
            || !newUrl.equals(serverUrl) || client == null;
        key = newKey;
        serverUrl = newUrl;
        pollIndex = pollChoice.getSelectedIndex();
        // Example: only "Ton" checked gives 0 | 2 = 2.
        notifyFlags = (notifyChoice.isSelected(0) ? 1 : 0)
            | (notifyChoice.isSelected(1) ? 2 : 0);
        saveConfig();

        settingsForm = null;
        display.setCurrent(chatList);
        if (reconnect) {
            // The old cursor belongs to the old session, so it is cleared and hello fetches a
            // fresh cursor and sequence.
            client = new d(new b(), serverUrl, key, sessionCount);
            pollCursor = "";
            enqueue(TASK_HELLO, null, null);
        } else {
            // Wakes the waiting worker so it recomputes its timeout from the new pollIndex: a
            // switch to "Aus" makes it wait with no timeout, and a switch from "Aus" finds the
            // poll already due.
            wakeWorker();
        }
    }

    // ===================================================================
    //  Eingaben aus den Masken
    // ===================================================================

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            destroyApp(true);
            notifyDestroyed();

        } else if (c == settingsCommand) {
            showSettings();

        } else if (c == saveCommand) {
            saveSettings();

        } else if (d == settingsForm && c == cancelCommand) {
            settingsForm = null;
            display.setCurrent(chatList);

        } else if (d == chatList && c == openCommand) {
            int i = chatList.getSelectedIndex();
            // Same lock that loadChats and updateChat hold while changing the vectors, so index
            // and name are read from one consistent state.
            synchronized (this) {
                if (i >= 0 && i < chatIds.size()) {
                    enqueue(TASK_OPEN_CHAT,
                        chatIds.elementAt(i), chatNames.elementAt(i));
                }
            }

        } else if (d == chatList && c == reloadCommand) {
            // Also clears a "Neu: ..." title left by notifyNew.
            updateTitle();
            enqueue(TASK_RELOAD_CHATS, null, null);

        } else if (d == chatList && c == contactsCommand) {
            searchBox = new TextBox("Kontakt suchen", "", 30, TextField.ANY);
            searchBox.addCommand(searchCommand);
            searchBox.addCommand(cancelCommand);
            searchBox.setCommandListener(this);
            display.setCurrent(searchBox);

        } else if (d == searchBox && c == searchCommand) {
            enqueue(TASK_SEARCH, searchBox.getString(), null);

        } else if (d == searchBox && c == cancelCommand) {
            display.setCurrent(chatList);

        } else if (d == searchResults && c == openCommand) {
            int i = searchResults.getSelectedIndex();
            if (i >= 0 && i < searchIds.size()) {
                enqueue(TASK_OPEN_CHAT,
                    searchIds.elementAt(i), searchResults.getString(i));
            }

        } else if (d == searchResults && c == backCommand) {
            display.setCurrent(searchBox);

        } else if (d == messageForm && c == backCommand) {
            // Clearing currentChatId first lets later polls mark this chat unread again instead of
            // treating it as open.
            currentChatId = null;
            messageForm = null;
            updateTitle();
            refreshChatList();
            display.setCurrent(chatList);
            // A non-null third argument makes handleTask run this reload quietly, with no ticker
            // and no error alert.
            enqueue(TASK_RELOAD_CHATS, null, Boolean.TRUE);

        } else if (d == messageForm && c == writeCommand) {
            // Constraint 0 is TextField.ANY; up to 1000 characters.
            replyBox = new TextBox("An " + currentChatName, "", 1000, 0);
            replyBox.addCommand(sendCommand);
            replyBox.addCommand(cancelCommand);
            replyBox.setCommandListener(this);
            display.setCurrent(replyBox);

        } else if (d == messageForm && c == olderCommand) {
            enqueue(TASK_LOAD_OLDER, currentChatId, oldestMsgId);

        } else if (d == messageForm && c == reloadCommand) {
            enqueue(TASK_OPEN_CHAT, currentChatId, currentChatName);

        } else if (d == replyBox && c == sendCommand) {
            String text = replyBox.getString().trim();
            // Blank text queues nothing and the reply box stays on screen.
            if (text.length() > 0) {
                enqueue(TASK_SEND, currentChatId, text);
            }

        } else if (d == replyBox && c == cancelCommand) {
            // If the chat was closed meanwhile, return to the chat list.
            display.setCurrent(messageForm != null ? messageForm : chatList);
        }
    }

    // ===================================================================
    //  Arbeitsfaden
    // ===================================================================

    private static final int TASK_HELLO = 1;
    private static final int TASK_RELOAD_CHATS = 2;
    private static final int TASK_OPEN_CHAT = 3;
    private static final int TASK_LOAD_OLDER = 4;
    private static final int TASK_SEND = 5;
    private static final int TASK_SEARCH = 6;
    private static final int TASK_POLL = 7;
    private static final int TASK_MARK_READ = 8;

    /** Reiht eine Aufgabe ein und weckt den Arbeitsfaden. */
    private void enqueue(int type, Object arg1, Object arg2) {
        synchronized (taskQueue) {
            // Notify wakes the worker if it is waiting; the new task is handled after all earlier
            // ones.
            taskQueue.addElement(new Object[]{new Integer(type), arg1, arg2});
            taskQueue.notify();
        }
    }

    private void wakeWorker() {
        synchronized (taskQueue) {
            taskQueue.notify();
        }
    }

    public void run() {
        while (running) {
            Object[] task = null;
            synchronized (taskQueue) {
                // Loops so that a spurious wakeup or an interrupt leads back to recomputing the
                // timeout.
                while (running && taskQueue.isEmpty()) {
                    // A timeout of 0 means wait until notified, which is the case while no client
                    // exists or polling is off.
                    long wait = 0L;
                    if (client != null && POLL_INTERVALS[pollIndex] > 0) {
                        wait = nextPollTime - System.currentTimeMillis();
                        // Example: with pollIndex 2 and nextPollTime 60000 ms after the last task,
                        // the wait shrinks each time until it reaches 0 and the loop breaks.
                        if (wait <= 0L) {
                            break; // die Abfrage ist faellig
                        }
                    }
                    try {
                        taskQueue.wait(wait);
                    } catch (InterruptedException ignore) {
                        // die Schleife prueft den Zustand gleich nochmal
                    }
                }
                if (!running) {
                    return;
                }
                // Queue can still be empty here when the loop broke because a poll was due.
                if (!taskQueue.isEmpty()) {
                    task = (Object[]) taskQueue.elementAt(0);
                    taskQueue.removeElementAt(0);
                }
            }
            if (task == null) {
                // No queued task means the break above fired, so a poll is run in its place.
                task = new Object[]{new Integer(TASK_POLL), null, null};
            }
            handleTask(task);
        }
    }

    private void handleTask(Object[] task) {
        int type = ((Integer) task[0]).intValue();
        // Hintergrundaufgaben zeigen weder Ticker noch Fehlermeldungen
        boolean quiet = type == TASK_POLL || type == TASK_MARK_READ
            || (type == TASK_RELOAD_CHATS && task[2] != null);
        // Screen captured before showBusy, so an error alert returns to the screen the user was
        // on.
        Displayable current = display.getCurrent();
        if (!quiet) {
            showBusy(true);
        }
        try {
            // Early return still runs the finally block, so the ticker is removed and the next
            // poll time is set.
            if (client == null) {
                // noch keine Verbindung eingerichtet
                return;
            } else if (type == TASK_SEND) {
                sendMessage((String) task[1], (String) task[2]);
            } else if (type == TASK_OPEN_CHAT) {
                openChat((String) task[1], (String) task[2]);
            } else if (type == TASK_POLL) {
                poll();
            } else if (type == TASK_LOAD_OLDER) {
                loadOlder((String) task[1], (String) task[2]);
            } else if (type == TASK_RELOAD_CHATS) {
                loadChats();
            } else if (type == TASK_HELLO) {
                hello();
            } else if (type == TASK_SEARCH) {
                search((String) task[1]);
            } else if (type == TASK_MARK_READ) {
                client.a(new String[]{"mark", (String) task[1]});
            }
            // Reaching this line means the command finished without an exception, which marks the
            // connection as back online.
            setOffline(false);

        } catch (e bridge) {
            // Fehlermeldung des Dienstes
            if (!quiet) {
                showError(bridge.getMessage(), current);
            }

        } catch (IOException net) {
            // Only network failures switch the title to offline; service errors and other
            // exceptions leave it unchanged.
            setOffline(true);
            if (!quiet) {
                showError("Keine Verbindung: " + net.getMessage(), current);
            }

        } catch (SecurityException policy) {
            if (!quiet) {
                showError("Netzzugriff nicht erlaubt.", current);
            }

        } catch (Exception other) {
            // eine fehlerhafte Antwort darf das Programm nicht beenden
            if (!quiet) {
                showError(other.toString(), current);
            }
        } finally {
            // Runs after every task; the following line plans the next poll, for example 120 s
            // with pollIndex 3 gives now + 120000 ms, and with interval 0 it is simply now.
            if (!quiet) {
                showBusy(false);
            }
            // naechste Abfrage planen
            nextPollTime = System.currentTimeMillis() + POLL_INTERVALS[pollIndex] * 1000L;
        }
    }

    // ===================================================================
    //  Rueckmeldungen an der Oberflaeche
    // ===================================================================

    private void showBusy(boolean busy) {
        if (busy) {
            // Remembers which screen got the ticker so the same screen is cleared later, even if
            // another screen became current meanwhile.
            previousDisplayable = display.getCurrent();
            if (previousDisplayable != null) {
                previousDisplayable.setTicker(loadingTicker);
            }
        } else if (previousDisplayable != null) {
            previousDisplayable.setTicker(null);
            previousDisplayable = null;
        }
    }

    private void setOffline(boolean offline) {
        if (offline == this.offline) {
            return; // nur bei einem Wechsel neu zeichnen
        }
        this.offline = offline;
        updateTitle();
    }

    private void updateTitle() {
        chatList.setTitle(offline ? "Signal (offline)" : "Signal");
    }

    private void showError(final String message, final Displayable back) {
        Alert alert = new Alert("Fehler", message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // Display.setCurrent(Alert, Displayable) rejects an Alert or null as the next screen, so
        // both fall back to the chat list.
        Displayable returnTo = back instanceof Alert ? chatList : back;
        if (returnTo == null) {
            returnTo = chatList;
        }
        display.setCurrent(alert, returnTo);
    }

    // ===================================================================
    //  Befehle des Dienstes
    // ===================================================================

    /** hello -> "poll-cursor  poll-seq", danach die Chat-Liste laden. */
    private void hello() throws IOException, e {
        String[] reply = client.a(new String[]{"hello"});
        // reply[0] is split by f.a into two fields: cursor first, sequence second.
        String[] state = f.a(reply[0]);
        pollCursor = state[0];
        pollSeq = state[1];
        loadChats();
    }

    /** chats 0 -> die Liste der Chats neu laden. */
    private void loadChats() throws IOException, e {
        // lines[0] is a header and is skipped; each chat row needs at least five fields, using id
        // (0), unread flag "1" (1), name (3) and preview (4).
        String[] lines = client.a(new String[]{"chats", "0"});
        // der UI-Faden liest die Listen mit, etwa beim Zurueck aus dem Chat
        synchronized (this) {
            chatIds.removeAllElements();
            chatNames.removeAllElements();
            chatPreviews.removeAllElements();
            chatUnread.removeAllElements();
            for (int i = 1; i < lines.length; i++) {
                String[] fields = f.a(lines[i]);
                if (fields.length < 5) {
                    continue;
                }
                chatIds.addElement(fields[0]);
                chatUnread.addElement(fields[1].equals("1") ? Boolean.TRUE : Boolean.FALSE);
                chatNames.addElement(fields[3]);
                chatPreviews.addElement(fields[4]);
            }
        }
        refreshChatList();
    }

    private synchronized void refreshChatList() {
        // Remembers the id of the selected row from listedIds, not chatIds, because chatIds may
        // have been reordered since the list was drawn.
        int selected = chatList.getSelectedIndex();
        String selectedId = selected >= 0 && selected < chatList.size()
            && selected < listedIds.size()
            ? (String) listedIds.elementAt(selected) : null;
        chatList.deleteAll();
        int newIndex = 0;
        listedIds = new Vector();
        for (int i = 0; i < chatIds.size(); i++) {
            listedIds.addElement(chatIds.elementAt(i));
            boolean unread = ((Boolean) chatUnread.elementAt(i)).booleanValue();
            String row = (unread ? "* " : "")
                + chatNames.elementAt(i) + ": " + chatPreviews.elementAt(i);
            chatList.append(row, null);
            // If the remembered id is gone, newIndex stays 0 and the top chat is selected.
            if (chatIds.elementAt(i).equals(selectedId)) {
                newIndex = i;
            }
        }
        if (chatList.size() > 0) {
            // vorher ausgewaehlten Chat wieder auswaehlen
            chatList.setSelectedIndex(newIndex, true);
        }
        // Placeholder is appended after selection, so it is shown only when no chats exist and
        // commandAction ignores it, since chatIds is empty.
        if (chatIds.size() == 0) {
            chatList.append("(noch keine Chats)", null);
        }
    }

    /** msgs <id> 0 -> den Chat mit seinen neuesten Nachrichten oeffnen. */
    private void openChat(String chatId, String fallbackTitle) throws IOException, e {
        String[] lines = client.a(new String[]{"msgs", chatId, "0"});
        // Header fields: 0 is the chat title, used if not empty, and 2 equal to "1" means older
        // messages exist.
        String[] head = f.a(lines[0]);

        currentChatId = chatId;
        currentChatName = head[0].length() > 0 ? head[0] : fallbackTitle;
        // A fresh set per opened chat, since it must describe only the messages on the new form.
        shownMessageIds = new Hashtable();
        oldestMsgId = "0";

        Form form = new Form(currentChatName);
        form.addCommand(writeCommand);
        form.addCommand(backCommand);
        form.addCommand(reloadCommand);
        form.setCommandListener(this);

        Item last = null;
        for (int i = 1; i < lines.length; i++) {
            String[] fields = f.a(lines[i]);
            if (fields.length < 3) {
                continue;
            }
            // The first message line holds the oldest message on this page, so its id becomes the
            // starting point for loading older ones.
            if (i == 1) {
                oldestMsgId = fields[0];
            }
            // Message rows are id, sender and text; the id also serves as the timestamp passed to
            // formatTime.
            last = buildMessageItem(fields[0], fields[1], fields[2]);
            shownMessageIds.put(fields[0], fields[0]);
            form.append(last);
        }
        if (last == null) {
            form.append(new StringItem(null, "Noch keine Nachrichten."));
        }
        if (head.length > 2 && head[2].equals("1")) {
            form.addCommand(olderCommand);
        }

        messageForm = form;
        updateTitle();
        // Clears the unread mark and redraws the chat list.
        setUnread(chatId, false);
        display.setCurrent(form);
        if (last != null) {
            display.setCurrentItem(last); // zur neuesten Nachricht springen
        }
    }

    /** msgs <id> <aelteste> -> aeltere Nachrichten oben einfuegen. */
    private void loadOlder(String chatId, String fromMsgId) throws IOException, e {
        // Drops the result if the user closed or switched chats while the task was queued.
        if (messageForm == null || !chatId.equals(currentChatId)) {
            return;
        }
        String[] lines = client.a(new String[]{"msgs", chatId, fromMsgId});
        String[] head = f.a(lines[0]);
        int inserted = 0;
        for (int i = 1; i < lines.length; i++) {
            String[] fields = f.a(lines[i]);
            // Skips rows already on the form, since the requested page may overlap the messages
            // shown.
            if (fields.length < 3 || shownMessageIds.containsKey(fields[0])) {
                continue;
            }
            if (i == 1) {
                oldestMsgId = fields[0];
            }
            shownMessageIds.put(fields[0], fields[0]);
            // Inserting at 0, 1, 2, ... keeps the server's order for the new block, all above the
            // messages already shown.
            messageForm.insert(inserted++, buildMessageItem(fields[0], fields[1], fields[2]));
        }
        // Without header flag "1" there is nothing older left to load, so the command is removed.
        if (head.length <= 2 || !head[2].equals("1")) {
            messageForm.removeCommand(olderCommand);
        }
        if (inserted > 0) {
            display.setCurrentItem(messageForm.get(0));
        }
    }

    /** send <id> <text> -> die Nachricht ans Ende des Chats anhaengen. */
    private void sendMessage(String chatId, String text) throws IOException, e {
        String[] lines = client.a(new String[]{"send", chatId, text});
        // Uses the first field of the reply's first line as the message id, or client.a() when the
        // reply has no lines.
        String msgId = lines.length > 0
            ? f.a(lines[0])[0] : String.valueOf(client.a());

        // Appends only if the message went to the chat still open; otherwise the user returns to
        // the chat list.
        if (messageForm != null && chatId.equals(currentChatId)) {
            appendMessage(msgId, "Me", text);
            display.setCurrent(messageForm);
            display.setCurrentItem(messageForm.get(messageForm.size() - 1));
        } else {
            display.setCurrent(chatList);
        }
        replyBox = null;
    }

    /** find <text> -> passende Kontakte anzeigen. */
    private void search(String prefix) throws IOException, e {
        String[] lines = client.a(new String[]{"find", prefix});
        // Title counts all reply lines, including any skipped below for having fewer than two
        // fields.
        searchResults = new List(lines.length + " gefunden", List.IMPLICIT);
        searchResults.setFitPolicy(Choice.TEXT_WRAP_OFF);
        searchIds = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String[] fields = f.a(lines[i]);
            if (fields.length < 2) {
                continue;
            }
            searchIds.addElement(fields[0]);
            searchResults.append(fields[1], null);
        }
        searchResults.setSelectCommand(openCommand);
        searchResults.addCommand(backCommand);
        searchResults.setCommandListener(this);
        display.setCurrent(searchResults);
    }

    /** poll <cursor> <seq> 0 -> neue Nachrichten eintragen und melden. */
    private void poll() throws IOException, e {
        String[] lines = client.a(new String[]{
            "poll", pollCursor, pollSeq, "0"});
        String[] head = f.a(lines[0]);
        // bei geaendertem Cursor wird die ganze Liste neu geladen
        boolean overflow = !head[0].equals(pollCursor);
        pollCursor = head[0];
        pollSeq = head[1];
        if (overflow) {
            loadChats();
            return;
        }

        // Benachrichtigung erst, wenn alles eingetragen ist
        String lastUnread = null;
        boolean openChanged = false;
        for (int i = 1; i < lines.length; i++) {
            String[] fields = f.a(lines[i]);
            // Poll rows need five fields: chat id, message id, chat name, sender and text.
            if (fields.length < 5) {
                continue;
            }
            String chatId = fields[0];
            String msgId = fields[1];
            String chatName = fields[2];
            String sender = fields[3];
            String text = fields[4];
            // Sender "Me" marks the user's own messages, which never trigger a notification or an
            // unread mark.
            boolean fromMe = sender.equals("Me");

            // A message for the open chat is appended to its form and, if it came from someone
            // else, moves focus to the new message.
            if (messageForm != null && chatId.equals(currentChatId)) {
                if (!shownMessageIds.containsKey(msgId)) {
                    appendMessage(msgId, sender, text);
                    if (!fromMe) {
                        openChanged = true;
                        if (display.getCurrent() == messageForm) {
                            display.setCurrentItem(messageForm.get(messageForm.size() - 1));
                        }
                        lastUnread = chatName;
                    }
                }
                // auch der offene Chat rueckt in der Liste nach oben, bleibt aber gelesen
                updateChat(chatId, chatName, (fromMe ? "Du: " : "") + text, false);
            } else {
                // Other chats move to the top and get an unread mark for messages from others.
                updateChat(chatId, chatName, (fromMe ? "Du: " : "") + text, !fromMe);
                if (!fromMe) {
                    lastUnread = chatName;
                }
            }
        }
        // Redraws only if the reply carried rows after its header.
        if (lines.length > 1) {
            refreshChatList();
        }
        if (openChanged) {
            // den offenen Chat beim Dienst als gelesen melden
            enqueue(TASK_MARK_READ, currentChatId, null);
        }
        // One alert per poll, naming the chat of the last row that came from someone else.
        if (lastUnread != null) {
            notifyNew(lastUnread);
        }
    }

    private void appendMessage(String msgId, String sender, String text) {
        if (shownMessageIds.containsKey(msgId)) {
            return;
        }
        shownMessageIds.put(msgId, msgId);
        // eine leere Seite traegt noch den Hinweis statt Nachrichten
        if (messageForm.size() == 1 && messageForm.get(0).getLabel() == null) {
            messageForm.delete(0);
        }
        messageForm.append(buildMessageItem(msgId, sender, text));
    }

    private Item buildMessageItem(String msgId, String sender, String text) {
        String author;
        // Example: no sender in chat "Anna Berg" gives author "Anna"; sender "Me" shows as "Ich".
        if (sender.equals("Me")) {
            author = "Ich";
        } else if (sender.length() > 0) {
            author = sender;
        } else {
            // ohne Absender: erstes Wort des Chatnamens
            author = firstWord(currentChatName);
        }
        StringItem item = new StringItem(
            author + " " + formatTime(msgId), text);
        item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE
            | Item.LAYOUT_NEWLINE_AFTER);
        return item;
    }

    // ===================================================================
    //  Chat-Liste pflegen
    // ===================================================================

    /**
     * Traegt eine Nachricht in die Listendaten ein und stellt den Chat auf den
     * ersten Platz.
     */
    private synchronized void updateChat(String chatId, String name, String preview,
        boolean unread) {
        int idx = chatIds.indexOf(chatId);
        if (idx >= 0) {
            // eine bestehende ungelesene Markierung bleibt, solange der Chat
            // nicht offen ist
            boolean wasUnread = ((Boolean) chatUnread.elementAt(idx)).booleanValue();
            // Example: a chat already marked unread and not open, receiving an own message (unread
            // false), keeps its mark.
            unread = unread || (wasUnread && !chatId.equals(currentChatId));
            chatIds.removeElementAt(idx);
            chatNames.removeElementAt(idx);
            chatPreviews.removeElementAt(idx);
            chatUnread.removeElementAt(idx);
        }
        // Newlines become spaces and the text is cut to 40 characters, so a 55-character preview
        // keeps its first 40.
        String shortPreview = preview.replace('\n', ' ');
        if (shortPreview.length() > 40) {
            shortPreview = shortPreview.substring(0, 40);
        }
        chatIds.insertElementAt(chatId, 0);
        chatNames.insertElementAt(name, 0);
        chatPreviews.insertElementAt(shortPreview, 0);
        chatUnread.insertElementAt(unread ? Boolean.TRUE : Boolean.FALSE, 0);
    }

    private void setUnread(String chatId, boolean unread) {
        int idx = chatIds.indexOf(chatId);
        // An unknown id changes nothing and skips the redraw.
        if (idx >= 0) {
            chatUnread.setElementAt(unread ? Boolean.TRUE : Boolean.FALSE, idx);
            refreshChatList();
        }
    }

    private void notifyNew(String chatName) {
        if ((notifyFlags & 1) != 0) {
            // Vibration lasts 400 ms and the backlight flash 1000 ms; the flash happens whatever
            // notifyFlags holds.
            display.vibrate(400);
        }
        if ((notifyFlags & 2) != 0) {
            AlertType.INFO.playSound(display);
        }
        display.flashBacklight(1000);
        // Title hint only while the chat list is visible; the next updateTitle replaces it.
        if (display.getCurrent() == chatList) {
            chatList.setTitle("Neu: " + chatName);
        }
    }

    // ===================================================================
    //  kleine Hilfen
    // ===================================================================

    private static String firstWord(String text) {
        int space = text.indexOf(' ');
        // A space at index 0, or no space at all, returns the whole text.
        return space > 0 ? text.substring(0, space) : text;
    }

    /** Zeitstempel in ms -> "HH:mm", an anderen Tagen mit Datum davor. */
    private static String formatTime(String millis) {
        long value;
        try {
            // An id that is not a number yields an empty time, and the label shows only the
            // author.
            value = Long.parseLong(millis);
        } catch (NumberFormatException ex) {
            return "";
        }
        Calendar msg = Calendar.getInstance();
        msg.setTime(new Date(value));
        Calendar today = Calendar.getInstance();
        String clock = f.a(msg.get(Calendar.HOUR_OF_DAY))
            + ":" + f.a(msg.get(Calendar.MINUTE));
        // Same calendar day as now shows only the clock.
        if (msg.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
            && msg.get(Calendar.MONTH) == today.get(Calendar.MONTH)
            && msg.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return clock;
        }
        // Calendar.MONTH counts from 0, so March (2) is printed through f.a(3), before the clock.
        return f.a(msg.get(Calendar.DAY_OF_MONTH)) + "."
            + f.a(msg.get(Calendar.MONTH) + 1) + ". " + clock;
    }
}
