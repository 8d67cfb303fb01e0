package javax.wireless.messaging;

/** Stand-in for the WMA type: the game only holds a reference of this type, never a connection. */
public interface MessageConnection {
}
