// Stand-in for the HDX terminal's vendor utility (a device that can't be had here): switching the
// shared serial line to the printer and the printer's power are no-ops; the printer's stream goes
// through the SerialPort stand-in.
package hdx;

public class HdxUtil {

    public static void SwitchSerialFunction(int function) {
    }

    public static void SetPrinterPower(int on) {
    }
}
