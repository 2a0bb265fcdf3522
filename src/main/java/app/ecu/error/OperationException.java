package app.ecu.error;

/**
 * Checked exception named in the throws clauses of EcuClient's operations.
 */
public class OperationException extends Exception {
}
