package uk.co.ralsavik.picondo.view.util;

import java.util.LinkedList;
import java.util.Queue;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A modular utility class for managing display messages in JavaFX applications.
 * Supports both label-based and link-based messaging with flexible initialization.
 * Supports multiple messages in a queue with blinking capabilities. Each message
 * is removed after its display duration, after which the next waiting message is shown.
 *
 * <p>Supports two display modes:
 * <ul>
 *   <li><strong>Label Mode</strong>: Displays text and optional icon (used for status messages)</li>
 *   <li><strong>Link Mode</strong>: Displays clickable hyperlinks</li>
 * </ul>
 *
 * <p>Initialization options:
 * <ul>
 *   <li>Label mode with default 20-second display duration</li>
 *   <li>Label mode with custom display duration</li>
 *   <li>Link mode with default 20-second display duration</li>
 *   <li>Link mode with custom display duration</li>
 * </ul>
 */
public class MessageUtils {
    /**
     * Record representing a message to be displayed.
     *
     * @param message the text message to display
     * @param imageFile the image file to display with the message
     * @param blink whether to animate (blink) the image
     */
    private record MessageData(String message, String imageFile, boolean blink) {}

    /**
     * Exactly one display mode is set up. In link mode messageLabel and messageImage stay null; in
     * label mode messageLink stays null. Every mode check tests messageLabel for null.
     */
    private Hyperlink messageLink;
    /**
     * Read by the link action at click time. clearMessage resets it to an empty string.
     */
    private String linkUrl;
    private Label messageLabel;
    private ImageView messageImage;
    /**
     * Queue of messages waiting to be displayed
     */
    private final Queue<MessageData> messageQueue = new LinkedList<>();
    /**
     * Timeout task of the message currently being displayed
     */
    private Task<?> messageTask = null;
    /**
     * True while a queued message is on screen. showQueued starts processing only when this is
     * false.
     */
    private boolean isDisplayingMessage = false;

    /**
     * Flag to indicate if a message is currently immediate
     */
    private boolean isShowingImmediate = false;

    /** Duration in milliseconds */
    private final int displayDurationMs;

    /** Logger instance */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Creates a new MessageUtils instance for label-based display with default duration.
     * This constructor is ideal for templates or controllers that need to display
     * text messages with accompanying icons in the application status bar.
     *
     * @param messageLabel the Label control for displaying message text
     * @param messageImage the ImageView control for displaying message icons
     */
    public MessageUtils(Label messageLabel, ImageView messageImage) {
        // 20000 ms is 20 seconds.
        this(messageLabel, messageImage, 20000);
    }

    /**
     * Creates a new MessageUtils instance for label-based display with custom duration.
     * All message display customization must be done via parameters to showImmediate or showQueued.
     *
     * @param messageLabel the Label control for displaying message text
     * @param messageImage the ImageView control for displaying message icons
     * @param displayDurationMs the duration in milliseconds for which messages are displayed
     */
    public MessageUtils(Label messageLabel, ImageView messageImage, int displayDurationMs) {
        this.messageLabel = messageLabel;
        this.messageImage = messageImage;
        this.displayDurationMs = displayDurationMs;
        // Hidden and unmanaged until the first message, so the controls take no layout space.
        setVisible(false);
    }

    /**
     * Creates a new MessageUtils instance for link-based display with default duration.
     * This constructor is ideal for controllers that need to display clickable links
     * that open in browser.
     *
     * @param messageLink the Hyperlink control for displaying clickable message links
     */
    public MessageUtils(Hyperlink messageLink) {
        this(messageLink, 20000);
    }

    /**
     * Creates a new MessageUtils instance for link-based display with custom duration.
     * All message display customization must be done via parameters to showImmediate or showQueued.
     *
     * @param messageLink the Hyperlink control for displaying clickable message links
     * @param displayDurationMs the duration in milliseconds for which messages are displayed
     */
    public MessageUtils(Hyperlink messageLink, int displayDurationMs) {
        this.messageLink = messageLink;
        this.displayDurationMs = displayDurationMs;
        // Link mode starts hidden too, so an empty link is never shown.
        setVisible(false);

        // Initialize the link action to open URLs in the default browser
        this.messageLink.setOnAction(event -> {
            // Uses whatever URL was last set by showImmediateLink.
            FXUtils.goToBrowserLink(linkUrl);
        });
    }

    /**
     * Displays or queues a message. If no message is currently displayed, the message
     * will be shown immediately. Otherwise, it will be queued and shown when the current
     * message times out. If there is an immediate message being displayed then we
     * can't display this message and it is lost.
     *
     * @param message the text message to display
     * @param imageFile the image file to display with the message
     * @param blink whether to animate (blink) the image
     */
    public void showQueued(String message, String imageFile, boolean blink) {
        // If there is an immediate message being displayed
        if (isShowingImmediate) {
            // We can't show this one, and it is ignored
            return;
        }

        // Queue the new message
        messageQueue.offer(new MessageData(message, imageFile, blink));

        // If there is no message being displayed right now
        if (!isDisplayingMessage) {
            // Show the new message immediately
            processNextMessage();
        }
    }

