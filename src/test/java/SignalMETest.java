/*
 * Drives SignalME end to end inside MicroEmulator's Headless runner. Each test starts the chat
 * service from stubs/ChatService.java as a separate JVM on a local port, then starts or restarts
 * the MIDlet, presses commands by label and waits until titles, list rows, form items or alerts
 * match. Lines written to the service's stdin become messages from a contact, and its stdout is
 * collected in printed so tests can check what the phone sent. Screens are read through
 * MIDletBridge's display access and, where no getter exists, by reflection into emulator and
 * SignalME fields. The worker thread changes screens on its own schedule, so every check goes
 * through waitFor, and settle or pollNow first wait until that thread is idle in run().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Each job of SignalME as MicroEmulator runs it (Headless, memory record store), against the
 * stand-in of stubs/ that the test starts. The tests read what the screens show.
 */
public class SignalMETest {

    /**
     * 26 characters drawn only from a-z and 2-7, so f.a_4 accepts it; the service is started with
     * serviceKey, which equals KEY unless a test changes it.
     */
    static final String KEY = "abcdefghijklmnopqrstuvwx27";

    /**
     * The running service process; stop() destroys it, and a test that restarts the service
     * replaces it here.
     */
    Process service;
    /**
     * Autoflushing UTF-8 writer onto the service's stdin, used by say(); a new one is made at each
     * startService.
     */
    PrintStream console;
    /**
     * Filled by a reader thread while tests read it, hence the synchronized list; cleared at each
     * startService, so it holds only the current process's output.
     */
    final java.util.List<String> printed = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Picked on the first startService of a test and then reused, so a restarted service answers
     * at the URL SignalME already saved.
     */
    int port;
    /**
     * Key handed to the next started service; any other value than the app's makes the service
     * answer every request with Unbekannter Schlüssel.
     */
    String serviceKey = KEY;

