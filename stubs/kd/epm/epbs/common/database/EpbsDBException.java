// Replacement for the EPM base library's database exception.
package kd.epm.epbs.common.database;

public class EpbsDBException extends RuntimeException {
    public EpbsDBException(String message) { super(message); }
}
