/** The emulator's phone, recording the vibration the game asks for. */
public class VibratingDevice extends org.microemu.device.j2se.J2SEDevice {
    static int lastVibration;

    /**
     * Reports a vibration without one; tests read the last duration asked for.
     */
    public boolean vibrate(int duration) {
        lastVibration = duration;
        return true;
    }
}
