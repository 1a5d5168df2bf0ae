/*
 * Scheduled by Transmitter.flushInput; each run performs one transmitNext cycle.
 */
package app.accessory.feedback;

class TransmitTask implements Runnable
{
	final Transmitter transmitter;

	TransmitTask(Transmitter transmitter)
	{
		this.transmitter = transmitter;
	}

	@Override
	public void run()
	{
		transmitter.transmitNext();
	}
}