    /**
     * Displays a message immediately without any blinking animation.
     * This method will interrupt any currently playing message and queue and display
     * the new message instead.
     *
     * @param message the text message to display immediately
     * @param imageFile the image file to display with the message
     */
    public void showImmediate(String message, String imageFile) {
        showImmediate(message, imageFile, false);
    }

    /**
     * Displays a clickable link immediately without any blinking animation (link mode only).
     * Pressing the link opens the given URL in the browser.
     *
     * @param message the text message of the link to display immediately
     * @param url the URL that the link points to
     */
    public void showImmediateLink(String message, String url) {
        // The URL is set before showing, so a click always opens the URL of the text on screen.
        linkUrl = url;
        showImmediate(message, null, false);
    }

    /**
     * Clear an immediate message.
     */
    public void clearImmediate() {
        // If there is no message being displayed
        if (!isShowingImmediate) {
            // No need to continue
            return;
        }

        // Must be reset before processNextMessage, because that method does nothing while an
        // immediate message is flagged.
        isShowingImmediate = false;

        // Clear the current message, the timer thread will end soon
        Platform.runLater(this::clearMessage);

        // The immediate message's timer may still be running. processNextMessage cancels it and
        // starts a new one.
        if (!messageQueue.isEmpty()) {
            processNextMessage();
        }
    }

    /**
     * Displays or queues a message without blinking animation.
     *
     * @param message the text message to display
     * @param imageFile the image file to display with the message
     */
    public void showQueued(String message, String imageFile) {
        showQueued(message, imageFile, false);
    }

    /**
     * Displays a message immediately.
     * This method handles the actual UI updates including content display,
     * automatic visibility management, and blinking animation if requested.
     * It also clears the message queue and cancels any active message task.
     *
     * @param message the text message to display
     * @param imageFile the image file to display with the message
     * @param blink whether to animate (blink) the image
     */
    public void showImmediate(String message, String imageFile, boolean blink) {
        // If there is already a message being shown
        if (messageTask != null && messageTask.isRunning()) {
            // Interrupt the current message and remove all enqueued messages
            // The new message replaces it, so the timer's cancel handler is not run.
            messageTask.setOnCancelled(null);
            messageTask.cancel();

            // Hide the currently displayed message
            setVisible(false);
        }

        // Clear the buffer of any queued messages
        messageQueue.clear();

        // Set up for immediate message
        isShowingImmediate = true;
        // An immediate message is not part of the queue, so the queued-display flag is cleared.
        isDisplayingMessage = false;

        // The UI changes are posted to the JavaFX thread. The timer below starts at once, before
        // they are applied.
        Platform.runLater(() -> {
            setVisible(true);
            if (messageLabel != null) {
                messageLabel.setText(message);
                messageImage.setImage(FXUtils.getSmallImage(imageFile));
            }
            else {
                messageLink.setText(message);
            }
            if (blink) {
                // 5 cycles of 1 second each, so the image blinks for about 5 seconds and ends
                // visible.
                blinkNode(messageImage, 5);
            }
        });

        // Create a new timeout task to be used after this immediate message
        startTimer();
    }

    /**
     * Clears all queued messages and hides the currently displayed message.
     * This method cancels any pending message tasks, clears the message queue,
     * and immediately hides all message UI elements. Useful for emergency
     * clearing or resetting the message display state.
     *
     * <p>Note: This method does not schedule the next message - use this only
     * when you want to completely stop message display and clear everything.</p>
     */
    public void clearAll() {
        // The queue is emptied first. The cancelled timer's handler then calls processNextMessage,
        // finds nothing, and leaves the display idle.
        messageQueue.clear();
        if (messageTask != null && messageTask.isRunning()) {
            messageTask.cancel();
        }
        // isShowingImmediate is left unchanged here.
        Platform.runLater(this::clearMessage);
        isDisplayingMessage = false;
    }

    /**
     * Gets the current number of messages waiting in the queue.
     *
     * @return the number of queued messages
     */
    public int getPendingCount() {
        // Counts only waiting messages. The one on screen has already been removed from the queue.
        return messageQueue.size();
    }