    /**
     * Destroys a still running SignalME before the service goes; the instanceof check skips it
     * when the current MIDlet is no SignalME, as after Ende. waitFor ensures the process has
     * exited before the next test.
     */
    @After
    public void stop() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet instanceof SignalME) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        if (service != null) {
            service.destroy();
            service.waitFor();
        }
    }

    // ---- erster Start ---------------------------------------------------

    @Test
    public void firstStartRefusesBadSettingsAndSavesGoodOnes() throws Exception {
        startService();
        // Said before the app starts, so Anna's chat already has a message when the first list
        // loads after saving.
        say("Anna: Hallo");
        start();
        // With nothing saved yet the app is expected to open on the settings form.
        assertEquals("Einstellungen", current().getTitle());

        // field(0) is the URL and field(1) the key; "abc" breaks the 26-character rule.
        fillSettings(url(), "abc");
        press("Speichern");
        assertAlert("Der Schl\u00fcssel muss 26 Zeichen lang sein (a-z, 2-7).");
        // A valid key with a non-http URL is refused for the URL instead.
        fillSettings("ftp://127.0.0.1/", KEY);
        press("Speichern");
        assertAlert("Die URL muss mit http:// anfangen.");
        // After a restart the key field is still empty, so neither refused attempt was stored.
        restart();
        assertEquals("Einstellungen", current().getTitle());
        assertEquals("", field(1).getString());

        // The key with surrounding spaces and in upper case is expected to be accepted, as f.c
        // would reduce it to KEY, and the chat list then shows Anna's message with the * of an
        // unread chat.
        fillSettings(url(), " " + KEY.toUpperCase() + " ");
        press("Speichern");
        waitForRows("* Anna: Hallo");
    }

    // ---- Einstellungen bleiben --------------------------------------------

    @Test
    public void settingsAreKeptAndCancelLeavesThem() throws Exception {
        startService();
        start();
        fillSettings(url(), KEY);
        ((ChoiceGroup) form().get(2)).setSelectedIndex(1, true);
        ((ChoiceGroup) form().get(3)).setSelectedFlags(new boolean[]{false, true});
        press("Speichern");
        waitForRows("(noch keine Chats)");

        // The restart goes straight to the chat list, which shows the settings were stored.
        restart();
        waitForRows("(noch keine Chats)");
        press("Einstellungen");
        waitForTitle("Einstellungen");
        assertEquals(url(), field(0).getString());
        assertEquals(KEY, field(1).getString());
        assertEquals(1, ((ChoiceGroup) form().get(2)).getSelectedIndex());
        boolean[] notify = new boolean[2];
        ((ChoiceGroup) form().get(3)).getSelectedFlags(notify);
        assertTrue(Arrays.equals(new boolean[]{false, true}, notify));

        // An edited URL followed by Abbrechen must leave the stored URL in place when the form is
        // opened again.
        field(0).setString("http://127.0.0.1:1/");
        press("Abbrechen");
        waitForTitle("Signal");
        press("Einstellungen");
        waitForTitle("Einstellungen");
        assertEquals(url(), field(0).getString());
    }

    // ---- Chat-Liste ----------------------------------------------------

    @Test
    public void chatListLoadsReloadsAndMarksUnread() throws Exception {
        startService();
        signIn();
        waitForRows("(noch keine Chats)");
        // Said after the first load, so the message is expected to appear once Neu laden reloads
        // the list.
        say("Anna: Hallo");
        press("Neu laden");
        waitForRows("* Anna: Hallo");
    }

    // ---- Chat oeffnen ------------------------------------------------------

    @Test
    public void openChatShowsNewestPageAndOlderInsertsTheRest() throws Exception {
        startService();
        // Twelve messages: the service pages ten at a time, so the chat opens on messages 3 to 12
        // and Ältere adds 1 and 2.
        for (int i = 1; i <= 12; i++) {
            say("Anna: Nachricht " + i);
        }
        signIn();
        waitForRows("* Anna: Nachricht 12");
        press("\u00d6ffnen");
        waitForTitle("Anna");
        assertEquals(10, form().size());
        // Each message is a StringItem whose label is sender and time, hours and minutes two
        // digits each, as f.a gives them.
        assertTrue(((StringItem) form().get(0)).getLabel().matches("Anna \\d\\d:\\d\\d"));
        assertEquals("Nachricht 3", ((StringItem) form().get(0)).getText());
        assertTrue(commands().contains("\u00c4ltere"));

        press("\u00c4ltere");
        // The two older messages go in front, so index 0 holds message 1 and index 11 message 12.
        waitFor("older page", () -> form().size() == 12);
        assertEquals("Nachricht 1", ((StringItem) form().get(0)).getText());
        assertEquals("Nachricht 12", ((StringItem) form().get(11)).getText());
        // The service reports no more older messages once the page starts at the first one, so the
        // command is expected to go.
        waitFor("no \u00c4ltere", () -> !commands().contains("\u00c4ltere"));
    }

    // ---- Schreiben und Senden ----------------------------------------------

    @Test
    public void sentMessageIsAppendedAndReachesTheService() throws Exception {
        startService();
        say("Anna: Hallo");
        signIn();
        waitForRows("* Anna: Hallo");
        press("\u00d6ffnen");
        waitForTitle("Anna");

        // Blank text: the reply box must stay on screen after Senden, and the count of An lines
        // below shows nothing was sent.
        write("   ");
        settle();
        assertTrue(current() instanceof TextBox);
        ((TextBox) current()).setString("Gru\u00df\tzur\u00fcck");
        press("Senden");
        // Anna's message is item 0, so the sent one is expected as item 1, labelled as from Ich.
        waitFor("sent", () -> current() instanceof Form && form().size() == 2);
        StringItem sent = (StringItem) form().get(1);
        assertTrue(sent.getLabel().startsWith("Ich "));
        assertEquals("Gru\u00df\tzur\u00fcck", sent.getText());
        waitFor("console", () -> printed.contains("An Anna: Gru\u00df\tzur\u00fcck"));
        // Exactly one send reached the service, so the blank attempt sent nothing.
        assertEquals(1, printed.stream().filter(line -> line.startsWith("An ")).count());
    }

    // ---- Kontaktsuche ---------------------------------------------------

    @Test
    public void contactSearchFindsAndOpensTheChat() throws Exception {
        // Three contacts but no messages, so the chat list starts empty.
        startService("Anna", "Bernd", "Berta");
        signIn();
        waitForRows("(noch keine Chats)");
        press("Kontakte");
        waitForTitle("Kontakt suchen");
        ((TextBox) current()).setString("BE");
        press("Suchen");
        waitForTitle("2 gefunden");
        assertEquals(Arrays.asList("Bernd", "Berta"), rows());
        ((List) current()).setSelectedIndex(1, true);
        press("\u00d6ffnen");
        waitForTitle("Berta");
        assertEquals("Noch keine Nachrichten.", ((StringItem) form().get(0)).getText());
    }

    // ---- Abfrage --------------------------------------------------------

    @Test
    public void pollMovesChatUpMarksOpenChatReadAndReloadsOnNewCursor() throws Exception {
        startService();
        say("Anna: eins");
        say("Bernd: zwei");
        signIn();
        // Bernd's message is newer, so his chat is listed first.
        waitForRows("* Bernd: zwei", "* Anna: eins");
        ((List) current()).setSelectedIndex(1, true);

        say("Anna: drei");
        // Runs the poll at once instead of waiting for its interval.
        pollNow();
        waitForRows("* Anna: drei", "* Bernd: zwei");
        // The title names the chat of the newly polled message.
        waitForTitle("Neu: Anna");
        assertEquals(0, ((List) current()).getSelectedIndex());

        press("\u00d6ffnen");
        waitForTitle("Anna");
        say("Anna: vier");
        pollNow();
        // With Anna's chat open, the polled message is appended to the form as a third item.
        waitFor("appended", () -> form().size() == 3);
        assertEquals("vier", ((StringItem) form().get(2)).getText());
        settle();
        press("Zur\u00fcck");
        settle();
        // Back on the list, Anna's row has lost its unread star while Bernd's keeps it.
        waitForRows("Anna: vier", "* Bernd: zwei");

        // A new service process has a new cursor and no events; the app is expected to notice the
        // changed cursor and reload the list, which then holds only Carla.
        service.destroy();
        service.waitFor();
        startService();
        say("Carla: neu hier");
        pollNow();
        waitForRows("* Carla: neu hier");
    }

    // ---- Fehler ---------------------------------------------------------

    @Test
    public void lostConnectionAndServiceErrorAreShown() throws Exception {
        startService();
        signIn();
        waitForRows("(noch keine Chats)");

        // With the service gone the request fails with an IOException, which the app is expected
        // to show as Keine Verbindung and mark in the list title.
        service.destroy();
        service.waitFor();
        press("Neu laden");
        waitFor("offline alert", () -> current() instanceof Alert
            && ((Alert) current()).getString().startsWith("Keine Verbindung: "));
        // Read through the chatList field because the alert, not the list, is on screen.
        assertEquals("Signal (offline)", midletField("chatList", List.class).getTitle());

        // A service with another key answers status 299 and Unbekannter Schlüssel, which b throws
        // as e and the app shows as an error alert.
        serviceKey = "zyxwvutsrqponmlkjihgfedcba";
        startService();
        // Dismissed only after the new service is up, so the next Neu laden reaches it.
        dismiss();
        waitFor("list", () -> current() instanceof List);
        press("Neu laden");
        assertAlert("Unbekannter Schl\u00fcssel");
    }

    // ---- Ende -----------------------------------------------------------

    @Test
    public void endStopsTheWorkerAndDestroysTheMidlet() throws Exception {
        startService();
        signIn();
        waitForRows("(noch keine Chats)");
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // worker() finds the thread by a SignalME.run frame on its stack.
        assertTrue(worker() != null);
        press("Ende");
        // Ende must end that thread and destroy the MIDlet, so the emulator's current MIDlet
        // changes.
        waitFor("worker ended", () -> worker() == null);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // ===================================================================
    //  Hilfen: Dienst, Emulator, Bildschirm
    // ===================================================================

    void startService(String... contacts) throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed again before the
        // service binds it.
        if (port == 0) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        // Runs the source file directly with the same JDK's java launcher; the arguments are port,
        // key and contact names.
        java.util.List<String> command = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + "/bin/java", "stubs/ChatService.java",
            String.valueOf(port), serviceKey));
        // Without names the service knows Anna and Bernd.
        command.addAll(Arrays.asList(contacts.length > 0 ? contacts : new String[]{"Anna", "Bernd"}));
        // Merging stderr means usage errors also show up in printed.
        service = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Autoflush, so each println from say reaches the service at once.
        console = new PrintStream(service.getOutputStream(), true, "UTF-8");
        BufferedReader out = new BufferedReader(
            new InputStreamReader(service.getInputStream(), StandardCharsets.UTF_8));
        printed.clear();
        // A daemon thread drains the output so the process never blocks on a full pipe; it ends
        // when the stream closes on destroy.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) {
                    printed.add(line);
                }
            } catch (Exception ignore) {
                // der Dienst ist beendet
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The service prints its address line only after its server started, so the first printed
        // line means it accepts requests.
        waitFor("service", () -> !printed.isEmpty());
    }

    String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Eine Zeile auf der Konsole des Dienstes; sie ist eingetragen, sobald er sie liest. */
    void say(String line) throws Exception {
        console.println(line);
        // Gives the service time to read and store the line before the test goes on.
        Thread.sleep(30);
    }

    void start() {
        // "--appclassloader system" loads SignalME from the test classpath; the wait covers the
        // MIDlet and its first screen appearing.
        Headless.main(new String[]{"--appclassloader", "system", "SignalME"});
        waitFor("start", () -> MIDletBridge.getCurrentMIDlet() instanceof SignalME && current() != null);
    }

    void restart() {
        // Ende ends the running MIDlet, initMIDlet(true) starts a new instance, and the wait
        // requires that instance to differ from before and to show a screen.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        press("Ende");
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("restart", () -> MIDletBridge.getCurrentMIDlet() != before
            && MIDletBridge.getCurrentMIDlet() instanceof SignalME && current() != null);
    }

    void signIn() {
        // Saving valid settings is expected to land on the list titled Signal.
        start();
        fillSettings(url(), KEY);
        press("Speichern");
        waitForTitle("Signal");
    }

    void fillSettings(String url, String key) {
        field(0).setString(url);
        field(1).setString(key);
    }

    void write(String text) {
        // Opens the reply box, enters the text and presses Senden; the caller checks what happens
        // next.
        press("Schreiben");
        waitFor("reply box", () -> current() instanceof TextBox);
        ((TextBox) current()).setString(text);
        press("Senden");
    }

    static Displayable current() {
        // The worker thread can change the screen between two calls, so callers read it again
        // rather than keep it.
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static Form form() {
        return (Form) current();
    }

    /**
     * Throws ClassCastException, failing the test, when the current screen is no Form or the item
     * is no TextField.
     */
    static TextField field(int index) {
        return (TextField) form().get(index);
    }

    /**
     * Row strings of the current List, in order.
     */
    static java.util.List<String> rows() {
        java.util.List<String> rows = new ArrayList<>();
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            rows.add(list.getString(i));
        }
        return rows;
    }

    static java.util.List<Command> commandsOf(Displayable screen) {
        try {
            // Displayable has no public getter for its commands, so the emulator's getCommands is
            // called by reflection.
            Method get = Displayable.class.getDeclaredMethod("getCommands");
            get.setAccessible(true);
            // Copied so that adding the select command leaves the screen's own vector alone.
            java.util.List<Command> all = new ArrayList<>((Vector<Command>) get.invoke(screen));
            if (screen instanceof List) {
                // A List keeps its select command in selCommand; adding it lets press choose it as
                // well.
                Field select = List.class.getDeclaredField("selCommand");
                select.setAccessible(true);
                all.add((Command) select.get(screen));
            }
            return all;
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    static java.util.List<String> commands() {
        java.util.List<String> labels = new ArrayList<>();
        for (Command command : commandsOf(current())) {
            labels.add(command.getLabel());
        }
        return labels;
    }

    /** Waehlt einen Befehl des Bildschirms, wie die Softtaste es taete. */
    static void press(String label) {
        // The screen is read once so the command found and the screen handed to commandAction
        // belong together; the first exact label match wins, and a miss lists the labels that were
        // there.
        Displayable screen = current();
        for (Command command : commandsOf(screen)) {
            if (command.getLabel().equals(label)) {
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, screen);
                return;
            }
        }
        fail("no command " + label + " on " + screen.getTitle() + ": " + commands());
    }

    static void waitFor(String what, BooleanSupplier done) {
        // Checks every 20 ms for up to 15 s; on timeout the message names the awaited state, the
        // title and, for a list, its rows.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited for " + what + "; screen: " + current().getTitle()
                    + (current() instanceof List ? " " + rows() : ""));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    static void waitForTitle(String title) {
        waitFor("title " + title, () -> title.equals(current().getTitle()));
    }

    static void waitForRows(String... rows) {
        waitFor("rows " + Arrays.asList(rows), () -> current() instanceof List
            && rows().equals(Arrays.asList(rows)));
        // Settles afterwards so the next step does not race tasks the worker still has queued.
        settle();
    }

    static void assertAlert(String message) {
        waitFor("alert " + message, () -> current() instanceof Alert);
        // Every error alert is expected to be titled Fehler; it is dismissed so the next step sees
        // the screen behind it.
        assertEquals("Fehler", current().getTitle());
        assertEquals(message, ((Alert) current()).getString());
        dismiss();
    }

    static void dismiss() {
        Displayable alert = current();
        // Presses the alert's first command and waits until another screen is shown.
        press(commands().get(0));
        waitFor("alert gone", () -> current() != alert);
    }

    static Field member(String name) throws ReflectiveOperationException {
        Field field = SignalME.class.getDeclaredField(name);
        // setAccessible lets the test read SignalME's fields whatever their access.
        field.setAccessible(true);
        return field;
    }

    static <T> T midletField(String name, Class<T> type) {
        try {
            // Read from the current MIDlet, so after a restart it reads the new instance.
            return type.cast(member(name).get(MIDletBridge.getCurrentMIDlet()));
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    /** Der Arbeitsfaden von SignalME, oder null, wenn keiner laeuft. */
    static Thread worker() {
        // Walks every live thread's stack and returns the first thread with a SignalME.run frame.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread
            : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("SignalME") && frame.getMethodName().equals("run")) {
                    return thread.getKey();
                }
            }
        }
        return null;
    }

    /** Wartet, bis der Arbeitsfaden keine Aufgabe mehr hat. */
    static void settle() {
        // Idle means a worker exists, taskQueue is empty and its top frame outside
        // java.lang.Object is run, that is, it is inside Object.wait called from run; the queue is
        // checked again after the stack walk since a task may arrive meanwhile. With no worker it
        // never settles and times out.
        Vector queue = midletField("taskQueue", Vector.class);
        waitFor("worker idle", () -> {
            Thread worker = worker();
            if (!queue.isEmpty() || worker == null) {
                return false;
            }
            // wartet der Faden in run() auf die naechste Aufgabe?
            for (StackTraceElement frame : worker.getStackTrace()) {
                if (!frame.getClassName().equals("java.lang.Object")) {
                    return frame.getMethodName().equals("run") && queue.isEmpty();
                }
            }
            return false;
        });
    }

    /** Holt die naechste Abfrage vor, statt ihr Intervall abzuwarten. */
    static void pollNow() {
        // settle first so the poll does not overlap a running task; nextPollTime 0 puts the next
        // poll in the past, and notify, which requires the queue's monitor, wakes a worker waiting
        // on the queue.
        settle();
        Vector queue = midletField("taskQueue", Vector.class);
        synchronized (queue) {
            try {
                member("nextPollTime").setLong(MIDletBridge.getCurrentMIDlet(), 0L);
            } catch (ReflectiveOperationException ex) {
                throw new AssertionError(ex);
            }
            queue.notify();
        }
    }
}
