package is.obrevik.mtv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Answers one HTTP request on a socket: the report at its secret path, 404 elsewhere. */
public final class DiagnosticHttp {
    private DiagnosticHttp() {}

    public static void serve(Socket socket, String path, byte[] report) throws IOException {
        // The request line is read up to its first line break, 8 KiB at most; headers are not needed.
        socket.setSoTimeout(10000);
        InputStream input = socket.getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = input.read()) != -1 && c != '\n' && line.size() < 8192) line.write(c);
        String[] parts = line.toString("ISO-8859-1").trim().split(" ");
        boolean found = parts.length >= 2 && "GET".equals(parts[0]) && path.equals(parts[1]);
        byte[] body = found ? report : "Not found\n".getBytes("UTF-8");
        String head = (found ? "HTTP/1.1 200 OK\r\nContent-Type: application/x-ndjson\r\n"
                + "Content-Disposition: attachment; filename=\"obrevik-hljod.jsonl\"\r\n"
                : "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain; charset=utf-8\r\n")
                + "Content-Length: " + body.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
        OutputStream output = socket.getOutputStream();
        output.write(head.getBytes("ISO-8859-1"));
        output.write(body);
        output.flush();
    }
}