    /**
     * Processes the next message in the queue for display (label mode only).
     * If the queue is empty, sets the display state to false. Otherwise, displays
     * the message including UI updates and optional blinking, and starts the
     * timer after which the next message is scheduled.
     *
     * <p>This method is called automatically when a message times out or when
     * a new message needs to be displayed.</p>
     */
    private void processNextMessage() {
        // If there is an immediate message
        if (isShowingImmediate) {
            // Do not display anything further
            return;
        }

        // FIFO: poll removes the oldest waiting message, or returns null when none is left.
        MessageData data = messageQueue.poll();
        if (data == null) {
            isDisplayingMessage = false;
            return;
        }

        // Set before the UI update is posted, so a showQueued call made in the meantime queues
        // behind this message.
        isDisplayingMessage = true;

        Platform.runLater(() -> {
            setVisible(true);
            // Label mode only: messageLabel is used without a null check.
            messageLabel.setText(data.message);

            // If there is an image to be displayed
            if(data.imageFile != null) {
                messageImage.setImage(FXUtils.getSmallImage(data.imageFile));
                // If the image is to blink
                if (data.blink) {
                    blinkNode(messageImage, 5);
                }
            }
        });

        // If there is a message being displayed
        if (messageTask != null && messageTask.isRunning()) {
            // Force the message to disappear immediately (by interrupting its timeout)
            // The new message replaces it, so the timer's cancel handler is not run.
            messageTask.setOnCancelled(null);
            messageTask.cancel();
        }

        // Start the timer for the message we are about to display
        startTimer();
    }

    /**
     * Starts the timer for a newly displayed message.
     */
    private void startTimer() {
        // Each displayed message gets its own sleeping task. cancel() interrupts the sleep and
        // moves the task to the cancelled state.
        messageTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                Thread.sleep(displayDurationMs);
                return null;
            }
        };

        // The hide is posted before processNextMessage posts the next show. runLater keeps posting
        // order, so the new message is not hidden by the old timeout.
        messageTask.setOnSucceeded(event -> {
            Platform.runLater(() -> {
                setVisible(false);
                clearMessage();
            });
            // A timed-out immediate message is no longer on screen.
            isShowingImmediate = false;
            processNextMessage(); // Process next message after delay
        });
        messageTask.setOnFailed(event -> {
            // Handle failure gracefully
            Platform.runLater(() -> {
                setVisible(false);
                clearMessage();
            });
            // Still try to process next messages even if failed
            processNextMessage();
        });
        // Cancelling a timer from clearAll also ends here, so that cancel both hides the current
        // message and moves on to the next one.
        messageTask.setOnCancelled(event -> {
            // Handle cancellation gracefully
            Platform.runLater(() -> {
                setVisible(false);
                clearMessage();
            });
            // Still try to process next messages even if canceled
            processNextMessage();
        });

        // Run the task in a new thread
        new Thread(messageTask, "Picondo Message Utils").start();
    }

    /**
     * Clear the message either by clearing the label or making the link empty.
     */
    private void clearMessage() {
        // In label mode the image is dropped as well. In link mode the URL is dropped so a click
        // opens nothing stale.
        if (messageLabel != null) {
            messageLabel.setText("");
            messageImage.setImage(null);
        }
        else {
            messageLink.setText("");
            linkUrl = "";
        }
    }

    /**
     * Convenience method to set visibility of the message controls (label and image
     * or just the link).
     *
     * @param show {@code true} to show message controls, {@code false} to hide them
     */
    public void setVisible(boolean show) {
        // setManaged goes with setVisible so hidden controls also give up their layout space.
        if (messageLabel != null) {
            messageLabel.setVisible(show);
            messageLabel.setManaged(show);
            messageImage.setVisible(show);
            messageImage.setManaged(show);
        }
        else {
            messageLink.setVisible(show);
            messageLink.setManaged(show);
        }
    }

    /**
     * Creates a blinking animation effect for any JavaFX node.
     * The node visibility is toggled on and off to create a blinking effect.
     * Uses a timeline with 0.5-second intervals for smooth animation.
     *
     * @param node the JavaFX node to make blink (Label, ImageView, Button, etc.)
     * @param cycleCount the number of blink cycles to perform (use Animation.INDEFINITE for continuous blinking)
     */
    public static void blinkNode(Node node, int cycleCount) {
        // One cycle lasts 1 second: visible at 0 s, hidden at 0.5 s, visible again at 1.0 s.
        Timeline blinkTimeline = new Timeline(
                new KeyFrame(Duration.seconds(0), e -> node.setVisible(true)),
                new KeyFrame(Duration.seconds(0.5), e -> node.setVisible(false)),
                new KeyFrame(Duration.seconds(1.0), e -> node.setVisible(true))
        );

        blinkTimeline.setCycleCount(cycleCount);
        // onFinished never runs for Animation.INDEFINITE, because that timeline never ends on its
        // own.
        blinkTimeline.setOnFinished(e -> {
            // Ensure node is visible at the end
            node.setVisible(true);
        });
        blinkTimeline.play();
    }
}
