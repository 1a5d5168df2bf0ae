/*
 * Beeps count times on the running thread, sleeping interval milliseconds between beeps but not
 * after the last; a count of one or less gives a single beep.
 */
package app.util;

final class BeepTask implements Runnable
{

    final Beeper beeper;

    final int count, interval;

    BeepTask(Beeper beeper, int count, int interval)
    {
        this.beeper = beeper;
        this.count = count;
        this.interval = interval;
    }

    @Override
    public void run()
    {
        this.beeper.beep();

        int i = 1;
        while (i < this.count)
        {
            Sleeper.sleepMillis(this.interval);
            this.beeper.beep();
            i++;
        }
    }
}
