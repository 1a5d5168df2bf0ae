/*
 * Prints beeps through one shared instance, either once on the caller's thread or repeatedly on a
 * new daemon thread so the program can exit while beeps are pending; non-positive counts start no
 * thread.
 */
package app.util;

public class Beeper
{

    private static volatile Beeper INSTANCE = new Beeper();

    protected Beeper()
    {
    }

    public static void beepRepeatedly(int times, int intervalMillis)
    {
        if (times > 0)
        {
            Beeper beeper = getInstance();
            Runnable task = new BeepTask(beeper, times, intervalMillis);
            Thread thread = new Thread(task, "Beeper");
            thread.setDaemon(true);
            thread.start();
        }
    }

    static final Beeper getInstance()
    {
        return INSTANCE;
    }

    public static void beepOnce()
    {
        getInstance().beep();
    }

    public void beep()
    {
        System.out.println("Beep");
    }
}
