package uk.co.ralsavik.picondo.model.ai.encourage;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Decides whether encouragement messages should be delivered and performs delivery.
 *
 * <p>Messages are delivered only when there is at least one message and
 * delivery is enabled.</p>
 */
public final class EncouragementDelivery {

    private EncouragementDelivery() {}

    /**
     * Delivers the messages to their destination, but only when the user has opted in.
     *
     * @param messages the messages to deliver, may be {@code null}
     * @param enabled supplies whether delivery is enabled by the user's preference;
     *                read fresh for the current decision
     * @param display the destination that shows each message
     * @return {@code true} when messages were displayed, {@code false} when nothing was shown
     */
    public static boolean deliver(List<String> messages, BooleanSupplier enabled,
                                  Consumer<String> display) {
        // The enabled supplier is only consulted when there is something to show. The display is
        // never called for a null or empty list, or when delivery is disabled.
        if (messages == null || messages.isEmpty() || !enabled.getAsBoolean()) {
            return false;
        }
        for (String message : messages) {
            display.accept(message);
        }
        // True means every message was passed to display, in list order. Callers can use this to
        // decide whether to record the message as shown.
        return true;
    }
}
