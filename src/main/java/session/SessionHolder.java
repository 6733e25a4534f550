package session;

/**
 * The type of MyApplication's session field. The application only ever clears that field, so the
 * holder carries no state of its own.
 */
public class SessionHolder {
}
