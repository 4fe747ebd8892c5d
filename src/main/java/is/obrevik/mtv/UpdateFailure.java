/*
 * Turns a failure into short diagnostic text and marks some network exceptions as retryable.
 */
package is.obrevik.mtv;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/** Formats up to four levels of an exception's cause chain. */
public final class UpdateFailure {
    private UpdateFailure() {}

    public static String detail(Throwable failure) {
        StringBuilder out = new StringBuilder();
        Throwable current = failure;
        // Stops after four levels or at the end of the chain. Example: an IOException caused by
        // UnknownHostException("h") gives two lines, "IOException: ..." and "UnknownHostException:
        // h".
        for (int depth = 0; current != null && depth < 4; depth++, current = current.getCause()) {
            if (depth > 0) out.append('\n');
            out.append(current.getClass().getSimpleName());
            String message = current.getMessage();
            if (message != null) {
                // Runs of CR, LF and tab become one space, so each level stays on one line;
                // messages are cut to 220 characters, and a null message leaves only the class
                // name.
                message = message.replaceAll("[\\r\\n\\t]+", " ");
                if (message.length() > 220) message = message.substring(0, 220);
                out.append(": ").append(message);
            }
        }
        return out.toString();
    }

    /**
     * Only the given throwable's own type is checked, not its causes; subclasses of these types
     * also count.
     */
    public static boolean retryable(Throwable failure) {
        return failure instanceof UnknownHostException
                || failure instanceof SocketTimeoutException
                || failure instanceof ConnectException
                || failure instanceof SocketException;
    }
}
