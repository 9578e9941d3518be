package printer.driver;

/**
 * The command set a driver builds its bytes with; app.printer.EscPosCommands implements it.
 */
public interface PrinterDriver {
}
