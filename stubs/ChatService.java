/*
 * Stand-in for SignalME's chat service, which can't be had here: a small working service in
 * memory, following ../shared/PROTOCOL.md. JDK classes only; run it as
 *   java stubs/ChatService.java PORT KEY [CONTACT NAME ...]
 * It listens on 127.0.0.1. A line typed on its console as "Name: text" is a message from that
 * contact to the phone; what the phone sends is printed there.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatService {

    /*
     * MicroEmulator's HttpConnection hands over no body for a status from 400 on, so the
     * service's errors go out with this status, which the protocol allows (any but 200).
     */
    static final int ERROR_STATUS = 299;

    static final class Message {
        final long id;
        final String sender;
        final String text;

        Message(long id, String sender, String text) {
            this.id = id;
            this.sender = sender;
            this.text = text;
        }
    }

    static final class Chat {
        final String id;
        final String name;
        final List<Message> messages = new ArrayList<>();
        boolean unread;

        Chat(String id, String name) {
            this.id = id;
            this.name = name;
        }

        long lastTime() {
            return messages.isEmpty() ? 0 : messages.get(messages.size() - 1).id;
        }
    }

    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    final String key;
    /** Changes at every start, so the phone sees that its seq no longer holds. */
    final String cursor = Long.toString(System.currentTimeMillis(), 36);
    final Map<String, Chat> chats = new LinkedHashMap<>();
    /** Poll events; the seq of events.get(i) is i + 1. */
    final List<String[]> events = new ArrayList<>();
    long lastMessageId;

    ChatService(String key) {
        this.key = key;
    }

    synchronized Chat contact(String name) {
        for (Chat chat : chats.values()) {
            if (chat.name.equals(name)) {
                return chat;
            }
        }
        Chat chat = new Chat(String.valueOf(chats.size() + 1), name);
        chats.put(chat.id, chat);
        return chat;
    }

    /** Stores a message with a fresh id (its time in ms) and makes it an event. */
    synchronized Message add(Chat chat, String sender, String text) {
        long id = Math.max(System.currentTimeMillis(), lastMessageId + 1);
        lastMessageId = id;
        Message message = new Message(id, sender, text);
        chat.messages.add(message);
        chat.unread = !sender.equals("Me");
        events.add(new String[]{chat.id, String.valueOf(id), chat.name, sender, text});
        return message;
    }

    synchronized List<String[]> answer(String[] request) throws Failure {
        if (request.length < 3 || !request[0].equals(key)) {
            throw new Failure("Unbekannter Schl\u00fcssel");
        }
        String command = request[2];
        List<String[]> reply = new ArrayList<>();
        if (command.equals("hello")) {
            reply.add(new String[]{cursor, String.valueOf(events.size())});
        } else if (command.equals("chats")) {
            List<Chat> active = new ArrayList<>();
            for (Chat chat : chats.values()) {
                if (!chat.messages.isEmpty()) {
                    active.add(chat);
                }
            }
            active.sort(Comparator.comparingLong(Chat::lastTime).reversed());
            reply.add(new String[]{String.valueOf(active.size())});
            for (Chat chat : active) {
                Message last = chat.messages.get(chat.messages.size() - 1);
                reply.add(new String[]{chat.id, chat.unread ? "1" : "0", String.valueOf(last.id),
                    chat.name, (last.sender.equals("Me") ? "Du: " : "") + last.text});
            }
        } else if (command.equals("msgs")) {
            Chat chat = chat(request, 3);
            long from = Long.parseLong(field(request, 4));
            int end = chat.messages.size();
            while (from != 0 && end > 0 && chat.messages.get(end - 1).id >= from) {
                end--;
            }
            int start = Math.max(0, end - 10);
            reply.add(new String[]{chat.name, String.valueOf(end - start), start > 0 ? "1" : "0"});
            for (Message message : chat.messages.subList(start, end)) {
                reply.add(new String[]{String.valueOf(message.id), message.sender, message.text});
            }
            chat.unread = false;
        } else if (command.equals("send")) {
            Chat chat = chat(request, 3);
            String text = field(request, 4);
            Message message = add(chat, "Me", text);
            System.out.println("An " + chat.name + ": " + text);
            reply.add(new String[]{String.valueOf(message.id)});
        } else if (command.equals("find")) {
            String prefix = field(request, 3).toLowerCase();
            for (Chat chat : chats.values()) {
                if (chat.name.toLowerCase().startsWith(prefix)) {
                    reply.add(new String[]{chat.id, chat.name});
                }
            }
        } else if (command.equals("poll")) {
            reply.add(new String[]{cursor, String.valueOf(events.size())});
            if (field(request, 3).equals(cursor)) {
                for (int seq = Integer.parseInt(field(request, 4)); seq < events.size(); seq++) {
                    reply.add(events.get(seq));
                }
            }
        } else if (command.equals("mark")) {
            chat(request, 3).unread = false;
        } else {
            throw new Failure("Unbekannter Befehl");
        }
        return reply;
    }

    Chat chat(String[] request, int index) throws Failure {
        Chat chat = chats.get(field(request, index));
        if (chat == null) {
            throw new Failure("Unbekannter Chat");
        }
        return chat;
    }

    static String field(String[] request, int index) throws Failure {
        if (index >= request.length) {
            throw new Failure("Unvollst\u00e4ndiger Auftrag");
        }
        return request[index];
    }

    void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        StringBuilder out = new StringBuilder();
        try {
            for (String[] line : answer(split(body))) {
                for (int i = 0; i < line.length; i++) {
                    out.append(i > 0 ? "\t" : "").append(escape(line[i]));
                }
                out.append('\n');
            }
        } catch (Failure | RuntimeException failure) {
            status = ERROR_STATUS;
            out.setLength(0);
            out.append(failure instanceof Failure ? failure.getMessage() : "Fehlerhafter Auftrag");
        }
        byte[] data = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(data);
        }
    }

    static String escape(String field) {
        return field.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    static String[] split(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\t') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (ch == '\\' && i + 1 < line.length()) {
                char next = line.charAt(++i);
                field.append(next == 't' ? '\t' : next == 'n' ? '\n' : next);
            } else {
                field.append(ch);
            }
        }
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("java stubs/ChatService.java PORT KEY [CONTACT NAME ...]");
            System.exit(2);
        }
        ChatService service = new ChatService(args[1]);
        for (int i = 2; i < args.length; i++) {
            service.contact(args[i]);
        }
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", service::handle);
        server.start();
        System.out.println("Chat-Dienst: http://127.0.0.1:" + server.getAddress().getPort()
            + "/  Schl\u00fcssel: " + args[1]);
        System.out.println("Nachricht an das Telefon: Name: Text");

        BufferedReader console = new BufferedReader(
            new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            int colon = line.indexOf(": ");
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            service.add(service.contact(name), name, line.substring(colon + 2));
        }
    }
}
