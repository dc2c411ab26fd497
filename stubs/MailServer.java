/*
 * Stand-in for the SMTP server Picondo sends QSL cards through (EmailUtils, security "None", so
 * plain SMTP on port 25 with AUTH PLAIN or LOGIN). It listens on 127.0.0.1, accepts mail only
 * after a login from stubs/devices/mail-accounts.properties, and keeps each message it receives
 * as <store>/mail/<time>-<n>.eml, with every attachment decoded beside it (<time>-<n>-<name>), so
 * the card can be looked at. <store> is $PICONDO_STUBS_DIR (default <java.io.tmpdir>/picondo-stubs).
 *
 * Start it from the project folder (port 25 needs root): java stubs/MailServer.java [--port 25]
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailServer {

    static final Properties ACCOUNTS = new Properties();
    static final Path STORE = Path.of(System.getenv().getOrDefault("PICONDO_STUBS_DIR",
            Path.of(System.getProperty("java.io.tmpdir"), "picondo-stubs").toString()), "mail");
    static final AtomicInteger COUNT = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        int port = args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 25;
        try (var in = Files.newInputStream(Path.of("stubs", "devices", "mail-accounts.properties"))) {
            ACCOUNTS.load(in);
        }
        Files.createDirectories(STORE);
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        System.out.println("SMTP stand-in on 127.0.0.1:" + port + ", keeping mail in " + STORE);
        while (true) {
            Socket socket = server.accept();
            Thread.ofPlatform().start(() -> serve(socket));
        }
    }

    static void serve(Socket socket) {
        try (socket; var in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                var out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.ISO_8859_1)) {
            reply(out, "220 localhost SMTP stand-in ready");
            String user = null;
            String from = null;
            List<String> to = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String verb = line.split(" ", 2)[0].toUpperCase();
                String arg = line.length() > verb.length() ? line.substring(verb.length()).trim() : "";
                switch (verb) {
                    case "EHLO" -> reply(out, "250-localhost greets " + arg + "\r\n250-AUTH PLAIN LOGIN\r\n250 8BITMIME");
                    case "HELO" -> reply(out, "250 localhost");
                    // AUTH may be sent again in the same session, and a failed attempt clears an
                    // earlier login. RFC 4954 differs: a server must answer any AUTH after a
                    // successful one with 503.
                    case "AUTH" -> {
                        user = login(arg, in, out);
                        reply(out, user != null ? "235 2.7.0 Authentication successful" : "535 5.7.8 Authentication credentials invalid");
                    }
                    case "MAIL" -> {
                        from = address(arg);
                        to.clear();
                        reply(out, user == null ? "530 5.7.0 Authentication required" : "250 2.1.0 Ok");
                        from = user == null ? null : from;
                    }
                    case "RCPT" -> {
                        if (from == null) {
                            reply(out, "503 5.5.1 MAIL first");
                        } else {
                            to.add(address(arg));
                            reply(out, "250 2.1.5 Ok");
                        }
                    }
                    case "DATA" -> {
                        if (to.isEmpty()) {
                            reply(out, "503 5.5.1 RCPT first");
                            continue;
                        }
                        reply(out, "354 End data with <CR><LF>.<CR><LF>");
                        StringBuilder message = new StringBuilder();
                        while (!(line = in.readLine()).equals(".")) {
                            message.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                        }
                        // The "queued as" id is the stem of the stored .eml name. A real SMTP
                        // server would also pass the message on to its recipients, but here it is
                        // only written below STORE.
                        reply(out, "250 2.0.0 Ok: queued as " + keep(user, from, to, message.toString()));
                        from = null;
                    }
                    case "RSET" -> {
                        from = null;
                        reply(out, "250 2.0.0 Ok");
                    }
                    case "NOOP" -> reply(out, "250 2.0.0 Ok");
                    case "QUIT" -> {
                        reply(out, "221 2.0.0 Bye");
                        return;
                    }
                    default -> reply(out, "502 5.5.2 Command not recognised");
                }
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e.getMessage());
        }
    }

    static void reply(PrintWriter out, String text) {
        out.print(text + "\r\n");
        out.flush();
    }

    /** AUTH PLAIN [initial response] or AUTH LOGIN; gives the user name when the password matches. */
    static String login(String arg, BufferedReader in, PrintWriter out) throws IOException {
        String[] parts = arg.split(" ");
        String user;
        String password;
        if (parts[0].equalsIgnoreCase("PLAIN")) {
            if (parts.length < 2) {
                reply(out, "334 ");
            }
            String[] fields = decode(parts.length > 1 ? parts[1] : in.readLine()).split("\0", -1);
            user = fields.length == 3 ? fields[1] : "";
            password = fields.length == 3 ? fields[2] : "";
        } else if (parts[0].equalsIgnoreCase("LOGIN")) {
            reply(out, "334 " + Base64.getEncoder().encodeToString("Username:".getBytes(StandardCharsets.US_ASCII)));
            user = decode(in.readLine());
            reply(out, "334 " + Base64.getEncoder().encodeToString("Password:".getBytes(StandardCharsets.US_ASCII)));
            password = decode(in.readLine());
        } else {
            return null;
        }
        System.out.println("login " + user + (password.equals(ACCOUNTS.getProperty(user)) ? " accepted" : " refused"));
        return password.equals(ACCOUNTS.getProperty(user)) ? user : null;
    }

    static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    static String address(String arg) {
        Matcher m = Pattern.compile("<([^>]*)>").matcher(arg);
        return m.find() ? m.group(1) : arg.replaceFirst("(?i)^(FROM|TO):", "");
    }

    /** Stores the message and its attachments; gives the name it was stored under. */
    static String keep(String user, String from, List<String> to, String message) throws IOException {
        String name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + "-" + COUNT.incrementAndGet();
        Files.writeString(STORE.resolve(name + ".eml"), message, StandardCharsets.ISO_8859_1);
        String headers = unfold(message.split("\r\n\r\n", 2)[0]);
        System.out.println("mail " + name + " from " + from + " (login " + user + ") to " + to + ", "
                + header(headers, "Subject") + ", " + message.length() + " bytes");
        Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";\r\n]+)").matcher(headers);
        if (boundary.find()) {
            for (String part : message.split(Pattern.quote("--" + boundary.group(1)))) {
                String[] split = part.split("\r\n\r\n", 2);
                String partHeaders = unfold(split[0]);
                Matcher file = Pattern.compile("(?i)filename=\"?([^\";\r\n]+)").matcher(partHeaders);
                if (split.length == 2 && file.find() && header(partHeaders, "Content-Transfer-Encoding").equalsIgnoreCase("base64")) {
                    Path attachment = STORE.resolve(name + "-" + Path.of(file.group(1)).getFileName());
                    Files.write(attachment, Base64.getMimeDecoder().decode(split[1].trim()));
                    System.out.println("  attachment " + attachment + " (" + header(partHeaders, "Content-Type") + ", "
                            + Files.size(attachment) + " bytes)");
                } else if (split.length == 2 && header(partHeaders, "Content-Type").startsWith("text/plain")) {
                    System.out.println("  text: " + split[1].trim());
                }
            }
        }
        return name;
    }

    static String unfold(String headers) {
        return headers.replaceAll("\r\n[ \t]+", " ");
    }

    static String header(String headers, String name) {
        Matcher m = Pattern.compile("(?im)^" + name + ":\\s*(.*)$").matcher(headers);
        return m.find() ? m.group(1).trim() : "";
    }
}
